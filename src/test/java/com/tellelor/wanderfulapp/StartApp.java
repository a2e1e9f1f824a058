/*
 * Drives the app one screen at a time and prints each screen, asserting nothing. After each step
 * it runs the main looper for two seconds, then prints the top activity's visible view tree and
 * any showing dialog. Buttons are found by exact text, dialog buttons first, then by a depth-first
 * search of visible text views. A press that starts an app activity builds that activity from the
 * intent and follows it; other intents are only printed. The run stops at the first name with no
 * matching button.
 */
package com.tellelor.wanderfulapp;

import static com.tellelor.wanderfulapp.Harness.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android starts its launcher, with the S3 and util web server stand-ins, and
 * prints each screen; the buttons named in -Dpress are pressed in turn. Not part of the test run:
 * mvn -q test -Dtest=StartApp -Dpress="Agree,Download Now,Play Now"
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/**
	 * The activity being searched and printed; it moves to each app activity that a press starts.
	 */
	private Activity top;

	@Test
	public void start() throws Exception {
		top = launch();
		settle();
		print("start");
		// The default empty property splits to one empty name, which the trim check skips, so only
		// the start screen is printed.
		for (String name : System.getProperty("press", "").split(",")) {
			if (name.trim().isEmpty())
				continue;
			View button = find(name.trim());
			// A missing button ends the run, since the later names belong to screens that will not
			// appear.
			if (button == null) {
				System.out.println("\n(no button \"" + name.trim() + "\" on this screen)");
				return;
			}
			button.performClick();
			settle();
			// Reading the next started intent also removes it, so each press sees only its own
			// intent.
			Intent next = shadowOf(top).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
						.asSubclass(Activity.class), next).setup().get();
				settle();
			} else if (next != null) {
				System.out.println("\nopens " + next);
			}
			print("after " + name.trim());
		}
	}

	/**
	 * idleUntil keeps running the main looper with short sleeps until the deadline passes, giving
	 * background work two seconds to post results. This stays within idleUntil's own 20 second
	 * limit.
	 */
	private static void settle() {
		long end = System.currentTimeMillis() + 2000;
		idleUntil(() -> System.currentTimeMillis() > end);
	}

	private static AlertDialog showing() {
		AlertDialog dialog = dialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/**
	 * A dialog has its own window, so its buttons are checked before the activity's view tree.
	 */
	private View find(String text) {
		AlertDialog dialog = showing();
		if (dialog != null) {
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
				Button button = dialog.getButton(which);
				if (button != null && text.contentEquals(button.getText()))
					return button;
			}
		}
		return find(top.getWindow().getDecorView(), text);
	}

	/**
	 * contentEquals compares the text exactly against any CharSequence, styled or not, and isShown
	 * also needs every ancestor visible. The first match in depth-first order wins.
	 */
	private static View find(View view, String text) {
		if (view.isShown() && view instanceof TextView && text.contentEquals(((TextView) view).getText()))
			return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private void print(String when) {
		System.out.println("\n=== " + when + ": " + top.getClass().getSimpleName()
				+ (top.isFinishing() ? " (finishing)" : ""));
		print(top.getWindow().getDecorView(), "  ");
		AlertDialog dialog = showing();
		if (dialog != null) {
			System.out.println("  dialog" + (shadowOf(dialog).getTitle() != null
					&& shadowOf(dialog).getTitle().length() > 0 ? ": " + shadowOf(dialog).getTitle() : ""));
			System.out.println("    " + shadowOf(dialog).getMessage());
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
				Button button = dialog.getButton(which);
				if (button != null && button.getVisibility() == View.VISIBLE)
					System.out.println("    [" + button.getText() + "]");
			}
		}
	}

	/**
	 * Views that are invisible or gone are skipped together with their subtrees.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		String line = indent + view.getClass().getSimpleName();
		// Ids of 991, or above 0x7f000000 in the app's resource range, are printed by entry name;
		// other positive ids are printed as numbers.
		if (view.getId() > 0)
			line += " #" + (view.getId() == 991 || view.getId() > 0x7f000000
					? view.getResources().getResourceEntryName(view.getId()) : view.getId());
		if (view instanceof TextView)
			line += " \"" + ((TextView) view).getText() + "\"";
		if (view instanceof WebView)
			line += " " + shadowOf((WebView) view).getLastLoadedUrl();
		System.out.println(line + " " + view.getWidth() + "x" + view.getHeight());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
		}
	}
}
