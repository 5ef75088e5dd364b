/*
 * Stand-in for the HfAds ad library, which is not rebuilt here: it shows no ads and only logs each
 * call that MainActivity makes, except onBackPressed, which hands on to the app's rate prompt.
 */
package hundred.five.tools.ads;

import android.app.Activity;
import android.util.Log;

import com.beldania.soundbooster.AppRater;

public class HfAds {
	private static final String TAG = "HfAds";

	public HfAds(Activity activity, Object unused) {
		Log.i(TAG, "HfAds");
	}

	public void onCreate() {
		Log.i(TAG, "onCreate");
	}

	public void onResume() {
		Log.i(TAG, "onResume");
	}

	public void onPause() {
		Log.i(TAG, "onPause");
	}

	public void showAirpush() {
		Log.i(TAG, "showAirpush");
	}

	public void loadAppNext() {
		Log.i(TAG, "loadAppNext");
	}

	/**
	 * Returns true when the activity may go on with its own back handling and leave.
	 */
	public boolean onBackPressed(AppRater appRater) {
		return appRater.doRate();
	}
}
