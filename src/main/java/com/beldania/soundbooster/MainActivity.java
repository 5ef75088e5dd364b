/*
 * Runs the booster screen. A rotary knob gives a level from 0 to 1000, which is scaled onto the
 * music, ring and alarm stream volumes and shown as three digits. The level is saved in the
 * "EasyVolumeBooster" preferences together with a boosted flag and one on/off flag per stream.
 * Turning the knob clears boosted, and the speaker button toggles it. Each change of boosted is
 * saved, then checkService starts VolumeBoosterService and checkNotification posts or removes an
 * ongoing notification. HfAds follows the lifecycle methods, and at start a headphone hint popup
 * may be shown before ads are loaded.
 */
package com.beldania.soundbooster;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import hundred.five.tools.ads.HfAds;

public class MainActivity extends Activity {
	private final int streamCount = 3;
	private ImageView boostBtn = null;
	private ImageView boostLed = null;
    private AudioManager audio;
    private SharedPreferences mySettings;
    /**
     * The arrays below share one index per stream: 0 music, 1 ring, 2 alarm, with streamCount
     * entries each.
     */
    private int menuItemIds[] = new int[]{
    				R.id.mediaImage,
    				R.id.ringImage,
    				R.id.alarmImage
    			};
    private int button_disabled[] = new int[] {
    				R.drawable.music_disabled,
    				R.drawable.ringtone_disabled,
    				R.drawable.alarm_disabled
    			};
    private int button_enabled[] = new int[] {
				R.drawable.music_enabled,
				R.drawable.ringtone_enabled,
				R.drawable.alarm_enabled
			};
    /**
     * Default on/off flag for each stream when none is saved; loadStreams replaces these with
     * saved values.
     */
    private boolean streams[] = new boolean[] {
    				true, true, true
    			};
    private int streamIds[] = new int[] {
			AudioManager.STREAM_MUSIC, AudioManager.STREAM_RING, AudioManager.STREAM_ALARM
		};
    
	/**
	 * Filled by getMaxVolumes in onCreate before any volume is set.
	 */
	private int[] maxVolumes = new int[] {
				1, 1, 1
			};
	private int minVolume = 1000;
	private Boolean boosted = false; 
	
	
	private PotentiometerView potentiometer = null;
	
	private ImageView screen = null;
	private ImageView tube1 = null;
	private ImageView tube2 = null;
	private ImageView tube3 = null;
	private Dialog popupDialog;
	
	/**
	 * Digit images, indexed by the digit they show, 0 to 9.
	 */
	private int tubes[] = new int[] { 
							R.drawable.tube_0,
							R.drawable.tube_1,
							R.drawable.tube_2,
							R.drawable.tube_3,
							R.drawable.tube_4,
							R.drawable.tube_5,
							R.drawable.tube_6,
							R.drawable.tube_7,
							R.drawable.tube_8,
							R.drawable.tube_9,
	};
	
	private AppRater appRater = null;
	
	private HfAds hfAds = null;
	
	/**
	 * Reads each stream's maximum volume index from the AudioManager. setVolume scales against
	 * these values, so this must run before setVolumes. It also keeps the smallest maximum in
	 * minVolume.
	 */
	protected void getMaxVolumes() {
		for(int i=0; i<streamCount; i++) {
			maxVolumes[i] = audio.getStreamMaxVolume(streamIds[i]);
			if (minVolume > maxVolumes[i]) {
				minVolume = maxVolumes[i];
			}
		}
	}
	
	private Vibrator vib = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
		hfAds = new HfAds(this, null);
		
        setContentView(R.layout.activity_main);
        
        vib = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        audio = (AudioManager)getSystemService(AUDIO_SERVICE);
        getMaxVolumes();
        
        mySettings = getSharedPreferences("EasyVolumeBooster", MODE_PRIVATE);
        // loadStreams looks up the stream icons, so it needs the layout set by setContentView
        // first.
        loadStreams();
        
        appRater = new AppRater(this);
        
