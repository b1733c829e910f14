/*
 * Wraps a BluetoothAdapter so that Bluetooth LE scan results and GATT events are handed to native
 * code. Each event handler passes the stored mNativePtr first, followed by the event's own
 * arguments. Until setNativePtr is called, handlers pass 0. Scan results and five GATT events
 * reach native code: characteristic changed, characteristic read, connection state change,
 * descriptor write and services discovered. Characteristic writes, descriptor reads, RSSI reads
 * and reliable-write completion are ignored.
 */
package com.jalsator.runtime;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.UUID;

public class OMBluetoothHelper {
	private final BluetoothAdapter mAdapter;
	private long mNativePtr = 0;

	public OMBluetoothHelper(BluetoothAdapter adapter) {
		mAdapter = adapter;
	}

	/**
	 * Reads the context stored by OMApplication.init, which is null before init has run, so init
	 * must have been called first or this throws.
	 */
	public static BluetoothManager getBluetoothManager() {
		Context context = OMApplication.getApplicationContext();
		return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
	}

	/**
	 * Every connection made here reports through the single mGattCallback, so events from all
	 * connections share one native pointer.
	 */
	public BluetoothGatt connectGatt(Context context, BluetoothDevice device, boolean autoConnect) {
		return device.connectGatt(context, autoConnect, this.mGattCallback);
	}

	public void setNativePtr(long nativePtr) {
		mNativePtr = nativePtr;
	}

	/**
	 * A null list scans for every LE device. Otherwise the list is copied into an array, and only
	 * devices advertising those service UUIDs are reported.
	 */
	public void startLeScan(ArrayList<UUID> uuids) {
		if (uuids == null) {
			mAdapter.startLeScan(this.mLeScanCallback);
		} else {
			UUID[] uuids_array = uuids.toArray(new UUID[uuids.size()]);
			mAdapter.startLeScan(uuids_array, this.mLeScanCallback);
		}
	}

	/**
	 * Stopping works because the same final callback instance that startLeScan registered is
	 * passed back to the adapter.
	 */
	public void stopLeScan() {
		mAdapter.stopLeScan(this.mLeScanCallback);
	}

	/**
	 * mNativePtr is read when each result arrives, not when the scan starts, so a later
	 * setNativePtr also applies to a scan already running.
	 */
	private final LeScanCallback mLeScanCallback = new LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			nativeOnLeScanCallback(mNativePtr, device, rssi, scanRecord);
		}
	};

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		/*
		 * Implementation of the BluetoothGattCallback methods. Some of these methods are
		 * passed to the native side, the rest are implemented as no-ops here.
		*/

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			nativeOnGattCharacteristicChanged(mNativePtr, gatt, characteristic);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			nativeOnGattCharacteristicRead(mNativePtr, gatt, characteristic, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			nativeOnGattConnectionStateChange(mNativePtr, gatt, status, newState);
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			nativeOnGattDescriptorWrite(mNativePtr, gatt, descriptor, status);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			nativeOnGattServicesDiscovered(mNativePtr, gatt, status);
		}
	};

	private native void nativeOnGattCharacteristicChanged(long nativePtr, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
	private native void nativeOnGattCharacteristicRead(long nativePtr, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
	private native void nativeOnGattConnectionStateChange(long nativePtr, BluetoothGatt gatt, int status, int newState);
	private native void nativeOnGattDescriptorWrite(long nativePtr, BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
	private native void nativeOnGattServicesDiscovered(long nativePtr, BluetoothGatt gatt, int status);
	private native void nativeOnLeScanCallback(long nativePtr, BluetoothDevice device, int rssi, byte[] scanRecord);
}
