/*
 * Plays a Bluetooth LE board through Robolectric's shadows: the constructor names a remote device
 * and registers itself as its gatt interceptor, and advertise and pair add it to the scanner and
 * the bonded set. On connection it offers one service with a notify and a write characteristic,
 * and wraps the app's callback in Link, which reposts every callback to the main looper. Each
 * written 32-bit little-endian message splits into a 7-bit type and a 25-bit value; type 127
 * answers with settings[value] while notifications are on, and other types are stored for last.
 */
package com.example.stubs;

import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the TABLO-B clock board, a Bluetooth LE device that can't be had here. It plays the
 * board over Robolectric's Bluetooth shadows: a device with a name and an address that can advertise
 * and be paired. On connectGatt it accepts the connection and offers the board's service; it answers
 * a settings request (command 127 with the setting's number) with that setting on the notify
 * characteristic, and keeps the last value of every other command the app writes. Its callbacks reach
 * the app on the main thread after the app's call that caused them has returned.
 */
public class TabloBoard implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    static final UUID SERVICE = UUID.fromString("4fafc201-1fb5-459e-8fcc-c5c9c331914b");
    static final UUID WRITE = UUID.fromString("e1da26a6-baf5-11ec-8422-0242ac120002");
    static final UUID NOTIFY = UUID.fromString("beb5483e-36e1-4688-b7f5-ea07361b26a8");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final int GET_PARAM = 127;

    /** The board's settings by number: 2 mode, 3 direction, 4 pause, 5 colour, 6 version, 7 font. */
    public final int[] settings = new int[8];
    public final BluetoothDevice device;
    private final Map<Integer, Integer> received = new HashMap<>();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler air = new Handler(Looper.getMainLooper());
    private BluetoothGattCharacteristic notify;
    private boolean notifying;

    public TabloBoard(String name, String address) {
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    /** Lets the scanner see the board; the adapter must be on. */
    public void advertise() {
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
    }

    public void pair() {
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
    }

    /** The value the app last sent with this command type, or null if it sent none. */
    public Integer last(int type) {
        return received.get(type);
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(NOTIFY, PROPERTY_READ | PROPERTY_NOTIFY, PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, PERMISSION_READ | PERMISSION_WRITE));
        notify.setValue(new byte[4]);
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, PROPERTY_WRITE | PROPERTY_WRITE_NO_RESPONSE, PERMISSION_WRITE));
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.setGattCallback(new Link(shadow.getGattCallback()));
        air.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** Takes the shadow gatt's calls, lets the board hear the app's writes, and hands each call on to the app later. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            air.post(() -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            air.post(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            air.post(() -> app.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            air.post(() -> app.onCharacteristicRead(gatt, characteristic, value, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            int message = ByteBuffer.wrap(characteristic.getValue()).order(ByteOrder.LITTLE_ENDIAN).getInt();
            int type = message >>> 25, value = message & 0x1FFFFFF;
            if (type != GET_PARAM) {
                received.put(type, value);
            } else if (notifying && value < settings.length) {
                byte[] answer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(settings[value]).array();
                notify.setValue(answer);
                air.post(() -> app.onCharacteristicChanged(gatt, notify, answer));
            }
            air.post(() -> app.onCharacteristicWrite(gatt, characteristic, status));
        }
    }
}
