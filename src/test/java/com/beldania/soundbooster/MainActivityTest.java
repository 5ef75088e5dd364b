/*
 * Drives MainActivity under Robolectric and checks what each user action leaves behind: the images
 * its views show, the stream volumes in AudioManager, the "EasyVolumeBooster" preferences, the
 * ongoing notification and the intents the activity starts. The static helpers launch the
 * activity, turn the dial with touch events and read that state back, and VolumeBoosterServiceTest
 * reuses start, turn and nextStartedService. The three arrays are parallel, so index i names one
 * stream, its toggle view, its image prefix and its "stream_" + i preference key. Started services
 * come from a queue, so each nextStartedService call consumes one intent, and checks must take
 * them in the order they were sent.
 */
package com.beldania.soundbooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Order must match the activity's "stream_" + i keys, with 0 for music, 1 for ring and 2 for
	 * alarm, as laterStartRestoresLevelBoostAndStreams shows by disabling stream_1 and seeing the
	 * ring image go off.
	 */
	static final int[] STREAMS = { AudioManager.STREAM_MUSIC, AudioManager.STREAM_RING, AudioManager.STREAM_ALARM };
	static final int[] TOGGLES = { R.id.mediaImage, R.id.ringImage, R.id.alarmImage };
	static final String[] IMAGES = { "music", "ringtone", "alarm" };

	static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** Starts MainActivity as SplashActivity opens it, with every stream muted beforehand. */
	static MainActivity start(boolean wiredHeadset) {
		// Building the controller before setup() lets the test set volumes and headset state
		// before onCreate runs, so the launch conditions are fixed by the test.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		AudioManager audio = audio(controller.get());
		for (int stream : STREAMS) {
			// Muting first means any full volume asserted later was set by the activity and not
			// left over.
			audio.setStreamVolume(stream, 0, 0);
		}
		audio.setWiredHeadsetOn(wiredHeadset);
		return controller.setup().get();
	}

	static MainActivity start() {
		return start(false);
	}

	static AudioManager audio(Activity activity) {
		return (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
	}

	static String shown(Activity activity, int id) {
		// Maps the drawable back to its resource entry name, so assertions compare names such as
		// "tube_0"; this requires the drawable to have been loaded from a resource.
		ImageView view = (ImageView) activity.findViewById(id);
		return activity.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
	}

	/** Drags a finger around the knob's centre, one degree a move event. */
	static void turn(Activity activity, int moves, boolean clockwise) {
		View knob = activity.findViewById(R.id.potentiometerView);
		float start = clockwise ? 10 : 350;
		// Sends moves + 1 events: one ACTION_DOWN at the start angle, then one ACTION_MOVE per
		// degree, with no ACTION_UP, so each call opens a fresh gesture.
		for (int i = 0; i <= moves; i++) {
			double angle = Math.toRadians(start + (clockwise ? i : -i));
			float x = knob.getWidth() / 2f + 50 * (float) Math.cos(angle);
			// Screen y grows downward, so a rising angle runs clockwise on screen.
			float y = knob.getHeight() / 2f + 50 * (float) Math.sin(angle);
			long now = SystemClock.uptimeMillis();
			knob.dispatchTouchEvent(MotionEvent.obtain(now, now, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
		}
	}

	static List<Notification> notifications(Activity activity) {
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	static Intent nextStartedService() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	private static void assertDisplay(Activity activity, String... tubes) {
		// As these assertions pair them, the tubes show the level divided by ten as up to three
		// digits, and unused leading tubes show "tube_on": 1000 gives 1, 0, 0, 570 gives on, 5, 7,
		// and 0 gives on, on, 0.
		assertEquals(tubes[0], shown(activity, R.id.tube1ImageView));
		assertEquals(tubes[1], shown(activity, R.id.tube2ImageView));
		assertEquals(tubes[2], shown(activity, R.id.tube3ImageView));
	}

	private static void assertBoost(Activity activity, boolean boosted) {
		assertEquals(boosted ? "cb_checked" : "cb_unchecked", shown(activity, R.id.boostImageView));
		assertEquals(boosted ? "led_green" : "led_red", shown(activity, R.id.ledImageView));
		// Defaults to true, like the service, so an unwritten flag counts as boosted.
		assertEquals(boosted, prefs("EasyVolumeBooster").getBoolean("boosted", true));
		// There is one ongoing notification while boosted and none once boost is switched off.
		assertEquals(boosted ? 1 : 0, notifications(activity).size());
		// Every boost change must also start the service, and this check consumes that intent.
		assertEquals(VolumeBoosterService.class.getName(), nextStartedService().getComponent().getClassName());
	}

	private static void assertVolumes(Activity activity, int... volumes) {
		for (int i = 0; i < STREAMS.length; i++) {
			assertEquals(IMAGES[i], volumes[i], audio(activity).getStreamVolume(STREAMS[i]));
		}
	}

	@Test
	public void firstStartBoostsEveryStreamToFull() {
		// With no saved preferences, the activity starts boosted at level 1000 with every stream
		// enabled.
		MainActivity main = start();

		assertDisplay(main, "tube_1", "tube_0", "tube_0");
		assertBoost(main, true);
		for (int i = 0; i < STREAMS.length; i++) {
			assertEquals(IMAGES[i] + "_enabled", shown(main, TOGGLES[i]));
			assertEquals(audio(main).getStreamMaxVolume(STREAMS[i]), audio(main).getStreamVolume(STREAMS[i]));
		}
		Notification notification = notifications(main).get(0);
		assertEquals("Booster enabled", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
	}

	@Test
	public void laterStartRestoresLevelBoostAndStreams() {
		prefs("EasyVolumeBooster").edit().putInt("volume", 570).putBoolean("boosted", false)
				.putBoolean("stream_1", false).commit();
		MainActivity main = start();

		assertDisplay(main, "tube_on", "tube_5", "tube_7");
		assertBoost(main, false);
		assertEquals("ringtone_disabled", shown(main, R.id.ringImage));
		// 570/1000 of 15 and of 7, truncated; ring keeps its volume.
		assertVolumes(main, 8, 0, 3);
	}

	@Test
	public void splashOpensMainScreen() {
		Activity splash = Robolectric.setupActivity(SplashActivity.class);

		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void turningTheDialSetsStreamsAndSwitchesBoostOff() {
		MainActivity main = start();
		// Drains the intent sent at launch, so that assertBoost below checks the intent sent by
		// the turn.
		nextStartedService();

		// One counterclockwise degree from full lowers the level to 988 and switches boost off,
		// and 988/1000 of 15 and of 7 truncate to the 14, 6, 6 asserted below.
		turn(main, 1, false);

		assertEquals(988, prefs("EasyVolumeBooster").getInt("volume", 0));
		assertDisplay(main, "tube_on", "tube_9", "tube_8");
		assertVolumes(main, 14, 6, 6);
		assertBoost(main, false);
	}

	@Test
	public void dialStopsAtItsEndsAndSnapsToFull() {
		prefs("EasyVolumeBooster").edit().putInt("volume", 0).commit();
		MainActivity main = start();
		assertDisplay(main, "tube_on", "tube_on", "tube_0");

		// At level 0 a counterclockwise move changes nothing: the level stays 0 and boost stays
		// on.
		turn(main, 1, false);
		assertEquals("cb_checked", shown(main, R.id.boostImageView));
		assertEquals(0, prefs("EasyVolumeBooster").getInt("volume", -1));

		// Clockwise moves from 0 raise the level to 987, and the next one-move turn lands on
		// exactly 1000, bringing the display back to 1, 0, 0.
		turn(main, 89, true);
		assertEquals(987, prefs("EasyVolumeBooster").getInt("volume", -1));
		turn(main, 1, true);
		assertEquals(1000, prefs("EasyVolumeBooster").getInt("volume", -1));
		assertDisplay(main, "tube_1", "tube_0", "tube_0");
	}

	@Test
	public void streamTogglesChooseWhichStreamsFollowTheDial() {
		MainActivity main = start();
		for (int i = 0; i < STREAMS.length; i++) {
			// Each click disables one stream and commits its "stream_" + i flag as false.
			main.findViewById(TOGGLES[i]).performClick();
			assertEquals(IMAGES[i] + "_disabled", shown(main, TOGGLES[i]));
			assertFalse(prefs("EasyVolumeBooster").getBoolean("stream_" + i, true));
		}
		// Nothing saved yet: a re-enabled stream gets the full level.
		audio(main).setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		main.findViewById(R.id.mediaImage).performClick();
		assertVolumes(main, 15, 7, 7);
		// Disables music again, so all three streams are off before the dial moves.
		main.findViewById(R.id.mediaImage).performClick();

		// With every stream disabled, the turn saves level 988 but leaves every volume alone.
		turn(main, 1, false);
		assertVolumes(main, 15, 7, 7);

		// A fresh launch mutes everything and reads all three disabled flags, so nothing is
		// raised.
		main = start();
		for (int i = 0; i < STREAMS.length; i++) {
			assertEquals(IMAGES[i] + "_disabled", shown(main, TOGGLES[i]));
		}
		assertVolumes(main, 0, 0, 0);
		main.findViewById(R.id.ringImage).performClick();
		assertEquals("ringtone_enabled", shown(main, R.id.ringImage));
		// Enabling ring applies the saved level 988 from the earlier turn: 988/1000 of 7 truncates
		// to 6.
		assertVolumes(main, 0, 6, 0);
		main.findViewById(R.id.mediaImage).performClick();
		main.findViewById(R.id.alarmImage).performClick();
		assertVolumes(main, 14, 6, 6);
	}

	@Test
	public void boostSwitchResetsToFullAndToggles() {
		MainActivity main = start();
		turn(main, 1, false);
		View boost = main.findViewById(R.id.boostImageView);

		// Switching boost on also resets the level to 1000 and redraws the display.
		boost.performClick();
		assertBoost(main, true);
		assertEquals("Boost ON", ShadowToast.getTextOfLatestToast());
		assertEquals(1000, prefs("EasyVolumeBooster").getInt("volume", 0));
		assertDisplay(main, "tube_1", "tube_0", "tube_0");

		boost.performClick();
		assertBoost(main, false);
		assertEquals("Boost OFF", ShadowToast.getTextOfLatestToast());
		// The dial was reset to full too.
		turn(main, 1, false);
		// Getting 988 again shows the turn began from 1000, so switching boost off left the level
		// at full.
		assertEquals(988, prefs("EasyVolumeBooster").getInt("volume", 0));
	}

	@Test
	public void headphoneHintShowsUntilOptedOut() {
		start();
		// Without a wired headset, launching shows the headphone hint.
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		assertTrue(((TextView) popup.findViewById(R.id.textView1)).getText().toString().contains("headphones"));
		// "Got it" only dismisses the hint, so it returns on the next launch.
		popup.findViewById(R.id.gotItButton).performClick();
		assertFalse(popup.isShowing());

		start();
		popup = ShadowDialog.getLatestDialog();
		popup.findViewById(R.id.stopItButton).performClick();
		assertFalse(popup.isShowing());
		assertFalse(prefs("EasyVolumeBooster").getBoolean("showPopupDialog", true));

		// Clears the recorded dialog, so a null below proves the third launch opened none.
		ShadowDialog.reset();
		start();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void noHeadphoneHintWithWiredHeadset() {
		start(true);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void backShowsRatePromptOnceThenLeaves() {
		MainActivity main = start();
		// The first back press opens the rate prompt instead of finishing.
		main.onBackPressed();
		Dialog rate = ShadowDialog.getLatestDialog();
		assertTrue(rate.isShowing());
		assertFalse(main.isFinishing());
		assertEquals(View.GONE, rate.findViewById(R.id.another_cool_app_btn).getVisibility());

		// "Maybe later" dismisses the prompt, and the next back press is let through, so the
		// activity finishes.
		rate.findViewById(R.id.maybe_later).performClick();
		assertFalse(rate.isShowing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void rateButtonOpensStoreAndStopsPrompts() {
		MainActivity main = start();
		main.onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(R.id.i_love_it).performClick();
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.beldania.soundbooster", store.getDataString());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		main = start();
		// Resetting after start drops the headphone hint from the record, so a null below means
		// back opened no rate prompt.
		ShadowDialog.reset();
		main.onBackPressed();
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(main.isFinishing());
	}

	@Test
	public void rateButtonWithoutStoreAppKeepsRunning() {
		// Makes starting an activity fail when nothing resolves the intent, so the store link
		// cannot open.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		MainActivity main = start();
		main.onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(R.id.i_love_it).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The opt-out is still committed to the "apprater" preferences, even though the store
		// never opened.
		assertTrue(prefs("apprater").getBoolean("dontshowagain", false));
	}
}