        int volume = 0;
        // With no saved flag the app starts boosted, so the service and notification are set up on
        // the first launch.
        boosted = mySettings.getBoolean("boosted", true);
        checkService();
        checkNotification();        
        
        volume = mySettings.getInt("volume", 1000);
        
        screen = (ImageView)findViewById(R.id.screenImageView);
        tube1 = (ImageView)findViewById(R.id.tube1ImageView);
        tube2 = (ImageView)findViewById(R.id.tube2ImageView);
        tube3 = (ImageView)findViewById(R.id.tube3ImageView);
        
        boostBtn = (ImageView)findViewById(R.id.boostImageView);
        boostBtn.setImageResource(boosted ? R.drawable.cb_checked : R.drawable.cb_unchecked);
        
        boostLed = (ImageView)findViewById(R.id.ledImageView);
        boostLed.setImageResource(boosted ? R.drawable.led_green : R.drawable.led_red);
        
        // The saved level of 0 to 1000 is shown as 0 to 100; for example, 750 shows 75.
        setScreenOn(volume / 10);

        potentiometer = (PotentiometerView)findViewById(R.id.potentiometerView);
        // setProgress never calls the listener, so restoring the knob here does not clear boosted.
        potentiometer.setProgress(volume);
       
        potentiometer.setPotentiometerListener(new PotentiometerView.PotentiometerListener() {
			public void onPotentiometerChanged(int progress) {
				// A knob set to 1000 sits at about 135.27 degrees and reports 999 after being
				// turned back and forth, because of truncation. This check raises it to a full
				// 1000.
				if (990 < progress) {
					progress = 1000;
				}
				
				setScreenOn(progress / 10);
				
				setVolumes(progress);
	    		saveVolume(progress);
	    		
	    		// Any manual turn ends boost mode. The change is saved, so it survives a restart,
	    		// and the notification is removed.
	    		boosted = false;
	    		Editor ed = mySettings.edit();
	    		ed.putBoolean("boosted", false);
	    		ed.commit();
	    		checkService();
	    		checkNotification();
	    		
	            boostBtn.setImageResource(R.drawable.cb_unchecked);
	            boostLed.setImageResource(R.drawable.led_red);
			}
        });
        
        // Applies the saved level to the enabled streams at start, showing the system volume panel
        // once.
        setVolumes(volume);
        
