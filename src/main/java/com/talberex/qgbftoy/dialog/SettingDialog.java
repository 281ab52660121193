/*
 * Shows the settings screen and wires up each control: close, the four orientation arrows, and
 * buttons for transmitter settings, serial selection and log display. SettingDialogClickListener
 * handles the buttons, each with its own action code from 0 to 3. The dialog also shows the app's
 * version name and restores the RC mode choice saved by RcModeCheckListener. activity and
 * presenter are kept for the listeners, which read them on click.
 */
package com.talberex.qgbftoy.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talberex.qgbftoy.R;
import com.talberex.app.activity.ActivityRef;
import com.talberex.flightdisplay.util.SettingsSPUtils;

public final class SettingDialog extends Dialog {
	
	/**
	 * activity is the Activity whose orientation the arrows change and which starts the
	 * transmitter settings screen; presenter gives the main activity for the other buttons.
	 */
	public final Activity activity;
	public final ActivityRef presenter;
	
	
	public SettingDialog(Activity mainActivity, ActivityRef mainPresenter) {
		super(mainActivity);
		
		this.activity = mainActivity;
		this.presenter = mainPresenter;
	}
	
	
	@Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_setting);
     
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        
        findViewById(R.id.btnClose).setOnClickListener(new SettingDialogClickListener(this, 0));
        // All four arrows share one listener, which tells them apart by view id.
        findViewById(R.id.ivUp).setOnClickListener(orientationListener);
        findViewById(R.id.ivDown).setOnClickListener(orientationListener);
        findViewById(R.id.ivRight).setOnClickListener(orientationListener);
        findViewById(R.id.ivLeft).setOnClickListener(orientationListener);
        
        findViewById(R.id.btnTRSetting).setOnClickListener(new SettingDialogClickListener(this, 1));
        
        //串口选择对话框
        findViewById(R.id.btnSerialSelect).setOnClickListener(new   SettingDialogClickListener(this, 2));
        
        //控制展示日志信息
        findViewById(R.id.btnPAnalysis).setOnClickListener(new      SettingDialogClickListener(this, 3));
        
        
        // display version name
        TextView versionView = findViewById(R.id.tvVersion);
        try {
            // Shows the version name in parentheses; if the package lookup fails, the error is
            // printed and the label keeps its layout text.
            versionView.setText("(" + getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName + ")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        TextView aboutView = (TextView) findViewById(R.id.tvAbout);
        // LinkMovementMethod makes links in the about text respond to taps.
        aboutView.setMovementMethod(LinkMovementMethod.getInstance());
        
        
        Long rcMode = (Long) SettingsSPUtils.getObject("rcMode12", Long.class);
        RadioGroup rcRG = (RadioGroup) findViewById(R.id.rcRG);
        // No saved mode (null) and mode 0 both check rcRBWithData, which matches the listener
        // because it writes 0 for any button other than rcRB.
        if (rcMode == null || rcMode == 0) {
            rcRG.check(R.id.rcRBWithData);
        } else {
            rcRG.check(R.id.rcRB);
        }
        // The listener is attached after check(), so the initial selection doesn't trigger a save
        // or a change to telemetry visibility.
        rcRG.setOnCheckedChangeListener(new RcModeCheckListener(this));
    }//onCreate()
	
	
	/** 手机方向 监听者 */
    public final OrientationClickListener orientationListener = new OrientationClickListener(this);
	
}//SettingDialog()
