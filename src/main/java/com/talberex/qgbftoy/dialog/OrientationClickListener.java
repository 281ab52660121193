/*
 * Sets the activity's requested screen orientation from whichever of the four arrow views was
 * tapped, and saves that value under the key screenOrientation12. Up and down give portrait and
 * reverse portrait; right and left give landscape and reverse landscape.
 */
package com.talberex.qgbftoy.dialog;

import android.content.pm.ActivityInfo;
import android.view.View;

import com.talberex.qgbftoy.R;
import com.talberex.flightdisplay.util.SettingsSPUtils;

public final class OrientationClickListener implements View.OnClickListener {
	public final SettingDialog dialog;
	
	
	public OrientationClickListener(SettingDialog dialog) {
		this.dialog = dialog;
	}
	
	
	@Override
	public void onClick(View view) {
		final int id = view.getId();
		// With any other view id, this value, the current configuration orientation, is requested
		// and saved unchanged.
		int oriState = dialog.activity.getResources().getConfiguration().orientation;
		
		if (id == R.id.ivUp) {
			oriState = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;//竖屏
		} else if (id == R.id.ivDown) {
			oriState = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		} else if (id == R.id.ivRight) {
			oriState = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;//横屏
		} else if (id == R.id.ivLeft) {
			oriState = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		}
		
		dialog.activity.setRequestedOrientation(oriState);
        SettingsSPUtils.saveObject(oriState, "screenOrientation12");
	}
}
