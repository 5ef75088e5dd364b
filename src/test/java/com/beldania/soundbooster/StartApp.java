/*
 * Runs the launcher path under Robolectric and prints the result instead of asserting it.
 * SplashActivity is set up, the intent it started builds MainActivity, and then the view tree,
 * stream volumes, notifications and any showing dialog go to standard output. print walks a view
 * tree depth first and writes one line per view with its class, id name, image resource, text and
 * hidden state, indenting two more spaces per level.
 */
package com.beldania.soundbooster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app with Robolectric as its host, as the launcher would, and prints what the main
 * screen shows: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		Activity splash = Robolectric.setupActivity(SplashActivity.class);
		Intent next = shadowOf(splash).getNextStartedActivity();
		System.out.println("SplashActivity opens " + next.getComponent().getShortClassName()
				+ (splash.isFinishing() ? " and finishes" : ""));
		// Building from the splash's own intent delivers the main screen exactly as the splash
		// sent it.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();

		System.out.println("Main screen:");
		// android.R.id.content holds the activity's layout, so the window decor views are left
		// out.
		print(main.getWindow().getDecorView().findViewById(android.R.id.content), "  ");

		AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		String[] names = { "music", "ring", "alarm" };
		int[] streams = { AudioManager.STREAM_MUSIC, AudioManager.STREAM_RING, AudioManager.STREAM_ALARM };
		for (int i = 0; i < names.length; i++) {
			System.out.println("Volume " + names[i] + ": " + audio.getStreamVolume(streams[i])
					+ "/" + audio.getStreamMaxVolume(streams[i]));
		}

		NotificationManager notifier = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(notifier).getAllNotifications()) {
			System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}

		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest recorded dialog may already be dismissed, so only a showing one is printed.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog showing:");
			print(dialog.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
		}
	}

	private static void print(View view, String indent) {
		String line = indent + view.getClass().getSimpleName();
		// Views without an id print no name, because looking up NO_ID as a resource would throw.
		if (view.getId() != View.NO_ID) {
			line += " " + view.getResources().getResourceEntryName(view.getId());
		}
		if (view instanceof ImageView) {
			Drawable d = ((ImageView) view).getDrawable();
			// 0 stands for a null drawable or one not loaded from a resource, and both print as
			// nothing.
			int res = d == null ? 0 : shadowOf(d).getCreatedFromResId();
			line += " shows " + (res == 0 ? "nothing" : view.getResources().getResourceEntryName(res));
		}
		// Buttons extend TextView, so their labels are printed as well.
		if (view instanceof TextView) {
			line += " \"" + ((TextView) view).getText() + "\"";
		}
		// Any visibility other than VISIBLE is marked hidden, and the children of a hidden group
		// are still printed.
		System.out.println(line + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
