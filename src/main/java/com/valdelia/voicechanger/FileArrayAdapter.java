/*
 * Builds each row of the recordings list in code: a name and date, a meter counting down the
 * remaining play time, and play, delete and share buttons. Playback uses the shared
 * MainActivity.mPlayer, and the fields activeView, activePos, activeMeterView and activeMeter
 * track the single row that is playing. Tapping play resets any other active row, posts countDown,
 * prepares and starts the player, and posts endPlayback after the track's duration. endPlayback or
 * a second tap restores the saved meter text and removes both runnables. Delete removes the file,
 * stops the player and calls openFileView on the activity.
 */
package com.valdelia.voicechanger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.TypedValue;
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

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

public class FileArrayAdapter extends ArrayAdapter<String>{

	private final Context context;
	private final String[] values;
	/**
	 * Number of row backgrounds cycled by position % colorCount in getView.
	 */
	private int colorCount = 5;
	Handler handler = new Handler();
	/**
	 * Play button of the row now playing, or null when none is; endPlayback and the pause branch
	 * put it back to the "play" tag.
	 */
	ImageView activeView = null;
	TextView activeMeterView = null;
	/**
	 * Meter text saved when playback starts, written back to the meter whenever playback stops so
	 * the row shows its full length again.
	 */
	String activeMeter;
	/**
	 * Position of the playing row, -1 when none; getView compares it so a rebuilt row can take
	 * over as the active one.
	 */
	int activePos = -1;
	/**
	 * Scratch value that each getView call overwrites with the length of the file it is building.
	 */
	int duration = 0;
	/**
	 * Countdown tick in milliseconds; countDown subtracts this much from the meter text and reposts
	 * itself with the same delay.
	 */
	int meterStep = 100;
	
	public FileArrayAdapter(Context context, String[] values) {
		// The layout id passed here is never inflated, because getView builds every row in code.
		super(context, R.layout.abc_action_bar_up_container, values);
		this.context = context;
		this.values = values;
	}
	
	/**
	 * Posted for the track's duration when playback starts, and also run directly when starting
	 * playback throws.
	 */
	public final Runnable endPlayback = new Runnable() {
		 public void run() {
			 // The row is reset whether or not the player has already stopped by itself.
			 if(activeView != null){
				activeView.setTag("play");
				activeView.setImageResource(R.drawable.abc_item_background_holo_light);
				activeView = null;
				activeMeterView.setText(activeMeter);	 
				
				// countDown must be removed here or it would keep counting the meter down after playback
				// ends.
				handler.removeCallbacks(countDown);
		    
				// Stop is only called while playing, but reset runs whenever a player exists,
				// which returns it to the idle state where setDataSource may be called for the
				// next track.
				if((MainActivity.mPlayer != null) && (MainActivity.mPlayer.isPlaying())){
					MainActivity.mPlayer.stop();
				}
				if(MainActivity.mPlayer != null){
					MainActivity.mPlayer.reset();
				}
			 }
         }
       };
       
       /**
        * Reads the meter back from its own text in the "mm:ss:mmm" form that CalculateText writes,
        * so that text must keep this format or parseInt throws. Example: "00:05:200" gives 5,200
        * ms, less 100 gives 5,100, shown as "00:05:100".
        */
       public final Runnable countDown = new Runnable() {
    	 public void run() {
           String[] meterTime = activeMeterView.getText().toString().split(":");
           int min = Integer.parseInt(meterTime[0]);
           int sec = Integer.parseInt(meterTime[1]);
           int mili = Integer.parseInt(meterTime[2]);
           int toMiliseconds = sec*1000 + mili + min*60*1000;
           toMiliseconds -= meterStep;
           
           activeMeterView.setText(CalculateText(toMiliseconds));
           
           // Reposts itself every meterStep ms until endPlayback or a touch handler removes it.
           handler.postDelayed(countDown, meterStep);
        }
      };    
      
