/*
 * Builds one row per effect label, each with a play button and a save button. Both start and stop
 * call MainActivity.callPlaySound with the row's position. stopEffect is posted after a
 * per-position delay and puts the icon back. Save shows the activity's saveDialog, calls
 * callSaveSound, and posts the activity's finishSave runnable after the same delay.
 * MainActivity.saving blocks a new save while it is true.
 */
package com.valdelia.voicechanger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.facebook.ads.R;

public class SimpleArrayAdapter extends ArrayAdapter<String>{
	
	private final Context context;
	private final String[] values;
	private int colorCount = 5;	
	Handler handler = new Handler();
	/**
	 * Play button of the effect now playing, or null; activePos holds its position, or -1.
	 */
	ImageView activeView = null;
	int activePos = -1;
	
	public SimpleArrayAdapter(Context context, String[] values) {
		super(context, R.layout.abc_action_mode_bar, values);
		this.context = context;
		this.values = values;
	}
	
	/**
	 * Runs after the effect's delay and puts the row back to "play". It does nothing once
	 * MainActivity.released is set. It leaves activePos unchanged, so a later tap on another row
	 * still uses the old position.
	 */
	public final Runnable stopEffect = new Runnable() {
		 public void run() {
			 if(!MainActivity.released){
				 if(activeView != null){
	        	 activeView.setTag("play");
				 activeView.setImageResource(R.drawable.abc_item_background_holo_light);
				 
				 ((MainActivity) context).callPlaySound(activePos);
				 activeView = null;
	        } 	 
			 }
        }
      };

	@SuppressLint("ViewHolder")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
				
		final int pos=position;
		
		////////////// SIZES	
		int h = MainActivity.heightInPixels/8;
		int margin = h/10;
		// With h at 240, the label is 240 * 8 / 30 = 64 px, the buttons are 120 px and the gaps
		// are 16 px.
		int txt = h*8/30;
		int img = h/2;
		int margin2 = h/15;
		
		////////////// LAYOUTS		
		RelativeLayout rowView = new RelativeLayout(context);
		rowView.setId(position);
		RelativeLayout middleLayout = new RelativeLayout(context);
		middleLayout.setId(202);
		
