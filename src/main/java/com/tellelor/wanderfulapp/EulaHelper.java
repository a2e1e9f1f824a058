/*
 * Shows the EULA once per app version code, recording acceptance in the default SharedPreferences
 * under a key such as 'eula_42', then continues with DownloaderActivity.initDownloadProcess.
 * Declining finishes the activity, and a version that was already accepted skips the dialog. The
 * constructor casts its argument, so it must be given a DownloaderActivity.
 */
package com.tellelor.wanderfulapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

public class EulaHelper {

	private String EULA_PREFIX = "eula_";
	private DownloaderActivity parentActivity = null;
	
	public EulaHelper(Activity downloaderActivity) {
		this.parentActivity = (DownloaderActivity)downloaderActivity;
	}
	
    /**
     * Looks up this app's own package info; it is null if the name is not found.
     */
    private PackageInfo getPackageInfo() {
        PackageInfo pi = null;
        try {
            pi = parentActivity.getPackageManager().getPackageInfo(parentActivity.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi;
    }
	
	
	
	public void checkUserAgreement() {
		PackageInfo versionInfo = getPackageInfo();

		// the eulaKey changes every time the version code changes
		final String eulaKey = EULA_PREFIX + versionInfo.versionCode;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parentActivity);
		// A missing key reads as false, so a new version code, such as 'eula_43' after 'eula_42',
		// shows the dialog again.
		boolean hasBeenShown = prefs.getBoolean(eulaKey, false);
		if(hasBeenShown == false){

			// Show the Eula
			String title = parentActivity.getString(R.string.app_name) + " v" + versionInfo.versionName;

			TextView wv = new TextView(parentActivity);
			wv.setText(parentActivity.getString(R.string.eula));

			// On click listener for the dialog buttons.
			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {       
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						// Save the EULA as agreed to in the SharedPreferences
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean(eulaKey, true);
						// commit writes synchronously, so the flag is stored before the download
						// flow continues.
						editor.commit();	
						// Close the dialog and continue with the download process
						dialog.dismiss();
						parentActivity.initDownloadProcess();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// Close the activity as they have declined the EULA
						parentActivity.finish();  
						break;
					}

				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity).setTitle(title).
					setMessage(parentActivity.getString(R.string.eula)).
					setPositiveButton("Agree", okListener).
					setNegativeButton("Exit", okListener);
			// Not cancelable, so Back cannot get around the choice.
			builder.setCancelable(false);
			builder.create().show();

		} else {
			parentActivity.initDownloadProcess();
		}
	}
    
}
