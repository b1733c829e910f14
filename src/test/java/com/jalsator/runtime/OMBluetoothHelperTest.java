/*
 * Checks that OMBluetoothHelper passes LE scan results and GATT callbacks on to native code, each
 * call tagged with the native pointer set on the helper. NativeRuntime.calls(name) lists the
 * argument arrays of the native calls recorded under that name, so get(0)[0] is the pointer,
 * widened to long. The Robolectric shadows expose the scan callback registered on the adapter and
 * the callback given to the GATT, so the tests can invoke them directly as the Bluetooth stack
 * would.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class OMBluetoothHelperTest {
    private BluetoothAdapter mAdapter;
    private OMBluetoothHelper mHelper;

    @Before
    public void setUp() {
        AndroidHost.install();
        AndroidHost.launch();
        mAdapter = OMBluetoothHelper.getBluetoothManager().getAdapter();
        mHelper = new OMBluetoothHelper(mAdapter);
        // 101 appears as the first argument, as the long 101L, of every native call checked below.
        mHelper.setNativePtr(101);
    }

    @Test
    public void leScanResultsReachNativeCodeUntilStopped() {
        final BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        // Two starts, the first with no service filter, still leave exactly one scan callback
        // registered, which getSingleLeScanCallback expects.
        mHelper.startLeScan(null);
        mHelper.startLeScan(new ArrayList<UUID>(Arrays.asList(UUID.randomUUID())));
        final BluetoothAdapter.LeScanCallback callback = shadowOf(mAdapter).getSingleLeScanCallback();

        callback.onLeScan(device, -40, new byte[] { 2 });
        // The device, the RSSI of -40 and the scan record arrive unchanged; assertArrayEquals
        // compares the nested byte array by content.
        assertArrayEquals(new Object[] { 101L, device, -40, new byte[] { 2 } }, NativeRuntime.calls("nativeOnLeScanCallback").get(0));
        mHelper.stopLeScan();
        // Stopping unregisters the scan callback from the adapter.
        assertTrue(shadowOf(mAdapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void forwardedGattCallbacksReachNativeCode() {
        final BluetoothGatt gatt = mHelper.connectGatt(RuntimeEnvironment.getApplication(),
                ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"), false);
        // The callback held by the shadow GATT is the one the helper supplied in connectGatt.
        final BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        final BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(UUID.randomUUID(), 0);
        // Clearing drops any calls recorded while connecting, so the journal below holds only the
        // calls caused by the six callbacks.
        NativeRuntime.clear();

        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        callback.onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        callback.onCharacteristicChanged(gatt, characteristic);
        callback.onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_FAILURE);
        callback.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);

        // GATT_SUCCESS is 0, so successful statuses are expected as 0.
        assertArrayEquals(new Object[] { 101L, gatt, 0, BluetoothProfile.STATE_CONNECTED },
                NativeRuntime.calls("nativeOnGattConnectionStateChange").get(0));
        assertArrayEquals(new Object[] { 101L, gatt, 0 }, NativeRuntime.calls("nativeOnGattServicesDiscovered").get(0));
        assertArrayEquals(new Object[] { 101L, gatt, characteristic, 0 }, NativeRuntime.calls("nativeOnGattCharacteristicRead").get(0));
        assertArrayEquals(new Object[] { 101L, gatt, characteristic }, NativeRuntime.calls("nativeOnGattCharacteristicChanged").get(0));
        // A failure status is passed on unchanged, not filtered out.
        assertArrayEquals(new Object[] { 101L, gatt, descriptor, BluetoothGatt.GATT_FAILURE },
                NativeRuntime.calls("nativeOnGattDescriptorWrite").get(0));
        // Six callbacks were fired but only five native calls were recorded: onCharacteristicWrite
        // has no native counterpart among these.
        assertEquals(5, NativeRuntime.journal().size());
    }
}
