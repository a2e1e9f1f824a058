package com.tellelor.wanderfulapp;

import static com.tellelor.wanderfulapp.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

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
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("eula_202002180", false));
		dialogWith("download a few files");

		ShadowAlertDialog.reset();
		launch();
		dialogWith("download a few files");
	}
}
