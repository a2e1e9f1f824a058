/*
 * Robolectric tests that start DownloaderActivity from the manifest's launch intent and follow it
 * through the agreement dialog, the download prompt, the download from the local S3 server and the
 * hand-off to LBActivity. Harness.launch brings up the local util web server, used as the HTTP
 * proxy, and the S3 server once per JVM. dialogWith polls the main looper until a matching dialog
 * shows, and press clicks a button and then idles. Tests that change JVM-wide state, such as the
 * proxy port, the S3 endpoint or the served files, put it back in finally blocks so later tests
 * see the defaults.
 */
package com.tellelor.wanderfulapp;

import static com.tellelor.wanderfulapp.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;

import com.amazonaws.services.s3.AmazonS3Client;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class DownloaderActivityTest {

	@Test
	public void startShowsTheAgreementAndAgreeIsRemembered() throws Exception {
		DownloaderActivity activity = launch();
		AlertDialog eula = dialogWith("v4.1");
		assertEquals("Storybook Sampler v4.1", shadowOf(eula).getTitle());
		assertEquals(activity.getString(R.string.eula), shadowOf(eula).getMessage());
		assertEquals("Agree", eula.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals("Exit", eula.getButton(AlertDialog.BUTTON_NEGATIVE).getText());

		press(eula, AlertDialog.BUTTON_POSITIVE);
		// Agreeing stores the agreement flag in the default preferences before the download prompt
		// appears.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("eula_202002180", false));
		dialogWith("download a few files");

		// Clearing the recorded dialogs keeps dialogWith from matching the first launch's prompt.
		// The second launch reads the stored flag and goes straight to the download prompt, so the
		// latest dialog is not the agreement.
		ShadowAlertDialog.reset();
		launch();
		dialogWith("download a few files");
		assertFalse(String.valueOf(shadowOf(dialog()).getTitle()).contains("v4.1"));
	}

	@Test
	public void exitOnTheAgreementFinishes() throws Exception {
		DownloaderActivity activity = launch();
		press(dialogWith("v4.1"), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void anEulaNoLineSkipsTheAgreement() throws Exception {
		try {
			// Serves an android_urls.txt whose only line is this device's brand followed by _Eula
			// no, and points the HTTP proxy at it, so the agreement is skipped and its flag is
			// never written.
			useUtilServer(utilServerWith(Build.BRAND + "_Eula no\n"));
			DownloaderActivity activity = launch();
			dialogWith("download a few files");
			assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("eula_202002180"));
		} finally {
			// The proxy settings are JVM system properties, so the main util server's port must be
			// restored for later tests.
			restoreUtilServer();
		}
	}

	@Test
	public void downloadFetchesEachMissingFileFromS3ThenPlayNowStartsThePlayer() throws Exception {
		DownloaderActivity activity = launch();
		press(dialogWith("v4.1"), AlertDialog.BUTTON_POSITIVE);
		AlertDialog ask = dialogWith("download a few files");
		assertEquals("Download Now", ask.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals("Sampler", activity.appName);
		press(ask, AlertDialog.BUTTON_POSITIVE);
		// Accepting the prompt shows the progress views: the flipper with two children, and a bar
		// sized to the flipper's width.
		assertEquals(2, activity.flipper.getChildCount());
		assertEquals(activity.flipper.getLayoutParams().width, activity.bar.getLayoutParams().width);

		AlertDialog done = dialogWith("All done!");
		// Each downloaded file must match its S3 source byte for byte.
		for (String name : new String[] { "book.dat", "sounds.dat" }) {
			assertArrayEquals(Files.readAllBytes(Paths.get("stubs/s3/Wanderful_DATA/Sampler/DATA", name)),
					Files.readAllBytes(new File(filesDir(), "DATA/" + name).toPath()));
		}
		assertEquals(View.GONE, activity.flipper.getVisibility());
		assertEquals("Play Now", done.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		press(done, AlertDialog.BUTTON_POSITIVE);

		Intent player = shadowOf(activity).getNextStartedActivity();
		assertEquals(LBActivity.class.getName(), player.getComponent().getClassName());
		// playerWidth is four thirds of playerHeight by integer division, so a height of 800 gives
		// 1066; the device must be at least that wide.
		assertEquals(activity.playerHeight * 4 / 3, player.getIntExtra("playerWidth", 0));
		assertTrue(player.getIntExtra("playerHeight", 0) > 0);
		assertTrue(player.getIntExtra("deviceWidth", 0) >= player.getIntExtra("playerWidth", 0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void anObjectMissingFromS3GivesTheUnrecoverableErrorDialog() throws Exception {
		// Moving sounds.dat out of target/s3 makes its request fail. It is moved back in finally
		// because that folder is shared by every test in the JVM.
		Path served = Paths.get("target/s3/Wanderful_DATA/Sampler/DATA/sounds.dat");
		Path aside = Paths.get("target/s3-sounds.dat");
		Files.move(served, aside);
		try {
			launch();
			press(dialogWith("v4.1"), AlertDialog.BUTTON_POSITIVE);
			press(dialogWith("download a few files"), AlertDialog.BUTTON_POSITIVE);
			dialogWith("unrecoverable error");
		} finally {
			Files.move(aside, served);
		}
	}

	@Test
	public void aDownloadCutOffPartwayLeavesNoPartialFile() throws Exception {
		// an S3 that sends the first chunk of each object, then hangs up
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// The server listens on a free loopback port with a backlog of 1. For each connection it
		// reads the request headers up to the blank line and sends one 10000-byte chunk; 2710 is
		// that length in hex, as chunked encoding requires. It then closes the socket without the
		// final zero-length chunk, so the body ends early. Errors, including the null line from a
		// dropped client, are swallowed so the loop keeps serving until the socket is closed.
		new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket client = server.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
					while (!request.readLine().isEmpty()) {
					}
					client.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n2710\r\n"
							+ "x".repeat(10000) + "\r\n").getBytes());
				} catch (Exception e) {
				}
			}
		}).start();
		// The S3 client comes from getInstance, so redirecting it affects every later download
		// until the finally block restores the endpoint the harness stored in s3.endpoint.
		AmazonS3Client s3 = AmazonS3Helper.getInstance().getS3Client();
		s3.setEndpoint("http://127.0.0.1:" + server.getLocalPort());
		try {
			launch();
			press(dialogWith("v4.1"), AlertDialog.BUTTON_POSITIVE);
			press(dialogWith("download a few files"), AlertDialog.BUTTON_POSITIVE);
			dialogWith("unrecoverable error");
			// A download cut off partway must leave nothing at the destination, not a truncated
			// book.dat.
			assertFalse(new File(filesDir(), "DATA/book.dat").exists());
		} finally {
			s3.setEndpoint(System.getProperty("s3.endpoint"));
			server.close();
		}
	}

	@Test
	public void offlineGivesTheEnableInternetDialog() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the connectivity service reports no connection, so the
		// offline dialog appears after agreeing.
		shadowOf(cm).setActiveNetworkInfo(null);
		launch();
		press(dialogWith("v4.1"), AlertDialog.BUTTON_POSITIVE);
		AlertDialog offline = dialogWith("enable your internet connection");
		assertEquals("Exit", offline.getButton(AlertDialog.BUTTON_POSITIVE).getText());
	}

	@Test
	public void allDataFilesPresentStartsThePlayerAfterTheAgreement() throws Exception {
		// startPlayer copies both data files into place first, so the activity goes from the
		// agreement straight to the player, whose intent must carry the three size extras.
		LBActivity player = startPlayer().get();
		assertTrue(player.getIntent().hasExtra("playerWidth"));
		assertTrue(player.getIntent().hasExtra("playerHeight"));
		assertTrue(player.getIntent().hasExtra("deviceWidth"));
	}
}
