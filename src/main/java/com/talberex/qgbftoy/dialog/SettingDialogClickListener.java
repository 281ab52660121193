/*
 * Runs one of four settings-dialog actions, chosen by the code given at construction, and
 * dismisses the dialog in every case.
 */
package com.talberex.qgbftoy.dialog;

import android.content.Intent;
import android.view.View;

import com.talberex.app.activity.MainActivity;
import com.talberex.app.activity.TRSettingActivity;

public final class SettingDialogClickListener implements View.OnClickListener {
	public final int action;
	public final SettingDialog dialog;
	
	
	public SettingDialogClickListener(SettingDialog dialog, int action) {
		this.action = action;
		this.dialog = dialog;
	}
	
	
	@Override
	public void onClick(View view) {
	    
	    switch (action){
            case 0:
                dialog.dismiss();//关闭按钮
                break;
            case 1:{
                // Dismisses first, then starts TRSettingActivity from the dialog's activity.
                dialog.dismiss();
                //启动发射机设置
                dialog.activity.startActivity(new Intent(dialog.activity, TRSettingActivity.class));
                
                break;
            }
	        case 2:
                //串口选择
                dialog.presenter.activity.showSettingsDialog();
                dialog.dismiss();
                break;
            
            // Code 3, and any other value, shows the log container and the log view on the main
            // activity.
            default:{
                MainActivity mainActivity = dialog.presenter.activity;
                mainActivity.logPAContainer.setVisibility(View.VISIBLE);
                mainActivity.logPA.setVisibility(View.VISIBLE);
    
                dialog.dismiss();
                
                break;
            }
        }
	}
}
