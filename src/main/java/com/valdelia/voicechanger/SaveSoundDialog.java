/*
 * Wraps a Dialog with no title, a transparent window background and content inflated from a layout
 * resource. show makes the dialog non-cancelable, so back presses and outside taps do not close
 * it; only dismiss does. isShowing reports the dialog's state.
 */
package com.valdelia.voicechanger;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;

import com.facebook.ads.R;

public class SaveSoundDialog {

	ViewGroup view;
	Dialog dialog;
	Context context;
	
	MainActivity activity;
	
	public SaveSoundDialog(Activity activity){
		
		// The cast requires the caller to be a MainActivity, otherwise a ClassCastException is
		// thrown.
		this.activity = (MainActivity) activity;
		
		context = activity.getApplicationContext();
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);		
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		LayoutInflater inflater = activity.getLayoutInflater();
		
		view = (ViewGroup) inflater.inflate(R.layout.abc_action_menu_layout, null);
		dialog.setContentView(view);
	}
	
	public void show(){
		dialog.setCancelable(false);
		dialog.show();
	}
	
	public void dismiss(){		
		dialog.dismiss();		
	}
	
	public boolean isShowing(){
		return dialog.isShowing();
	}
}
