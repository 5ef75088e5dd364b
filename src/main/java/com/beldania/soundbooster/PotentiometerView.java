/*
 * Draws a knob image that turns with finger drags and reports its position as a progress value.
 * Each move event turns the stored angle by 3 degrees in the drag's direction, within about -135
 * to 135 degrees. onDraw rotates the canvas by that angle around the centre. Angle and progress
 * are linked by progress = (angle + 135) × 3.7. setProgress applies the inverse and, unlike a
 * drag, does not call the listener.
 */
package com.beldania.soundbooster;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class PotentiometerView extends ImageView {

	private float angle = 0;
	/**
	 * Angle of the previous touch point around the centre, in degrees.
	 */
	private float theta_old = 0;
	
	private PotentiometerListener listener;
	public interface PotentiometerListener {
		public void onPotentiometerChanged(int progress);
	}
	
	public PotentiometerView(Context context) {
		super(context);
		initialize();
	}
	
	public PotentiometerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public PotentiometerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	public void setPotentiometerListener(PotentiometerListener l) {
		listener = l;
	}
	
	/**
	 * Measures from the view's centre with y pointing down, so the angle grows clockwise on
	 * screen. A point right of the centre gives 0 and one below gives 90. Negative results are
	 * shifted into the range 0 to 360.
	 */
	private float getTheta(float x, float y) {
		
		float sx, sy;    
		sx = x - getWidth() / 2.0f;     
		sy = y - getHeight() / 2.0f; 

		float length = (float)Math.sqrt(sx*sx + sy*sy);  
		float nx = sx / length;
		float ny = sy / length;     
		float theta = (float)Math.atan2(ny, nx);   
		final float rad2deg = (float)(180.0 / Math.PI);     
		float thetaDeg = theta * rad2deg; 
		
        if (thetaDeg < 0) { 
        	thetaDeg += 360;
        }

		return thetaDeg;
	}
	
	public void initialize() {
		setImageResource(R.drawable.potentiometer);    
		setBackgroundResource(R.drawable.potentiometer_bck);
		setOnTouchListener(new OnTouchListener() {     
			
			@Override     
			public boolean onTouch(View v, MotionEvent event) {        

				float x = event.getX(0);         
				float y = event.getY(0);       
				float theta = getTheta(x, y);  
				
				switch (event.getAction() & MotionEvent.ACTION_MASK) {        
					case MotionEvent.ACTION_DOWN:             
					// Resets the reference point, so a new drag starts from where the finger lands
					// instead of jumping.
					theta_old = theta;             
					break; 
					case MotionEvent.ACTION_MOVE:          
					{             
						// Only the sign of the change is used. Each move event turns the knob a
						// fixed 3 degrees, however far the finger moved. A move without turning
						// leaves it still, and a step across 0/360 counts the short way round.
						float delta_theta = theta - theta_old;
						theta_old = theta;                  
						if (delta_theta == 0) { break; }
						// For example, moving from 350 to 10 gives -340, which is corrected to
						// +20, so the knob turns up.
						if (delta_theta > 180) { delta_theta -= 360; } else if (delta_theta < -180) { delta_theta += 360; }
						int orientation = delta_theta > 0 ? 1 : -1;
						
						final int accuracity = 3;
						
						float new_angle = angle + accuracity * orientation;
						// Refuses any step that would leave -136 to 136; for example, from 135.27
						// a further +3 is skipped.
						if (-136 > new_angle || 136 < new_angle) { break; }
						
						angle = new_angle;
						invalidate();          

						notifyListener(angle);         
					}             
					break;
				}                 
				// Returning true claims the gesture, so move events keep arriving.
				return true;    
			}  
		});
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
	}
	
	private void notifyListener(float angle) {
		if (listener != null) {
			// Example: an angle of 0 gives 135 × 3.7 = 499.5, truncated to 499; an angle of -135
			// gives 0.
			int progress = (int) ((angle + 135) * 3.7f);           
			listener.onPotentiometerChanged(progress);
		}
	}

	@Override
	protected void onDraw(Canvas c) {
		// The background is drawn before onDraw, so only the image turns. A positive angle rotates
		// clockwise, matching the direction in which getTheta grows.
		c.rotate(angle, getWidth()/2, getHeight()/2);
		super.onDraw(c);
	}
	
	public void setProgress(int progress) {
		// Inverse of the mapping in notifyListener; for example, 500 gives about 0.14 degrees.
		angle = progress / 3.7f - 135;
		invalidate();
	}
}
