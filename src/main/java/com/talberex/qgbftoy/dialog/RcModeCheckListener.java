/*
 * Stores the chosen RC mode as a Long, 1 for the rcRB button and 0 for any other button, and shows
 * the telemetry layout only in mode 0.
 */
package com.talberex.qgbftoy.dialog;

import android.widget.RadioGroup;

import com.talberex.qgbftoy.R;
import com.talberex.flightdisplay.util.SettingsSPUtils;

public final class RcModeCheckListener implements RadioGroup.OnCheckedChangeListener {
	public final SettingDialog dialog;
	
	
	public RcModeCheckListener(SettingDialog dialog) {
		this.dialog = dialog;
	}
	
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		boolean telemetryVisible = false;
		
		long rcMode = (checkedId == R.id.rcRB ? 1L : 0L);
		// It is saved as a Long so that SettingDialog can read it back with Long.class.
		SettingsSPUtils.saveObject(rcMode, "rcMode12");
		
		if (rcMode == 0L) {
			telemetryVisible = true;
		}
		dialog.presenter.activity.setTelemetricLayoutVisible(telemetryVisible);
	}
}