      /**
       * Formats milliseconds as "mm:ss:mmm" by reading a Calendar in UTC; only
       * minute, second and millisecond fields are used, so hours are dropped (3,700,000 ms shows
       * "01:40:000").
       */
      public String CalculateText(int mili){
          Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
          // A negative value, as countDown can produce after the meter passes zero, wraps back to the
          // previous hour, e.g. -100 shows "59:59:900".
          calendar.setTimeInMillis(mili);

          // Calendar fields come without leading zeros, so they are padded below; 7 ms becomes
          // "007" and 45 ms becomes "045".
          String minute = "" + calendar.get(Calendar.MINUTE);
          String second = "" + calendar.get(Calendar.SECOND);
          String miliseconds = "" + calendar.get(Calendar.MILLISECOND);	    
		
          if(minute.length() == 1){
        	  minute = "0" + minute;
          }
          if(second.length() == 1){
        	  second = "0" + second;
          }
          if(miliseconds.length() == 1){
        	  miliseconds = "00" + miliseconds;
          }
          else if(miliseconds.length() == 2){
        	  miliseconds = "0" + miliseconds;
          }        
          
          return minute + ":" + second + ":" + miliseconds;
		}  
   
	  /**
	   * Offers the recording to other apps through a chooser, using a file Uri for the path and
	   * the title from a string resource.
	   */
	  private void shareSound(String path){
		  Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		  sharingIntent.setType("audio/*");
		  File dFile = new File(path);		  
		  Uri uri = Uri.fromFile(dFile);
		  sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
		  context.startActivity(Intent.createChooser(sharingIntent, context.getResources().getString(R.string.create_calendar_title)));      
	  }   		
	
	/**
	 * Builds a new row on every call and ignores convertView, which is why the ViewHolder lint
	 * warning is suppressed.
	 */
	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final int pos=position;
		////////////// SIZES	
		int h = MainActivity.heightInPixels/8;
		int margin = h/10;
		int txt = h/4;
		int txt2 = h/6;
		int img = h/2;
		int margin2 = h/15;
		
		////////////// LAYOUTS		
		RelativeLayout rowView = new RelativeLayout(context);
		// Each row gets its position as its id. The children below use fixed ids 203 to 209, which
		// repeat in every row, but RelativeLayout resolves its rules only among the children of
		// one parent.
		rowView.setId(position);
		RelativeLayout middleLayout = new RelativeLayout(context);
		middleLayout.setId(203);
		
