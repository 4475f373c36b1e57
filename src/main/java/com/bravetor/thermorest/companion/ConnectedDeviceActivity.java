/*
 * Shows the latest text received from a connected device, reachable by other classes through a
 * static reference to the live instance.
 */
package com.bravetor.thermorest.companion;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ConnectedDeviceActivity extends Activity {

	public static ConnectedDeviceActivity self;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connected_device);
		self = this;
	}

	/**
	 * Must run on the UI thread; does nothing before onCreate has run or after onDestroy.
	 */
	public static void updateMessage(String value) {
		if (self != null) {
			TextView message = self.findViewById(R.id.device_temp);
			if (message != null) {
				message.setText(value);
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		self = null;
	}
}
