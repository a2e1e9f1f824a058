/*
 * Robolectric tests of the options web page that LBActivity shows when the engine calls
 * onOptionsBtnClick. Each test reaches the page's Android JavaScript interface through
 * Harness.openOptions and sends it action strings with pageAction. It then checks where each
 * action went: back to the engine, to an outgoing intent, to PrefsActivity or to a dialog. The
 * tests also cover the settings round trip through the named preferences file, the URL map fetched
 * from the util server, and files served by FileContentProvider.
 */
package com.tellelor.wanderfulapp;

import static com.tellelor.wanderfulapp.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class OptionsPageTest {

	@Test
	public void pageActionsGoToCreditsHideAndOtherNamesGoToTheEngine() throws Exception {
		LBActivity player = startPlayer().get();
		RecordingView engine = recordEngine(player);
		LBActivity.JavaScriptInterface page = openOptions(player);
		WebView options = player.findViewById(991);

		// goto credits and hide both close the page and are passed to the engine unchanged.
		pageAction(page, "goto credits");
		assertEquals(View.GONE, options.getVisibility());
		assertEquals("goto credits", engine.pages.get(engine.pages.size() - 1));

		openOptions(player);
		pageAction(page, "hide");
		assertEquals(View.GONE, options.getVisibility());
		assertEquals("hide", engine.pages.get(engine.pages.size() - 1));

		// A bare page number selects that thumbnail and moves the engine to page 3 with minor 0,
		// held as 3 << 16, without finishing.
		pageAction(page, "3");
		assertEquals("3", player.selected_thumb);
		assertEquals(3 << 16, engine.jniGetPageMajorMinor());
		assertFalse(player.isFinishing());

		String author = "content://com.tellelor.SamplerUS" + filesDir() + "/author.html";
		// The WebViewClient returns true for a content URI in the files folder and loads it in the
		// same web view.
		assertTrue(shadowOf(options).getWebViewClient().shouldOverrideUrlLoading(options, author));
		assertEquals(author, shadowOf(options).getLastLoadedUrl());
	}

	@Test
	public void viewUrlOpensTheUrlAndFinishes() throws Exception {
		LBActivity player = startPlayer().get();
		// The URL after view_url is opened with ACTION_VIEW, and the player finishes.
		pageAction(openOptions(player), "view_url http://publisher.example/books.html");
		Intent view = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://publisher.example/books.html", view.getDataString());
		assertTrue(player.isFinishing());
	}

	@Test
	public void viewAppAndRateAppOpenTheUrlsOfTheFetchedMap() throws Exception {
		LBActivity player = startPlayer().get();
		File urls = new File(filesDir(), "android_urls.txt");
		byte[] served = Files.readAllBytes(Paths.get("stubs/util/android_urls.txt"));
		// android_urls.txt is fetched in the background, so the test waits until the copy reaches
		// the served length before comparing bytes.
		idleUntil(() -> urls.length() == served.length);
		assertArrayEquals(served, Files.readAllBytes(urls.toPath()));

		LBActivity.JavaScriptInterface page = openOptions(player);
		// view_app opens the URL the fetched map gives for a known book and falls back to the
		// general URL for an unknown name. Neither finishes the player, while rate_app does.
		pageAction(page, "view_app inafight");
		assertEquals("http://store.example/robolectric_books/inafight",
				shadowOf(player).getNextStartedActivity().getDataString());
		pageAction(page, "view_app unknown");
		assertEquals("http://store.example/robolectric_books",
				shadowOf(player).getNextStartedActivity().getDataString());
		assertFalse(player.isFinishing());
		pageAction(page, "rate_app");
		assertEquals("http://store.example/rate/robolectric_sampler",
				shadowOf(player).getNextStartedActivity().getDataString());
		assertTrue(player.isFinishing());
	}

	@Test
	public void viewPdfHandsAFileProviderUriToAPdfViewer() throws Exception {
		ActivityController<LBActivity> controller = startPlayer();
		LBActivity player = controller.get();
		LBActivity.JavaScriptInterface page = openOptions(player);
		pageAction(page, "view_pdf");
		// view_pdf hands the PDF to a viewer through the FileProvider authority, not a file path.
		// Reading the URI back must give data that starts with the %PDF signature.
		Intent pdf = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, pdf.getAction());
		assertEquals("application/pdf", pdf.getType());
		assertEquals("content", pdf.getData().getScheme());
		assertEquals("com.tellelor.SamplerUS.fileprovider", pdf.getData().getAuthority());
		assertEquals("Classroom Activities Overview.pdf", pdf.getData().getLastPathSegment());
		try (InputStream in = player.getContentResolver().openInputStream(pdf.getData())) {
			assertEquals("%PDF", new String(in.readNBytes(4)));
		}
		assertTrue(player.showPdf);

		pageAction(page, "view_pdfPreview");
		assertEquals("Classroom Activities Preview.pdf",
				shadowOf(player).getNextStartedActivity().getData().getLastPathSegment());
		// The pause, stop, restart and resume cycle mimics leaving for the viewer and coming back.
		controller.pause().stop().restart().resume();

		// checkActivities(true) makes startActivity throw ActivityNotFoundException when nothing
		// resolves the intent, so view_pdf shows the PDF reader not found dialog. Pausing must
		// still release the wake lock.
		shadowOf(app()).checkActivities(true);
		pageAction(page, "view_pdf");
		assertEquals("PDF reader not found", shadowOf((AlertDialog) dialog()).getTitle());
		controller.pause();
		assertFalse(player.m_wakeLock.isHeld());
	}

	@Test
	public void settingsOpensPrefsActivityAndItsCheckboxesReachThePlayerOnResume() throws Exception {
		ActivityController<LBActivity> controller = startPlayer();
		LBActivity player = controller.get();
		RecordingView engine = recordEngine(player);
		pageAction(openOptions(player), "settings");
		Intent intent = shadowOf(player).getNextStartedActivity();
		assertEquals(PrefsActivity.class.getName(), intent.getComponent().getClassName());
		// The calls follow Android's order when one activity starts another: the player pauses,
		// PrefsActivity is created and shown, then the player stops.
		controller.pause();
		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class, intent).setup().get();
		controller.stop();
		for (String key : new String[] { "enablePurchaseCheckBox", "patienceCheckBox", "storyCheckBox",
				"swipesCheckBox", "skipTitleCheckBox", "hotspotCheckBox" }) {
			assertTrue(key, prefs.findPreference(key) instanceof CheckBoxPreference);
		}
		((CheckBoxPreference) prefs.findPreference("swipesCheckBox")).setChecked(true);
		((CheckBoxPreference) prefs.findPreference("hotspotCheckBox")).setChecked(true);
		// The checked boxes are stored in the preferences file, but the player sees them only when
		// restart and resume read them back.
		assertFalse(player.allowSwipeMotion);

		controller.restart().resume();
		assertTrue(player.allowSwipeMotion);
		assertFalse(player.allowSkipIntro);
		// The engine gets only the purchase, patience, story and hotspot values, in that order,
		// with an empty field between patience and story. Swipes and skip title stay in the
		// activity's own flags.
		assertEquals("purchase,false,patience,false,,story,false,hotspot,true", engine.settings);
	}

	@Test
	public void filesFolderIsServedThroughTheAppsContentProvider() throws Exception {
		startPlayer();
		// options.html is present after startPlayer. Reading it through the content resolver, with
		// the provider authority followed by its absolute path, must match the file byte for byte.
		File options = new File(filesDir(), "options.html");
		Uri uri = Uri.parse("content://com.tellelor.SamplerUS" + options.getAbsolutePath());
		try (InputStream in = app().getContentResolver().openInputStream(uri)) {
			assertArrayEquals(Files.readAllBytes(options.toPath()), in.readAllBytes());
		}
	}
}
