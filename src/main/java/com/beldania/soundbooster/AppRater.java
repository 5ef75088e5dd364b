package com.beldania.soundbooster;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class AppRater {
	private final static int DAYS_UNTIL_PROMPT = 0;
    private final static int LAUNCHES_UNTIL_PROMPT = 0;
	
	private Context context;
	private SharedPreferences prefs;
	/**
	 * Cleared after the prompt is shown, so the same instance returns true on every later call.
	 */
	private Boolean showDialog = true;
	
	public AppRater(Context context){
		this.context = context;
		this.prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
	}
	
	public Boolean doRate() {
		// Returns before counting, so calls made after the user opted out are not counted.
		if (!showDialog || prefs.getBoolean("dontshowagain", false)) { return true; }
		
		SharedPreferences.Editor editor = prefs.edit();
        
        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);
		
        // The count is committed before any early return, so every counted call is stored.
        editor.commit();
        
        if (LAUNCHES_UNTIL_PROMPT > launch_count) {
            return false;
        }
        
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Example with both thresholds at 0: on the first call launch_count becomes 1 and
        // date_firstlaunch reads 0, so neither test holds and the prompt is shown. On a later
        // instance the stored time lies in the past, so the time test fails again and the prompt
        // shows again.
        if (launch_count < LAUNCHES_UNTIL_PROMPT || System.currentTimeMillis() < date_firstLaunch + DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000) {
            return true;
        }

        showRateDialog(editor);
        // Stores the time this prompt was shown; the day check above measures from it.
        editor.putLong("date_firstlaunch", System.currentTimeMillis());
        editor.commit();
        showDialog = false;
        
        return false;
	}
	
    public void showRateDialog(final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.rate_dialog);
        
        // Opens the store page and stops further prompts
        Button iloveitButton = (Button) dialog.findViewById(R.id.i_love_it);
        iloveitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                
                // Asks for the store app through the market scheme, using this app's package name.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+context.getPackageName()));
                try {
                    context.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // No app can open the store link; the prompt still closes.
                }
                
                // With dontshowagain set, doRate returns true immediately from then on.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("dontshowagain", true);
                
                editor.commit();
                dialog.dismiss();
                
            }
        });
        
        // Just closes the dialog
        Button laterButton = (Button) dialog.findViewById(R.id.maybe_later);
        laterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Leaves the preferences as they were, so doRate on a new instance prompts again.
            	dialog.dismiss();
            }
        });
        
        Button anotherCoolAppButton = (Button) dialog.findViewById(R.id.another_cool_app_btn);
        // The third button in the layout is hidden, so the dialog offers only the two choices
        // above.
        anotherCoolAppButton.setVisibility(View.GONE);
        dialog.show();
    }
}