		////////////// COMPONENTS		
		TextView textView = new TextView(context);
		textView.setId(204);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, txt);
		textView.setTextColor(Color.WHITE);
		textView.setTypeface(MainActivity.tf);
					
		TextView dateView = new TextView(context);
		dateView.setId(205);
		dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, txt2);
		dateView.setTextColor(Color.WHITE);
		dateView.setTypeface(MainActivity.tf);
		
		TextView meterView = new TextView(context);
		meterView.setId(206);
		meterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, txt2);
		meterView.setTextColor(Color.WHITE);
		meterView.setTypeface(MainActivity.tf);
		
		ImageView shareView = new ImageView(context);
		shareView.setId(207);
		shareView.setImageResource(R.drawable.abc_list_focused_holo);
		
		ImageView delView = new ImageView(context);
		delView.setId(208);
		delView.setImageResource(R.drawable.abc_ic_search_api_mtrl_alpha);
		
		ImageView playView = new ImageView(context);
		playView.setId(209);
		playView.setImageResource(R.drawable.abc_item_background_holo_light);
		playView.setTag("play");
				
		////////////// PROPERTIES		
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, h);
		params.setMargins(margin, 0, 0, 0);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);	
		
		LayoutParams text = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		text.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		text.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		LayoutParams text1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		text1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		text1.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The date sits above the name and the meter sits below it, so both depend on textView's
		// id.
		text1.addRule(RelativeLayout.ABOVE, textView.getId());
		
		LayoutParams text2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		text2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		text2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		text2.addRule(RelativeLayout.BELOW, textView.getId());
		
		// Buttons chain from right to left: share at the right edge, delete left of share, and
		// play left of delete.
		LayoutParams buttonDel = new LayoutParams(img, img);
		buttonDel.setMargins(0, 0, margin2, 0);
		buttonDel.addRule(RelativeLayout.CENTER_VERTICAL);
		buttonDel.addRule(RelativeLayout.LEFT_OF, shareView.getId());
				
		LayoutParams buttonShare = new LayoutParams(img, img);
		buttonShare.setMargins(0, 0, margin2, 0);
		buttonShare.addRule(RelativeLayout.CENTER_VERTICAL);
		buttonShare.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		LayoutParams buttonPlay = new LayoutParams(img, img);
		buttonPlay.setMargins(0, 0, margin2, 0);
		buttonPlay.addRule(RelativeLayout.CENTER_VERTICAL);
		buttonPlay.addRule(RelativeLayout.LEFT_OF, delView.getId());
	
		////////////// SETTINGS	
		
		middleLayout.setLayoutParams(params);
		textView.setLayoutParams(text);
		dateView.setLayoutParams(text1);
		meterView.setLayoutParams(text2);
		delView.setLayoutParams(buttonDel);
		shareView.setLayoutParams(buttonShare);
		playView.setLayoutParams(buttonPlay);
		  
		middleLayout.addView(textView);
		middleLayout.addView(dateView);
		middleLayout.addView(meterView);
		rowView.addView(middleLayout);
		rowView.addView(delView);
		rowView.addView(shareView);
		rowView.addView(playView);		
	    
		 // Five backgrounds repeat down the list; position 7 gives index 2.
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
        
             // Files are addressed as the root path plus the directory plus the list value; play,
             // share and delete build the same path.
             String filePath = MainActivity.mRootPath + MainActivity.fileDirectory + values[position];
             
             // read the recording's length for the meter display
             MediaPlayer mPlayer = new MediaPlayer();
             try {
		            // A throwaway player is prepared synchronously just to read the length; on any
		            // failure the length shows as zero.
		            mPlayer.setDataSource(filePath);
		            mPlayer.prepare();
		            // The length is in milliseconds and becomes the meter's starting text below.
		            duration = mPlayer.getDuration();
		            
		        } catch (Exception e) {
		            duration = 0;
		        } finally {
		            mPlayer.release();
		        } 
		 
		 // Every listener acts on ACTION_UP only and returns true, consuming the whole touch.
		 playView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {					
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
	                }               
	                else if (event.getAction() == MotionEvent.ACTION_UP) {
	                	 String fileName;
		            	 
		            	 // A "play" tag means this row is idle, so the tap starts it; a "pause"
		            	 // tag means it is playing, so the tap stops it.
		            	 if(playView.getTag() == "play"){	     
		            		 MainActivity.savePlayed = true;
		            		 
		            		 if(activeView != null){
		            			 // Only a different active row is reset. Its icon and meter are
		            			 // restored and its runnables are removed so they cannot touch the
		            			 // new row.
		            			 if(pos != activePos){
				            		 	activeView.setTag("play");
										activeView.setImageResource(R.drawable.abc_item_background_holo_light);
										activeMeterView.setText(activeMeter);
									 if((MainActivity.mPlayer != null) && (MainActivity.mPlayer.isPlaying())){
										 MainActivity.mPlayer.stop();
										 MainActivity.mPlayer.reset();
									 }
									 
									 handler.removeCallbacks(endPlayback);
									 handler.removeCallbacks(countDown);
		            			 }
		            		 }
		            		 
		            		playView.setImageResource(R.drawable.abc_item_background_holo_dark);
		            		playView.setTag("pause");
		            		
		            		 activeView = playView;
		            		 activePos = pos;
		            		
		            		 // The starting text is saved before the countdown changes it, so
		            		 // every stop path can restore the full length.
		            		 activeMeterView = meterView;
		            		 activeMeter = meterView.getText().toString();
		            		 
		            		 // The countdown starts before the player is prepared; if setDataSource
		            		 // or prepare throws, endPlayback resets the row, the countdown and the player.
		            		 handler.postDelayed(countDown, meterStep);		            		
		            		 
		            		 try {			            			 	            				            			 
		 	            	 	fileName = MainActivity.mRootPath + MainActivity.fileDirectory + values[pos];
		 	            	 
		 	            	 	MainActivity.mPlayer.setDataSource(fileName);
		 	            	 	MainActivity.mPlayer.prepare();
		 	            	 	MainActivity.mPlayer.start();
		 	            	 	
		 	            	 	 // endPlayback fires when the full length has passed, about when
		 	            	 	 // the meter reaches zero.
		 	            	 	 handler.postDelayed(endPlayback, MainActivity.mPlayer.getDuration());
		            		 
		            		 } catch (Exception e) {
		            			 endPlayback.run();
		            		 }
		                    
		            	 } else {
		            		 // Removing both runnables first stops them from resetting the row or
		            		 // ticking again after this manual stop.
		            		 handler.removeCallbacks(endPlayback);
		            		 handler.removeCallbacks(countDown);
		            		 		            		 
		            		 activeView.setTag("play");
							 activeView.setImageResource(R.drawable.abc_item_background_holo_light);
							 activeView = null;
							 activePos = -1;
							 
							 activeMeterView.setText(activeMeter);	   
		            		 
		            		 if((MainActivity.mPlayer != null) && (MainActivity.mPlayer.isPlaying())){
		            			 
		            			 MainActivity.mPlayer.stop();
		     	            	 MainActivity.mPlayer.reset();
							 } 
		           	 	 }  	
	                }
	                return true;
				}
			});
		 
		 shareView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {					
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
	                }               
	                else if (event.getAction() == MotionEvent.ACTION_UP) {
	                	 // The path is built again from values[pos] at tap time, so the captured
	                	 // position picks the file.
	                	 String fileName = MainActivity.mRootPath + MainActivity.fileDirectory + values[pos];
	               	 	shareSound(fileName);
	                }
	                return true;
				}
			}); 
		 
		 delView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {					
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
	                }               
	                else if (event.getAction() == MotionEvent.ACTION_UP) {
	                	String currentPath = MainActivity.mRootPath + MainActivity.fileDirectory + values[pos];
	                	File fdelete = new File(currentPath);
	            	  
	        		    // Nothing else happens if delete() returns false; on success the player
	        		    // and both runnables are stopped before openFileView is called on the
	        		    // activity.
	        		    if (fdelete.delete()) {

	        		    	if((MainActivity.mPlayer != null) && (MainActivity.mPlayer.isPlaying())){
								MainActivity.mPlayer.stop();
				            	MainActivity.mPlayer.reset(); 
								 }
	        		    	
	        		    	handler.removeCallbacks(endPlayback);
		            		handler.removeCallbacks(countDown);
	           		 		
	        		    	((MainActivity) context).openFileView();
	        		 	}
	                }
	                
	                return true;
				}
			}); 	   	  
		
		 String value = values[position];
         // Only the text before the first dot is used, so "a.b.wav" yields "a".
         String[] nameAndExtension = value.split("\\."); 
         String name = nameAndExtension[0];
		 
         // file names are type_year_month_day_hour_minute
         String[] nameParts = name.split("_");
         
        	 // Names with fewer than six parts are shown as is.
        	 if(nameParts.length < 6){
        		 textView.setText(name);
        	 }
        	 else {        	 
	        	 // Names with more than six underscore parts ignore the extra ones. The first part
	        	 // is shown as the title, and the rest form the date line.
	        	 String convertType = nameParts[0];
	        	 
	        	 String convertYear = nameParts[1];
	        	 String convertMonth = nameParts[2];
	        	 String convertDay = nameParts[3];
	        	 
	        	 String convertHour = nameParts[4];
	        	 String convertMinute = nameParts[5];
	        	 	        	 
	        	 // Hour and minute are padded to two digits, so "9" and "5" give "09:05"; day,
	        	 // month and year are used as stored.
	        	 if(convertHour.length() == 1)
	        		 convertHour = "0" + convertHour;
	        	 if(convertMinute.length() == 1)
	        		 convertMinute = "0" + convertMinute; 
	        	 	        	 
	        	 String convertTime = convertHour + ":" + convertMinute + " " + convertDay  + "/" + convertMonth + "/" + convertYear;
	        	 textView.setText(convertType);
	        	 dateView.setText(convertTime);
        	 }
        	 // Uses the duration read above for this row's file, or zero if reading it failed.
        	 meterView.setText(CalculateText(duration));
		
		// A row built again while it plays keeps the pause icon and the running countdown.
		if(activeView != null && position == activePos){
			playView.setTag("pause");
			playView.setImageResource(R.drawable.abc_item_background_holo_dark);
			activeView = playView;
			// The running meter text moves to the new TextView, and countDown follows it because
			// each tick reads activeMeterView.
			meterView.setText(activeMeterView.getText());
			activeMeterView = meterView;
		}
		
		return rowView;
	}
}
