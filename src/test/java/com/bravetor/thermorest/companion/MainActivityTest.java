/*
 * Robolectric tests that drive MainActivity through shadowed Bluetooth objects: a radio whose LE
 * scan callbacks can be inspected, a device with a fixed address, and the GATT links that tapping
 * the device opens. The helpers simulate a scan result (found), a tap on the first row (tap), a
 * device that offers a service with the current characteristic (offer), and an incoming
 * notification (send). The activity field is set at most once per test, either directly from
 * controller.setup() or lazily by the first tap, and later taps reuse it. Coverage spans
 * permission and enable prompts at start, the scan list, connecting, subscribing, and showing
 * values in ConnectedDeviceActivity.
 */
package com.bravetor.thermorest.companion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static final UUID SERVICE_UUID = UUID.fromString("cda6b040-d30f-4d9a-886a-5b87f245ad7c");
	private static final UUID CURRENT_CHAR_UUID = UUID.fromString("ea03d902-4966-49f5-9b52-4bc474ddc077");
	private static final String ADDRESS = "00:11:22:33:44:55";

	private final ShadowBluetoothAdapter radio = shadowOf(BluetoothAdapter.getDefaultAdapter());
	private final BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
	private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
	private MainActivity activity;

	@Test
	public void startAsksForLocationAndBluetoothAndClosesWhenRefused() {
		// The radio is off before setup, so the activity must ask for it to be enabled.
		radio.setEnabled(false);
		ShadowActivity screen = shadowOf(activity = controller.setup().get());

		assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
				screen.getLastRequestedPermission().requestedPermissions);
		Intent enable = screen.getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		// Refusing the enable request is expected to end the activity.
		screen.receiveResult(enable, Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void scanListsEachDeviceOnceAndPauseEmptiesIt() {
		shadowOf(device).setName("ThermoRest");
		activity = controller.setup().get();
		found(device);
		// A fresh instance with the first device's address counts as the same device, so three
		// reports give two rows.
		found(ShadowBluetoothDevice.newInstance(ADDRESS));
		found(ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB"));

		ListView list = activity.getListView();
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("ThermoRest", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertEquals(ADDRESS, ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

		controller.pause();
		// Pausing must both stop the scan and empty the list.
		assertTrue(radio.getLeScanCallbacks().isEmpty());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void tapStopsTheScanAndConnectOpensTheDeviceScreenAndTappingAgainClosesTheOldLink() {
		ShadowBluetoothGatt gatt = tap();
		assertTrue(radio.getLeScanCallbacks().isEmpty());
		gatt.notifyConnection(ADDRESS);
		assertEquals(ConnectedDeviceActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// After pause the list is empty and the scan is stopped, so resume restarts scanning for
		// tap() to report the device again at row 0.
		controller.pause().resume();
		ShadowBluetoothGatt again = tap();
		assertTrue(gatt.isClosed());
		assertFalse(again.isClosed());
	}

	@Test
	public void subscribesToTheCurrentCharacteristicOnlyOnTheCompanionService() {
		ShadowBluetoothGatt gatt = tap();
		// A service with a random UUID simulates a device that lacks the companion service; the
		// link should be closed and scanning resumed with the activity itself as the callback.
		offer(gatt, UUID.randomUUID());
		gatt.notifyConnection(ADDRESS);
		assertFalse(gatt.isConnected());
		assertTrue(gatt.isClosed());
		assertTrue(radio.getLeScanCallbacks().contains(activity));

		gatt = tap();
		offer(gatt, SERVICE_UUID);
		gatt.notifyConnection(ADDRESS);
		// The last write is expected to be the notification-enable value for the CCC descriptor
		// that offer() attached.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, gatt.getLatestWrittenBytes());
	}

	@Test
	public void eachValueOfTheCurrentCharacteristicShows() {
		ShadowBluetoothGatt gatt = tap();
		BluetoothGattCharacteristic current = offer(gatt, SERVICE_UUID);
		gatt.notifyConnection(ADDRESS);
		Intent open = shadowOf(activity).getNextStartedActivity();
		TextView temp = Robolectric.buildActivity(ConnectedDeviceActivity.class, open).setup().get()
				.findViewById(R.id.device_temp);

		send(gatt, current, "21.5");
		assertEquals("21.5", temp.getText().toString());
		// A characteristic with another UUID must leave the displayed value unchanged.
		send(gatt, new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0), "99");
		assertEquals("21.5", temp.getText().toString());
	}

	private void found(BluetoothDevice found) {
		radio.getSingleLeScanCallback().onLeScan(found, -60, new byte[0]);
	}

	/** Taps the device's row; returns the link that the tap opens. */
	private ShadowBluetoothGatt tap() {
		if (activity == null) {
			activity = controller.setup().get();
		}
		found(device);
		// Position 0 is the device only because it is the first row after setup or after a pause
		// and resume.
		activity.getListView().performItemClick(null, 0, 0);
		List<BluetoothGatt> links = shadowOf(device).getBluetoothGatts();
		// Each tap adds a link to the device's list, so the newest one belongs to this tap.
		return shadowOf(links.get(links.size() - 1));
	}

	/** The device offers a service with the current characteristic and its CCC descriptor. */
	private BluetoothGattCharacteristic offer(ShadowBluetoothGatt gatt, UUID serviceUuid) {
		BluetoothGattService service = new BluetoothGattService(serviceUuid, 0);
		BluetoothGattCharacteristic current = new BluetoothGattCharacteristic(CURRENT_CHAR_UUID, 0, 0);
		current.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
		service.addCharacteristic(current);
		gatt.addDiscoverableService(service);
		gatt.allowCharacteristicNotification(current);
		return current;
	}

	/** Delivers a notification as Android does: the value is set, then the callback runs. */
	private void send(ShadowBluetoothGatt gatt, BluetoothGattCharacteristic characteristic, String value) {
		// The value is also set on the characteristic so code that reads getValue() sees the same
		// bytes as the callback argument.
		characteristic.setValue(value.getBytes());
		// The gatt argument is null, so this holds only while the callback ignores it.
		gatt.getGattCallback().onCharacteristicChanged(null, characteristic, value.getBytes());
	}
}
