/*
 * Robolectric tests of LBActivity and its engine view LBSurfaceView. Each one is built by
 * Harness.startPlayer from the intent DownloaderActivity sends when the data files are present.
 * Engine callbacks are invoked by reflection through engineCalls, as the native engine would call
 * them. recordEngine swaps in a RecordingView so the page names and settings the activity sends
 * can be checked. The tests cover the player box layout, the wake lock across the lifecycle, touch
 * gestures gated by settings, overlay images, outgoing intents, the options music, and the texture
 * and coordinate math.
 */
package com.tellelor.wanderfulapp;

import static com.tellelor.wanderfulapp.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LBActivityTest {

	@Test
	public void playerBoxIsFourThirdsOfTheScreenHeightAndCentred() throws Exception {
		// The box is 800 high and 1066 wide, which is 800 * 4 / 3 rounded down. The options web
		// view, id 991, and the home icon both start hidden.
		LBActivity player = startPlayer().get();
		LinearLayout.LayoutParams box = (LinearLayout.LayoutParams) player.fl.getLayoutParams();
		assertSame(player.findViewById(R.id.mainLayout), player.fl.getParent());
		assertEquals(1066, box.width);
		assertEquals(800, box.height);
		assertEquals(107, box.leftMargin);
		assertSame(player.fl, player.m_view.getParent());
		assertEquals(View.GONE, player.findViewById(991).getVisibility());
		assertEquals(View.GONE, player.home_imageview.getVisibility());
	}

	@Test
	public void wakeLockFollowsPauseAndResumeAndStopAndBackGoToTheEngine() throws Exception {
		ActivityController<LBActivity> controller = startPlayer();
		LBActivity player = controller.get();
		RecordingView engine = recordEngine(player);
		// The wake lock is held while the activity is resumed and released on pause.
		assertTrue(player.m_wakeLock.isHeld());
		controller.pause();
		assertFalse(player.m_wakeLock.isHeld());
		controller.resume();
		assertTrue(player.m_wakeLock.isHeld());

		openOptions(player);
		// Stopping with the options page open hides the page and sends homeBtnClick to the engine.
		// Later, back with the page open hides it and sends backBtnClick instead of finishing.
		controller.pause().stop();
		assertEquals(View.GONE, player.findViewById(991).getVisibility());
		assertEquals("homeBtnClick", engine.pages.get(engine.pages.size() - 1));

		controller.restart().resume();
		openOptions(player);
		player.onBackPressed();
		assertEquals(View.GONE, player.findViewById(991).getVisibility());
		assertEquals("backBtnClick", engine.pages.get(engine.pages.size() - 1));
		assertFalse(player.isFinishing());
	}

	/**
	 * Sends one touch at x and a fixed y of 400, timed at an offset after the gesture's down time,
	 * so all events of one gesture share that time.
	 */
	private static void touch(LBActivity player, long down, long at, int action, float x) {
		player.dispatchTouchEvent(MotionEvent.obtain(down, down + at, action, x, 400, 0));
	}

	private static void longPress(LBActivity player) {
		long down = SystemClock.uptimeMillis();
		touch(player, down, 0, MotionEvent.ACTION_DOWN, 500);
		// Advancing the main looper clock by a second lets the long-press timeout fire before the
		// up event.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(player, down, 1000, MotionEvent.ACTION_UP, 500);
	}

	/**
	 * A fast horizontal swipe sent as three events 10 ms apart. Returns the page major number,
	 * held in the upper 16 bits of jniGetPageMajorMinor, so 2 << 16 gives 2.
	 */
	private static int flingPage(LBActivity player, float fromX, float toX) {
		long down = SystemClock.uptimeMillis();
		touch(player, down, 0, MotionEvent.ACTION_DOWN, fromX);
		touch(player, down, 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2);
		touch(player, down, 20, MotionEvent.ACTION_UP, toX);
		shadowOf(Looper.getMainLooper()).idle();
		return player.m_view.jniGetPageMajorMinor() >> 16;
	}

	@Test
	public void longPressOpensControlOnlyWithSkipTitleOnAndOutsideTheControlPage() throws Exception {
		LBActivity player = startPlayer().get();
		RecordingView engine = recordEngine(player);
		longPress(player);
		// Without skipTitleCheckBox a long press must not send control.
		assertFalse(engine.pages.contains("control"));

		setting(player, "skipTitleCheckBox", true);
		longPress(player);
		// With the setting on, the long press sends control exactly once.
		assertEquals("[control]", engine.pages.toString());

		engine.pages.clear();
		// After the engine's onReadBtnClick, a long press sends nothing again.
		engineCalls(engine, "onReadBtnClick");
		longPress(player);
		assertTrue(engine.pages.isEmpty());
	}

	@Test
	public void flingNearTheEdgesTurnsPagesOnlyWithSwipesOn() throws Exception {
		LBActivity player = startPlayer().get();
		// With swipes off, a fling from x 1100 to 800 leaves the player on page 1.
		assertEquals(1, flingPage(player, 1100, 800));

		setting(player, "swipesCheckBox", true);
		// With swipes on, only flings that start near an edge of the 107 to 1173 box turn pages.
		// 1100 leftwards goes forward to 2, starts at 700 and 400 in the middle do nothing, and
		// 200 rightwards goes back to 1.
		assertEquals(2, flingPage(player, 1100, 800));
		assertEquals(2, flingPage(player, 700, 400));
		assertEquals(2, flingPage(player, 400, 700));
		assertEquals(1, flingPage(player, 200, 500));
	}

	@Test
	public void engineShowsAndHidesTheHomeIconSamplerButtonsAndQuitCover() throws Exception {
		LBActivity player = startPlayer().get();
		LBSurfaceView engine = player.m_view;
		engineCalls(engine, "showHome");
		assertEquals(View.VISIBLE, player.home_imageview.getVisibility());
		engineCalls(engine, "hideHome");
		assertEquals(View.GONE, player.home_imageview.getVisibility());

		// The book name picks the drawables: inafight selects sampler_decide_inafight_kid and
		// sampler_decide_inafight_parent.
		engineCalls(engine, "showSamplerButtons", "inafight");
		assertEquals(View.VISIBLE, player.sampler_kid_imageview.getVisibility());
		assertEquals(View.VISIBLE, player.sampler_parent_imageview.getVisibility());
		assertEquals(R.drawable.sampler_decide_inafight_kid,
				shadowOf(player.sampler_kid_imageview.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.sampler_decide_inafight_parent,
				shadowOf(player.sampler_parent_imageview.getDrawable()).getCreatedFromResId());
		engineCalls(engine, "hideSamplerButtons");
		assertEquals(View.GONE, player.sampler_kid_imageview.getVisibility());
		assertEquals(View.GONE, player.sampler_parent_imageview.getVisibility());

		engineCalls(engine, "showQuitPageImage", "inafight");
		assertEquals(View.VISIBLE, player.sampler_quit_imageview.getVisibility());
		engineCalls(engine, "hideQuitPageImage");
		assertEquals(View.GONE, player.sampler_quit_imageview.getVisibility());
	}

	@Test
	public void quitAfterTheQuitPageOpensThatBooksPageAndFinishes() throws Exception {
		LBActivity player = startPlayer().get();
		// The book given to showQuitPageImage is kept. The later onQuitBtnClick opens that book's
		// page, whose URL holds get_in_a_fight, and finishes.
		engineCalls(player.m_view, "showQuitPageImage", "inafight");
		engineCalls(player.m_view, "onQuitBtnClick");
		Intent book = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, book.getAction());
		assertTrue(book.getDataString().contains("get_in_a_fight"));
		assertTrue(player.isFinishing());
	}

	@Test
	public void buyBookOpensTheNamedBooksPageAndFinishes() throws Exception {
		LBActivity player = startPlayer().get();
		// The engine passes a short book name, and Harry must lead to a URL holding
		// harry_haunted_house.
		engineCalls(player.m_view, "buy", "Harry");
		assertTrue(shadowOf(player).getNextStartedActivity().getDataString().contains("harry_haunted_house"));
		assertTrue(player.isFinishing());
	}

	@Test
	public void quitBtnClickFinishes() throws Exception {
		LBActivity player = startPlayer().get();
		// An action message of quitBtnClick finishes the activity.
		engineCalls(player.m_view, "sendActionMsg", "quitBtnClick");
		assertTrue(player.isFinishing());
	}

	@Test
	public void optionsOpenThePageWithMusicAndMusicOffStopsIt() throws Exception {
		// Gives every media source a 1000 ms duration so the shadow MediaPlayer can prepare and
		// play the options music.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		LBActivity player = startPlayer().get();
		LBActivity.JavaScriptInterface page = openOptions(player);
		WebView options = player.findViewById(991);
		assertEquals(View.VISIBLE, options.getVisibility());
		// The page is loaded through FileContentProvider's authority followed by the absolute
		// files path, so openFile receives the file's real path.
		assertEquals("content://com.tellelor.SamplerUS" + filesDir().getAbsolutePath() + "/options.html",
				shadowOf(options).getLastLoadedUrl());
		assertNotNull(page);
		assertTrue(player.controlPage);
		assertTrue(player.mediaPlayer.isPlaying());

		// onSilence releases the player and clears the field while the page stays open.
		engineCalls(player.m_view, "onSilence");
		assertNull(player.mediaPlayer);
		assertEquals(View.VISIBLE, options.getVisibility());
	}

	@Test
	public void positionHomeIconMovesTheIconByTheNudgeOfTheCurrentPage() throws Exception {
		LBActivity player = startPlayer().get();
		player.m_view.gotoPage("2");
		engineCalls(player.m_view, "positionHomeIcon", 100, 200);
		// The icon is placed by padding. On page 2 the given 100, 200 is nudged by +10, +6; on
		// page 3.1 the nudge is -8, +12, giving 92, 212.
		assertEquals(110, player.home_imageview.getPaddingLeft());
		assertEquals(206, player.home_imageview.getPaddingTop());
		player.m_view.gotoPage("3.1");
		engineCalls(player.m_view, "positionHomeIcon", 100, 200);
		assertEquals(92, player.home_imageview.getPaddingLeft());
		assertEquals(212, player.home_imageview.getPaddingTop());
	}

	/**
	 * Reads a private LBSurfaceView field by reflection.
	 */
	private static Object field(Object of, String name) throws Exception {
		Field field = LBSurfaceView.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(of);
	}

	@Test
	public void createBufferLaysOutPaletteAndTexelsAndUnprojectScalesToTheSurface() throws Exception {
		LBSurfaceView engine = startPlayer().get().m_view;
		// A 300 by 200 buffer gets a 256-entry palette of 4 bytes each, then one byte per texel in
		// rows of 512. Texels therefore start at byte 1024, and the capacity is 1024 + 512 * 256.
		assertEquals(0, engine.createBuffer(300, 200));
		ByteBuffer texture = (ByteBuffer) field(engine, "m_textureBuffer");
		assertEquals(256 * 4 + 512 * 256, texture.capacity());
		assertEquals(256 * 4 + 512 * 256, field(engine, "m_textureSize"));
		// Palette entry 200 starts at byte 800: its bytes 0 and 2 hold 200 and byte 3 holds 255.
		assertEquals(200, texture.get(200 * 4) & 0xff);
		assertEquals(200, texture.get(200 * 4 + 2) & 0xff);
		assertEquals(255, texture.get(200 * 4 + 3) & 0xff);
		// Texel (column, row) is at 1024 + 512 * row + column. The first texel is 0, the last of
		// row 0 is 127, and the last of row 199 is 255.
		assertEquals(0, texture.get(1024) & 0xff);
		assertEquals(127, texture.get(1024 + 299) & 0xff);
		assertEquals(255, texture.get(1024 + 512 * 199 + 299) & 0xff);

		int[] point = { 1066, 800 };
		// unprojectPoint scales points in the 1066 by 800 box to the 300 by 200 surface: 533 * 300
		// / 1066 = 150 and 200 * 200 / 800 = 50.
		engine.unprojectPoint(point);
		assertArrayEquals(new int[] { 300, 200 }, point);
		point = new int[] { 533, 200 };
		engine.unprojectPoint(point);
		assertArrayEquals(new int[] { 150, 50 }, point);
	}
}
