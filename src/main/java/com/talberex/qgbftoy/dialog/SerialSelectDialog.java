/*
 * Lets the user pick an attached USB device and a baud rate, then confirm with OK. onCreate fills
 * the baud field from the saved serial config and offers the entries of baudRates as dropdown
 * suggestions. It also adds one radio button for each device that UsbManager reports. The OK
 * listener is handed this dialog and the config object that was loaded here.
 */
package com.talberex.qgbftoy.dialog;

import android.app.Dialog;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Collection;
import java.util.HashMap;

import app.ui.ActionClickListener;

import com.talberex.qgbftoy.R;
import com.talberex.app.activity.ActivityRef;
import com.talberex.app.activity.MainActivity;
import com.talberex.qgbftoy.bean.CfgSerail;
import com.talberex.flightdisplay.util.SettingsSPUtils;

/**
 * 串口与波特率选择
 */
public final class SerialSelectDialog extends Dialog {
	public final MainActivity mainActivity;
	public final ActivityRef presenter;
	
	public RadioGroup serialGroup;
	public AutoCompleteTextView baudEdit;
	/**
	 * This backs the dropdown adapter as the list of suggested rates, and it is built with this
	 * dialog before onCreate runs.
	 */
	public final BaudRateList baudRates = new BaudRateList(this);
	
	
	public SerialSelectDialog(MainActivity mainActivity, ActivityRef presenter) {
		super(mainActivity);
		
		this.mainActivity = mainActivity;
		this.presenter = presenter;
	}
	
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_device_select);
		
		serialGroup = findViewById(R.id.rgSerial);
		
		baudEdit = findViewById(R.id.acSelectBaund);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, baudRates);
        baudEdit.setAdapter(adapter);
        baudEdit.setThreshold(0);
        // The click and focus listeners both receive this dialog and action code 1.
        baudEdit.setOnClickListener(new BaudClickListener(this, 1));
        baudEdit.setOnFocusChangeListener(new BaudFocusListener(this, 1));
        
        // With nothing saved, getObject gives a config with default fields, so getBand gives
        // 420000.
        CfgSerail cfgSerial = (CfgSerail) SettingsSPUtils.getObject("SerialCFG12", CfgSerail.class);
        baudEdit.setText(String.valueOf(cfgSerial.getBand()));
        
        
        //列出已连接的 USB 设备
        if (serialGroup != null) {
            // Starts the group empty, so it holds only the buttons added below.
            serialGroup.removeAllViews();
            
            UsbManager mManager = (UsbManager) mainActivity.getSystemService(Context.USB_SERVICE);
            HashMap<String,UsbDevice> deviceList = mManager.getDeviceList();
            Collection<UsbDevice> values = deviceList.values();
            for (UsbDevice usbDevice : values){
                // Inflated with no parent, so layout params declared in item_choice are not
                // applied, and addView uses the group's default params.
                RadioButton radioButton = (RadioButton) LayoutInflater.from(this.getContext()).inflate(R.layout.item_choice, null, false);
                radioButton.setText(usbDevice.getProductName());
                // The UsbDevice itself is the tag, which links each button to its device.
                radioButton.setTag(usbDevice);
                serialGroup.addView(radioButton);
            }
            serialGroup.invalidate();
        }
        
        // The listener gets the same cfgSerial instance whose band filled the field, along with
        // action code 2.
        findViewById(R.id.btnOK).setOnClickListener(new ActionClickListener(2,this,cfgSerial));
        
        
        // Touches outside don't close the dialog, but the back key still can because cancelable
        // stays at its default.
        this.setCanceledOnTouchOutside(false);
    }//onCreate()
}