		////////////// COMPONENTS		
		TextView textView = new TextView(context);
		textView.setId(203);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, txt);
		textView.setTextColor(Color.WHITE);
		textView.setTypeface(MainActivity.tf);
		textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				
		ImageView saveView = new ImageView(context);
		saveView.setId(204);
		saveView.setImageResource(R.drawable.abc_list_divider_mtrl_alpha);
		
		ImageView playView = new ImageView(context);
		playView.setId(205);
		playView.setImageResource(R.drawable.abc_item_background_holo_light);
		playView.setTag("play");
		// A row built again while its effect plays keeps the pause icon and becomes the active one.
		if(activeView != null && position == activePos){
			playView.setTag("pause");
			playView.setImageResource(R.drawable.abc_item_background_holo_dark);
			activeView = playView;
		}
				
		////////////// PROPERTIES		
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, h);
		params.setMargins(margin, 0, 0, 0);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);	
		
		LayoutParams text = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		text.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		text.addRule(RelativeLayout.CENTER_VERTICAL);
		
		// Save sits at the right edge and play sits to its left.
		LayoutParams buttonSave = new LayoutParams(img, img);
		buttonSave.setMargins(margin2, 0, margin2, 0);
		buttonSave.addRule(RelativeLayout.CENTER_VERTICAL);
		buttonSave.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		LayoutParams buttonPlay = new LayoutParams(img, img);
		buttonPlay.addRule(RelativeLayout.CENTER_VERTICAL);
		buttonPlay.addRule(RelativeLayout.LEFT_OF, saveView.getId());
	
		////////////// SETTINGS	
		
		middleLayout.setLayoutParams(params);
		textView.setLayoutParams(text);
		saveView.setLayoutParams(buttonSave);
		playView.setLayoutParams(buttonPlay);
		  
		middleLayout.addView(textView);
		rowView.addView(middleLayout);
		rowView.addView(saveView);
		rowView.addView(playView);		
	    
		// The same five backgrounds cycle by position as in the recordings list.
		int colorIndex = position % colorCount;
		 if(colorIndex == 0) {
			 rowView.setBackgroundResource(R.drawable.abc_btn_check_material);
		 }  
		 else if(colorIndex == 1) {
			 rowView.setBackgroundResource(R.drawable.abc_btn_check_to_on_mtrl_000);
	     }  
		 else if(colorIndex == 2) {
			 rowView.setBackgroundResource(R.drawable.abc_btn_check_to_on_mtrl_015);
	     }  
		 else if(colorIndex == 3) {
			 rowView.setBackgroundResource(R.drawable.abc_btn_colored_material);
	     } 
		 else if(colorIndex == 4) { 
			 rowView.setBackgroundResource(R.drawable.abc_btn_default_mtrl_shape);
	     }	    
		
		//////////////////
		// playback length of each effect, relative to the recording length
		final long delayTime;
		String label = values[position];			
		
		if(pos == 0)
			delayTime = MainActivity.recordTime;
		else if(pos == 1)
			delayTime = MainActivity.recordTime * 2;
		else if(pos == 2)
			delayTime = MainActivity.recordTime + 3;
		else if(pos == 3)
			delayTime = MainActivity.recordTime * 2;
		else if(pos == 4)
			delayTime = MainActivity.recordTime * 3 / 5;
		else if(pos == 5)
			delayTime = MainActivity.recordTime;
		else if(pos == 6)
			delayTime = MainActivity.recordTime;
		else if(pos == 7)
			delayTime = MainActivity.recordTime;
		else if(pos == 8)
			delayTime = MainActivity.recordTime * 10 / 9;
		else if(pos == 9)
			delayTime = MainActivity.recordTime;
		else if(pos == 10)
			delayTime = MainActivity.recordTime;
		else if(pos == 11)
			delayTime = MainActivity.recordTime;
		else if(pos == 12)
			delayTime = MainActivity.recordTime / 2;
		else if(pos == 13)
			delayTime = MainActivity.recordTime;
		else if(pos == 14)
			delayTime = MainActivity.recordTime;
		else if(pos == 15)
			delayTime = MainActivity.recordTime * 5 / 9;
		else if(pos == 16)
			delayTime = MainActivity.recordTime;
		else if(pos == 17)
			delayTime = MainActivity.recordTime * 3 / 2;
		else if(pos == 18)
			delayTime = MainActivity.recordTime;
		else if(pos == 19)
			delayTime = MainActivity.recordTime;
		else if(pos == 20)
			delayTime = MainActivity.recordTime;
		else if(pos == 21)
			delayTime = MainActivity.recordTime;
		else if(pos == 22)
			delayTime = MainActivity.recordTime * 2;
		else
			delayTime = 0;
		
		saveView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {					
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
                }               
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                	// While MainActivity.saving is true, further save taps are ignored; this
                	// listener only sets the flag and never clears it.
                	if(MainActivity.saving == false){
                        MainActivity.saving = true;
                        
                        ((MainActivity) context).saveDialog.show();
                        ((MainActivity) context).callSaveSound(pos+100, label);
		               
		                ((MainActivity) context).handler.postDelayed(((MainActivity) context).finishSave, delayTime);
                	}
                }
                return true;
			}
		});
		    	    
		playView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {					
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
                }               
                else if (event.getAction() == MotionEvent.ACTION_UP) {
	            	 if(playView.getTag() == "play"){		            		 
	            		 if(activeView != null){
	            			 // A different active row is switched off first. Its icon is restored,
	            			 // callPlaySound is called with its position, and its pending
	            			 // stopEffect is removed.
	            			 if(pos != activePos){
			            		 activeView.setTag("play");
								 activeView.setImageResource(R.drawable.abc_item_background_holo_light);
								 ((MainActivity) context).callPlaySound(activePos);
								 
								 handler.removeCallbacks(stopEffect);
	            			 }
	            		 }
	            		 
		            	 playView.setTag("pause");
		            	 
		            	 playView.setImageResource(R.drawable.abc_item_background_holo_dark);
		            	 
		            	 ((MainActivity) context).callPlaySound(pos);
		            	 
		            	 activeView = playView;
		            	 activePos = pos;
		            	 // Only one stopEffect is pending at a time, because the branch above or
		            	 // the stop branch removes any earlier one.
		            	 handler.postDelayed(stopEffect, delayTime);
		            	 
	            	 } else {
	            		 // Stopping calls callPlaySound with the same position that started the
	            		 // effect, then clears the active row and its pending stopEffect.
	            		 playView.setTag("play");
		            	 playView.setImageResource(R.drawable.abc_item_background_holo_light);
	            		 
		            	 ((MainActivity) context).callPlaySound(pos);
	            		 
	            		 activeView = null;
	            		 activePos = -1;
	            		 
	            		 handler.removeCallbacks(stopEffect);
	            	 }
	            	 
	            	 Log.i("play", "" + pos);
                }
                return true;
			}
		});		
		       
		// The label text is the same value that the save listener passes to callSaveSound.
		textView.setText(values[position]);
		return rowView;
	}
}
