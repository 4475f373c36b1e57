/*
 * Scans for Bluetooth LE devices while in the foreground, lists each one found, and connects to
 * the one the user taps. Once connected it discovers services, opens ConnectedDeviceActivity and
 * subscribes to notifications on one characteristic of a fixed service; each notified value is
 * decoded as text and handed to ConnectedDeviceActivity on the UI thread. Any connection state
 * other than connected closes the client and restarts scanning. Scanning starts in onResume and
 * stops in onPause and on a tap.
 */
package com.bravetor.thermorest.companion;

import android.Manifest;
import android.app.Activity;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ListView;

import java.util.UUID;
import java.util.logging.Logger;

public class MainActivity extends ListActivity implements LeScanCallback {

	private static final Logger LOGGER = Logger.getLogger(MainActivity.class.getName());

	private static final int APP_REQUEST_CODE = 0;

	/**
	 * Custom service and characteristic that carry the device's messages; a device without this
	 * service is disconnected after discovery.
	 */
	private static final UUID SERVICE_UUID = UUID.fromString("cda6b040-d30f-4d9a-886a-5b87f245ad7c");
	private static final UUID CURRENT_CHAR_UUID = UUID.fromString("ea03d902-4966-49f5-9b52-4bc474ddc077");
	/**
	 * Standard Client Characteristic Configuration descriptor; writing to it tells the peripheral
	 * to start sending notifications.
	 */
	private static final UUID CCC_DESC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private static final int REQUEST_ENABLE_BT = 1;

	private BluetoothAdapter bluetoothAdapter;
	private DeviceListAdapter deviceListAdapter;
	// The client of the last tapped device, closed when another device is tapped.
	private BluetoothGatt bluetoothGatt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.device_list);

		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Request permissions
		checkLocationPermission();

		// Check that BT is enabled
		if (!bluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// Scanning below still starts while the prompt is shown; declining it ends the
			// activity in onActivityResult.
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}

		// A fresh adapter on each resume, since onPause clears the old one; it must exist before
		// scanning starts because onLeScan adds to it directly.
		deviceListAdapter = new DeviceListAdapter(getLayoutInflater());
		setListAdapter(deviceListAdapter);
		bluetoothAdapter.startLeScan(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stop discovering BLE devices
		bluetoothAdapter.stopLeScan(this);
		deviceListAdapter.clear();
	}

	@Override
	public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
		deviceListAdapter.addDevice(device);
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// Scanning stops before connecting; it restarts on resume or when this connection leaves
		// the connected state.
		bluetoothAdapter.stopLeScan(this);
		BluetoothDevice device = (BluetoothDevice) deviceListAdapter.getItem(position);
		if (bluetoothGatt != null) {
			// Only one client is kept open, so the previous one is released before being replaced.
			bluetoothGatt.close();
		}
		// With autoConnect false this is a direct connection attempt; results arrive on
		// gattCallback on a binder thread, not the UI thread.
		bluetoothGatt = device.connectGatt(this, false, gattCallback);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Declining to enable Bluetooth ends the activity; returning skips the default handling.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
			finish();
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void checkLocationPermission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			String[] permissions = new String[1];
			permissions[0] = Manifest.permission.ACCESS_FINE_LOCATION;
			ActivityCompat.requestPermissions(this, permissions, APP_REQUEST_CODE);
		}
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		// Set by onServicesDiscovered and read by enableCharacteristicNotification, which
		// therefore runs only after a successful lookup.
		private BluetoothGattService service;

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			LOGGER.info("Connection state " + newState);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// Connected, discover services
				gatt.discoverServices();
				
		        // Opens as soon as the link is up, before discovery completes, so its text stays
		        // unchanged until the first notification arrives.
		        Intent startConnectedDeviceActivity = new Intent(MainActivity.this, ConnectedDeviceActivity.class);
		        startActivity(startConnectedDeviceActivity);
			} else {
				// Not connected, release the client and scan again
				gatt.close();
				bluetoothAdapter.startLeScan(MainActivity.this);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				service = gatt.getService(SERVICE_UUID);
				if (service == null) {
					LOGGER.severe("Bluetooth Companion GATT service not found");
					// Disconnecting leads back to onConnectionStateChange, which closes the client
					// and rescans.
					gatt.disconnect();
					return;
				}

				enableCharacteristicNotification(gatt, CURRENT_CHAR_UUID);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if (characteristic.getUuid().equals(CURRENT_CHAR_UUID)) {
				try {
					// Bytes are decoded with the platform default charset, so bytes 0x32 0x31 give
					// the text "21".
					final String value = new String(characteristic.getValue());
					LOGGER.info("Current message: " + value);
					// Callbacks run off the UI thread, so the view update is posted to it.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ConnectedDeviceActivity.updateMessage(value);
						}
					});
				} catch (NumberFormatException e) {
					LOGGER.warning("Invalid float value");
				}
			}
		}

		private void enableCharacteristicNotification(BluetoothGatt gatt, UUID characteristicUuid) {
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_DESC_UUID);
			// Enabling locally only routes notifications to this callback; the descriptor write
			// asks the peripheral to send them.
			gatt.setCharacteristicNotification(characteristic, true);
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(descriptor);
		}
	};
}
