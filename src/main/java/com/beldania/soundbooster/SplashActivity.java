package com.beldania.soundbooster;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher and the notification's target: opens the main screen and closes.
 */
public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