        hfAds.onCreate();
        checkExternealDevice();
    }
    
    /**
     * Splits the level into hundreds, tens and units; tube_on replaces leading zeros. A level of 5
     * shows tube_on, tube_on, tube_5. A level of 100 shows tube_1, tube_0, tube_0, because the
     * tens digit is drawn as soon as the hundreds digit is nonzero. The level must stay below 1000
     * to keep seg1 inside tubes.
     */
    private void setScreenOn(int level) {
    	int seg1 = level / 100;
    	int seg2 = (level / 10) % 10;
    	int seg3 = level % 10;
    	
        screen.setImageResource(R.drawable.screen_on);
        tube1.setImageResource(seg1 != 0 ? tubes[seg1] : R.drawable.tube_on);
        tube2.setImageResource((seg1 != 0 || seg2 != 0) ? tubes[seg2] : R.drawable.tube_on);
        tube3.setImageResource(tubes[seg3]);
    }

    /**
     * Scales a 0 to 1000 level onto the stream's index range, truncating the result. With a
     * maximum of 15, a level of 500 gives 7.5 and sets 7; only 1000 reaches the maximum.
     */
    protected void setVolume(int stream, int volume, int flags) {
    	float koef = maxVolumes[stream];
    	float vol = volume / 1000f * koef;

    	audio.setStreamVolume(streamIds[stream], (int)vol, flags);
    }
    
    protected void setVolumes(int volume) {
    	// FLAG_SHOW_UI is passed with the first enabled stream and then cleared, so the system
    	// volume panel appears once per call rather than once per stream.
    	int flags = AudioManager.FLAG_SHOW_UI;
    	
    	for(int i=0; i<streamCount; i++) {
    		// Disabled streams keep whatever volume they already had.
    		if (!streams[i]) {
    			continue;
    		}

    		setVolume(i, volume, flags);
    		
    		flags = 0;
    	}
    }
    
    protected void saveVolume(int volume) {
		Editor ed = mySettings.edit();
        ed.putInt("volume", volume);
        ed.commit();
    }
    
    protected void loadStreams() {
    	ImageView iv;
    	Boolean checked = true;
    	for(int i=0; i<streamCount; i++) {
    		iv = (ImageView)findViewById(menuItemIds[i]);
        	// Each flag is saved under "stream_" plus its index; the current array value is the
        	// fallback, and the icon and flag are updated together.
        	checked = mySettings.getBoolean("stream_" + i, streams[i]);
            iv.setImageResource(checked ? button_enabled[i] : button_disabled[i]);
            streams[i] = checked;
    	}
    }

    protected void saveStream(int stream, boolean checked) {
		Editor ed = mySettings.edit();
    	// Updates the in-memory flag and the saved one together, so setVolumes and loadStreams
    	// agree.
    	streams[stream] = checked;
        ed.putBoolean("stream_" + stream, checked);
        ed.commit();
    }
    
    public void onMediaCheckboxClicked(View view) {
        // Turning a stream off leaves its current volume as it is; it only stops later knob turns
        // from reaching that stream.
        if (streams[0]) {
        	saveStream(0, false);
            ((ImageView)findViewById(menuItemIds[0])).setImageResource(R.drawable.music_disabled);
        } else {
        	saveStream(0, true);
        	// Re-enabling applies the saved level to this stream only.
        	setVolume(0, mySettings.getInt("volume", 1000), AudioManager.FLAG_SHOW_UI);
            ((ImageView)findViewById(menuItemIds[0])).setImageResource(R.drawable.music_enabled);
        }
        vib.vibrate(30);
    }
    
    public void onRingCheckboxClicked(View view) {
        if (streams[1]) {
        	saveStream(1, false);
            ((ImageView)findViewById(menuItemIds[1])).setImageResource(R.drawable.ringtone_disabled);
        } else {
        	saveStream(1, true);
        	setVolume(1, mySettings.getInt("volume", 1000), AudioManager.FLAG_SHOW_UI);
            ((ImageView)findViewById(menuItemIds[1])).setImageResource(R.drawable.ringtone_enabled);
        }
        vib.vibrate(30);
    }
    
    public void onAlarmCheckboxClicked(View view) {
    	if (streams[2]) {
       		saveStream(2, false);
            ((ImageView)findViewById(menuItemIds[2])).setImageResource(R.drawable.alarm_disabled);
        } else {
        	saveStream(2, true);
        	setVolume(2, mySettings.getInt("volume", 1000), AudioManager.FLAG_SHOW_UI);
            ((ImageView)findViewById(menuItemIds[2])).setImageResource(R.drawable.alarm_enabled);
        }
        vib.vibrate(30);
    }
    
    public void onSpeakersClick(View view) {
    	// Toggles boosted and puts the knob, the display and the saved level at full scale.
    	boosted = !boosted;
    	
    	saveVolume(1000);
        // setProgress redraws the knob without calling the listener, so boosted is not cleared
        // straight after being set. The stream volumes themselves are left unchanged by this call.
        potentiometer.setProgress(1000);
        setScreenOn(100);
        
        boostBtn.setImageResource(boosted ? R.drawable.cb_checked : R.drawable.cb_unchecked);
        boostLed.setImageResource(boosted ? R.drawable.led_green : R.drawable.led_red);
        vib.vibrate(40);
        
        Editor ed = mySettings.edit();
        ed.putBoolean("boosted", boosted);
        ed.commit();
    	checkService();
    	checkNotification();
    	
    	Toast.makeText(this, boosted ? "Boost ON" : "Boost OFF", Toast.LENGTH_LONG).show();
    	
		hfAds.showAirpush();
    }
        
    @Override
    protected void onResume() {
        super.onResume();
        hfAds.onResume();
    }
    
    @Override
    public void onBackPressed() {
    	// The activity closes only when hfAds.onBackPressed, which is handed appRater, returns
    	// true.
    	if (hfAds.onBackPressed(appRater)) {
    		super.onBackPressed();
    	}
    }
    
    @Override
    public void onPause() {
        super.onPause();
        hfAds.onPause();
    }
    
    private void checkNotification() {
    	String ns = Context.NOTIFICATION_SERVICE;
    	int icon = R.drawable.ic_launcher;
    	CharSequence contentTitle = "Volume Booster Pro";
    	CharSequence contentText = "Booster enabled";
    	Intent notificationIntent;

    	NotificationManager notifier = (NotificationManager)getSystemService(ns);
    	if (boosted) {
	    	Notification notify = new Notification();
	    	notify.icon = icon;
	        notify.when = System.currentTimeMillis();
	       
	    	// FLAG_ONGOING_EVENT keeps the notification in place while boosted, so the user cannot
	    	// swipe it away.
	    	notify.flags |= Notification.FLAG_ONGOING_EVENT;
	
	        notificationIntent = new Intent(getBaseContext(), SplashActivity.class);
	        // Tapping the notification opens SplashActivity.
	        PendingIntent intentBack = PendingIntent.getActivity(this, 0, notificationIntent, 0);
	        
	        notify.setLatestEventInfo(this, contentTitle, contentText, intentBack);
	       
	    	// The same id is used each time, so a repeat call replaces the existing notification
	    	// instead of adding another.
	    	notifier.notify(710927, notify);
    	} else {
    		// cancelAll removes every notification this app has posted, not only the one with that
    		// id.
    		notifier.cancelAll();
    	}
    }
    
    @Override
    protected void onStart() {
		super.onStart();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    }
    
    @Override
    protected void onDestroy() {
    	// A popup still showing would leak its window with this activity.
    	if (popupDialog != null && popupDialog.isShowing()) {
    		popupDialog.dismiss();
    	}
    	super.onDestroy();
    }
    
    private void checkService() {
    	Intent service = new Intent(this, VolumeBoosterService.class);
    	// Starts the service on every call, whether boosted or not. If the service is already
    	// running, Android delivers a new start request to the same instance.
    	startService(service);
    }
    
    private void initPopupDialog() {
    	popupDialog = new Dialog(this, R.style.CustomAlertDialog);
		popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popupDialog.setContentView(R.layout.popup_dialog);
        
        // All three buttons end in dismiss, so the ad load runs whichever way the popup closes.
        popupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        	
        	@Override
        	public void onDismiss(DialogInterface dialog)
        	{
        		hfAds.loadAppNext();
        	}
        });
        
        TextView dtv = (TextView)popupDialog.findViewById(R.id.textView1);
        dtv.setText(Html.fromHtml(getString(R.string.for_maximum_results_2_colors)));
        
        Button gotItButton = (Button)popupDialog.findViewById(R.id.gotItButton);
        gotItButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only dismisses, so the popup appears again on the next launch.
				popupDialog.dismiss();
			}
		});
        
        Button stopItButton = (Button)popupDialog.findViewById(R.id.stopItButton);
        stopItButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Editor ed = mySettings.edit();
				// Turns the popup off for all later launches.
				ed.putBoolean("showPopupDialog", false);
				ed.commit();
				
				popupDialog.dismiss();
			}
		});
    }
    
    protected void checkExternealDevice()
    {
    	// The popup appears only when no wired headset is plugged in and the user has not turned
    	// it off.
    	if (
    		!audio.isWiredHeadsetOn()
    		&&
    		mySettings.getBoolean("showPopupDialog", true)
    	) {
    		initPopupDialog();
    		popupDialog.show();
    	} else {
    		// The Handler is created on the main thread here, so the ad load runs there after 1000
    		// ms.
    		Handler h = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                	hfAds.loadAppNext();
                }
            };
            
            h.postDelayed(r, 1000);
    	}
    }
}
