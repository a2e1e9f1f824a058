package com.tellelor.wanderfulapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;

import com.tellelor.stubs.S3StandIn;
import com.tellelor.stubs.UtilWebServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Brings up the stand-ins and drives the app the way Android starts it. */
final class Harness {

	private static int utilPort;

	/** The util web server (as the HTTP proxy) and S3 (as s3.endpoint), once per JVM. */
	static synchronized void standIns() throws IOException {
		if (utilPort == 0) {
			utilPort = UtilWebServer.start(Paths.get("stubs/util").toAbsolutePath());
			System.setProperty("s3.endpoint",
					S3StandIn.start(Paths.get("stubs/s3"), Paths.get("target/s3").toAbsolutePath()));
			useUtilServer(utilPort);
		}
	}

	static void useUtilServer(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Serves the util folder's files with android_urls.txt replaced; returns the port. */
	static int utilServerWith(String urls) throws IOException {
		standIns();
		Path dir = Files.createTempDirectory("util");
		Files.copy(Paths.get("stubs/util/privacy_policy.txt"), dir.resolve("privacy_policy.txt"));
		Files.write(dir.resolve("android_urls.txt"), urls.getBytes());
		return UtilWebServer.start(dir);
	}

	static void restoreUtilServer() {
		useUtilServer(utilPort);
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static File filesDir() {
		return app().getFilesDir();
	}

	/** Runs the main looper until the condition holds, for up to 20 seconds. */
	static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits for a showing dialog whose message or title holds text. */
	static AlertDialog dialogWith(String text) {
		idleUntil(() -> {
			AlertDialog d = dialog();
			return d != null && d.isShowing() && (String.valueOf(shadowOf(d).getMessage()).contains(text)
					|| String.valueOf(shadowOf(d).getTitle()).contains(text));
		});
		return dialog();
	}

	static void press(AlertDialog dialog, int which) {
		Button button = dialog.getButton(which);
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the launcher activity from the manifest, as Android does. */
	static DownloaderActivity launch() throws IOException {
		standIns();
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		assertEquals(DownloaderActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(DownloaderActivity.class, intent).setup().get();
	}

	/** The data files as the download leaves them. */
	static void dataFilesPresent() throws IOException {
		for (String name : new String[] { "book.dat", "sounds.dat" }) {
			Path to = filesDir().toPath().resolve("DATA/" + name);
			Files.createDirectories(to.getParent());
			Files.copy(Paths.get("stubs/s3/Wanderful_DATA/Sampler/DATA", name), to);
		}
	}

	/** Builds the activity that activity started last, from the intent it sent. */
	static <T extends Activity> ActivityController<T> follow(Activity activity, Class<T> type) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
			fail("no " + type.getSimpleName() + " started");
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Starts the app with its data files in place, agrees, and builds LBActivity from its intent. */
	static ActivityController<LBActivity> startPlayer() throws IOException {
		dataFilesPresent();
		DownloaderActivity downloader = launch();
		press(dialogWith("v4.1"), AlertDialog.BUTTON_POSITIVE);
		idleUntil(downloader::isFinishing);
		return follow(downloader, LBActivity.class);
	}

	/** Calls a method of the view the way the native engine does, then runs the main looper. */
	static Object engineCalls(LBSurfaceView view, String method, Object... args) throws Exception {
		for (Method m : LBSurfaceView.class.getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				Object result = m.invoke(view, args);
				shadowOf(Looper.getMainLooper()).idle();
				return result;
			}
		}
		throw new NoSuchMethodException(method);
	}

	/** The engine view, recording the pages and settings that the activity sends it. */
	static class RecordingView extends LBSurfaceView {
		final List<String> pages = new ArrayList<>();
		String settings;

		RecordingView(LBActivity activity) {
			super(activity, activity.playerWidth, activity.deviceHeight);
			setLBActivityHandler(activity.viewHandler);
		}

		@Override
		public void gotoPage(String page) {
			pages.add(page);
			super.gotoPage(page);
		}

		@Override
		public void changeSettings(String controls) {
			settings = controls;
			super.changeSettings(controls);
		}
	}

	static RecordingView recordEngine(LBActivity activity) {
		RecordingView view = new RecordingView(activity);
		activity.m_view = view;
		return view;
	}

	/** Opens the options page as the engine does; returns its JavaScript interface "Android". */
	static LBActivity.JavaScriptInterface openOptions(LBActivity activity) throws Exception {
		engineCalls(activity.m_view, "onOptionsBtnClick");
		WebView options = activity.findViewById(991);
		return (LBActivity.JavaScriptInterface) shadowOf(options).getJavascriptInterface("Android");
	}

	static void pageAction(LBActivity.JavaScriptInterface page, String action) {
		page.action(action);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A settings checkbox as PrefsActivity stores it, read back as onResume does. */
	static void setting(LBActivity activity, String key, boolean on) {
		activity.getSharedPreferences("com.tellelor.Sampler_preferences", Context.MODE_PRIVATE).edit().putBoolean(key, on).commit();
		activity.initSettings();
	}
}
