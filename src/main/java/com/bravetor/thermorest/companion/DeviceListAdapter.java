/*
 * Holds the Bluetooth devices a scan reports, in the order first seen and skipping any already
 * held, and serves them to a list view as two-line rows of name and address. Both addDevice and
 * clear call notifyDataSetChanged after changing the list so the view redraws, and getView reuses
 * a recycled row when one is passed in.
 */
package com.bravetor.thermorest.companion;

import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The devices found by a scan, each once, shown with name and address.
 */
public class DeviceListAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

	public DeviceListAdapter(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	// A scan reports the same device again and again
	public void addDevice(BluetoothDevice device) {
		// contains relies on BluetoothDevice.equals, which matches by address, so a second
		// instance with the same address is dropped without a redraw.
		if (!devices.contains(device)) {
			devices.add(device);
			notifyDataSetChanged();
		}
	}

	public void clear() {
		devices.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they are not stable once the list is cleared and refilled.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			// simple_list_item_2 supplies the text1 and text2 views filled below; attachToRoot is
			// false because the ListView attaches the row itself.
			row = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		BluetoothDevice device = devices.get(position);
		((TextView) row.findViewById(android.R.id.text1)).setText(device.getName());
		((TextView) row.findViewById(android.R.id.text2)).setText(device.getAddress());
		return row;
	}
}
