/*
 * Checks that VolumeBoosterService holds an enabled LoudnessEnhancer while MainActivity's boost
 * flag is on, and releases it when the flag goes off. The tests feed the service the same start
 * intents the activity queues. Robolectric's service controller makes the host's create, start and
 * destroy calls, and the private enhancer field is read by reflection.
 */
package com.beldania.soundbooster;

import static com.beldania.soundbooster.MainActivityTest.nextStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.audiofx.LoudnessEnhancer;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VolumeBoosterServiceTest {
	private static LoudnessEnhancer enhancer(ServiceController<VolumeBoosterService> service) {
		// Reads the private field by its name, so renaming the field in the service breaks these
		// tests.
		return ReflectionHelpers.getField(service.get(), "enhancer");
	}

	/** Starts the service from the intent that the activity sent, as the host would. */
	private static ServiceController<VolumeBoosterService> startedService() {
		// Uses the oldest queued start intent, so callers must drain any older ones first.
		return Robolectric.buildService(VolumeBoosterService.class, nextStartedService()).create().startCommand(0, 1);
	}

	private static void assertBoosting(ServiceController<VolumeBoosterService> service) {
		assertTrue(enhancer(service).getEnabled());
		assertEquals(VolumeBoosterService.TARGET_GAIN_MB, enhancer(service).getTargetGain(), 0f);
	}

	/** Delivers the activity's next start command, and destroys the service when it stopped itself. */
	private static void assertReleasedOnNextStart(ServiceController<VolumeBoosterService> service) {
		LoudnessEnhancer released = enhancer(service);
		// The queued intent follows a switch to boost off, so this start must release the effect
		// and stop the service.
		service.withIntent(nextStartedService()).startCommand(0, 2);
		assertNull(enhancer(service));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		// Calling the released instance throws, which shows release() ran and the reference was
		// not merely dropped.
		assertThrows(IllegalStateException.class, released::getEnabled);
		// Runs onDestroy on a service whose enhancer is already null.
		service.destroy();
	}

	@Test
	public void boostSwitchAndDialDriveTheEnhancer() {
		MainActivity main = MainActivityTest.start();
		View boost = main.findViewById(R.id.boostImageView);
		ServiceController<VolumeBoosterService> service = startedService();
		assertBoosting(service);

		boost.performClick();
		assertReleasedOnNextStart(service);

		boost.performClick();
		service = startedService();
		assertBoosting(service);

		// A dial turn also switches boost off, and that change must reach the service in the same
		// way.
		MainActivityTest.turn(main, 1, false);
		assertReleasedOnNextStart(service);
	}

	@Test
	public void repeatedStartCommandsKeepOneEffect() {
		// Built with no activity and no saved flag, so the flag defaults to true and each start
		// boosts.
		ServiceController<VolumeBoosterService> service = Robolectric.buildService(VolumeBoosterService.class)
				.create().startCommand(0, 1);
		LoudnessEnhancer first = enhancer(service);
		service.startCommand(0, 2).startCommand(0, 3);
		// Later starts keep the first effect rather than creating another on session 0.
		assertSame(first, enhancer(service));
		assertBoosting(service);
	}
}
