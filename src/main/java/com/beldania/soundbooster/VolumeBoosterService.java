package com.beldania.soundbooster;

import android.app.Service;
import android.content.Intent;
import android.media.audiofx.LoudnessEnhancer;
import android.os.IBinder;

/**
 * Raises the loudness of the global output mix while "boosted" is set in the "EasyVolumeBooster"
 * preferences. MainActivity commits the flag and then starts this service on every change.
 */
public class VolumeBoosterService extends Service {
	/** Target gain of the enhancer in millibels. */
	public static final int TARGET_GAIN_MB = 1000;

	private LoudnessEnhancer enhancer = null;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Defaults to true, as in MainActivity, since the first start does not commit the flag.
		if (getSharedPreferences("EasyVolumeBooster", MODE_PRIVATE).getBoolean("boosted", true)) {
			if (enhancer == null) {
				// Audio session 0 is the global output mix.
				enhancer = new LoudnessEnhancer(0);
				enhancer.setTargetGain(TARGET_GAIN_MB);
				enhancer.setEnabled(true);
			}
		} else {
			releaseEnhancer();
			stopSelf();
		}
		return START_STICKY;
	}

	private void releaseEnhancer() {
		if (enhancer != null) {
			enhancer.release();
			enhancer = null;
		}
	}

	@Override
	public void onDestroy() {
		releaseEnhancer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
