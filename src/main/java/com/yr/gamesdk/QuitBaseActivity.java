/*
 * Lets activities answer the back key with an exit-confirmation dialog rather than closing the
 * screen. Confirming finishes the activity and ends the whole process; cancelling only dismisses
 * the dialog. The dialog builder is static, so activities outside this class can call it.
 */
package com.yr.gamesdk;

import android.app.Activity;
import android.app.Dialog;
import android.os.Process;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.yr.gamesdk.utils.DialogUtil;

/**
 * activity的基类，对KEY_BACK按键进行处理
 */
public class QuitBaseActivity extends Activity {
	
	/**
	 * The back key opens the exit dialog and is consumed; every other key goes on to
	 * super.onKeyDown.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
	 if(keyCode == KeyEvent.KEYCODE_BACK)
	 {
		 createQuitDialog(QuitBaseActivity.this);
		 return true;
	 }
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Reuses the settings dialog layout for the exit prompt; the view with the cancel id gets the
	 * confirm text and the exit action, and the view with the confirm id cancels.
	 */
	public static void createQuitDialog(final Activity activity){
		View v = LayoutInflater.from(activity).inflate(R.layout.yr_sdk_dialog_setting, null);
		final Dialog dialog = DialogUtil.createCancelableDialog(activity, v);
		TextView dialog_title = (TextView)v.findViewById(R.id.tv_dialog_title);
		dialog_title.setText(R.string.yr_sdk_exitgame);	
		TextView message = (TextView)v.findViewById(R.id.setting_TvTitle);
		message.setText(R.string.yr_sdk_exitgametip);
		final TextView positiveButton = (TextView)v.findViewById(R.id.setting_BtnCancel);
		final TextView negativeButton = (TextView)v.findViewById(R.id.setting_BtnConfirm);
		positiveButton.setText(R.string.yr_sdk_sure);
		negativeButton.setText(R.string.yr_sdk_cancel);
		
		positiveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	try{	    
            		activity.finish();
            		// Ending the process after finish keeps the app from resuming other
            		// activities; any exception is only printed.
            		Process.killProcess(Process.myPid());
            		System.exit(0);        		
            		}catch(Exception e){
            			e.printStackTrace();
            		}
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if(dialog != null && dialog.isShowing()){
            		dialog.dismiss();
            	}
            }
        });		
	}
	
	
}
