/*
 * Opens scanBLE under different permission, adapter and location states, reads what
 * error_search_txt shows, and then checks the device list and the intent a pick sends. The helpers
 * change shared shadow state of the application, the default adapter and the location manager.
 * open builds a fresh activity through setup, so each screen sees the state set before it.
 * eachRefusalInTurn clears one refusal at a time, so every new screen shows the next check's
 * message, in the order the activity makes them. The boards come from TabloBoard, which adds scan
 * results to the shadow scanner and bonded devices to the adapter.
 */
package com.example.bigtablo30;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.stubs.TabloBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

/** scanBLE's checks, the scan for boards and the pick. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * Both location cases expect this message, including its trailing CRLF.
     */
    private static final String LOCATION = "В параметрах телефона -> Настройки -> Приложения -> BigTablo 3.0 -> Разрешения -> (Разрешить)Местоположение (нужен для BLE)\r\n";

    private static scanBLE open() {
        return Robolectric.buildActivity(scanBLE.class).setup().get();
    }

    private static String error(scanBLE scan) {
        TextView error = scan.findViewById(R.id.error_search_txt);
        // Null means the error view is hidden, so checking that no error was shown is an
        // assertEquals with null.
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private static void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    private static void gps(boolean on) {
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    @Test
    public void eachRefusalInTurn() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("устройство не поддерживает блютуз", error(open()));
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        // With Bluetooth supported but nothing granted, the first message is the one for
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT, which are granted next.
        assertEquals("В параметрах телефона -> Настройки -> Приложения -> BigTablo 3.0 -> Разрешения -> (Разрешить)Устройства рядом", error(open()));
        grant(BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
        bluetooth(false);
        scanBLE off = open();
        assertEquals("Включите блютуз и перезагрузите приложение", error(off));
        // Besides the message, a disabled adapter makes the screen start ACTION_REQUEST_ENABLE.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(off).getNextStartedActivity().getAction());
        bluetooth(true);
        assertEquals(LOCATION, error(open()));
        grant(ACCESS_FINE_LOCATION);
        // Fine location alone is not enough; the same message stays until coarse location is
        // granted too.
        assertEquals(LOCATION, error(open()));
        grant(ACCESS_COARSE_LOCATION);
        gps(false);
        assertEquals("Включите GPS (нужен для BLE)\r\n", error(open()));
    }

    private static void ready() {
        grant(BLUETOOTH_SCAN, BLUETOOTH_CONNECT, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        bluetooth(true);
        gps(true);
    }

    @Test
    public void listsPairedThenAdvertisingBoardsOnceAndPicksOne() {
        ready();
        TabloBoard paired = new TabloBoard("TABLO-B1", "AA:BB:CC:DD:EE:01");
        paired.pair();
        paired.advertise();
        new TabloBoard("TABLO-B2", "AA:BB:CC:DD:EE:02").advertise();
        new TabloBoard("TABLO-A3", "AA:BB:CC:DD:EE:03").advertise();
        scanBLE scan = open();
        // Three seconds of looper time let the scan run its course before the list is read.
        Host.after(3000);
        ListView list = scan.findViewById(R.id.listBLE);
        // Three boards advertise but only two are listed: TABLO-B1, paired and also advertising,
        // appears once and first, TABLO-B2 follows, and TABLO-A3 is absent.
        assertEquals(2, list.getCount());
        assertEquals("TABLO-B1", list.getItemAtPosition(0));
        assertEquals("TABLO-B2", list.getItemAtPosition(1));
        assertEquals(View.VISIBLE, scan.findViewById(R.id.scanNEW).getVisibility());

        shadowOf(list).performItemClick(1);
        Intent main = shadowOf(scan).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The pick passes the name, a newline, the address and #1, the form BoardTest opens
        // MainActivity with.
        assertEquals("TABLO-B2\nAA:BB:CC:DD:EE:02#1", main.getStringExtra("username"));
    }

    @Test
    public void android11ScansWithoutTheNearbyDevicesPermission() {
        grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        bluetooth(true);
        gps(true);
        new TabloBoard("TABLO-B2", "AA:BB:CC:DD:EE:02").advertise();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field shared by every later test in the JVM, so the finally block
        // restores it; with R the screen scans without BLUETOOTH_SCAN or BLUETOOTH_CONNECT
        // granted.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            scanBLE scan = open();
            Host.after(3000);
            assertEquals(null, error(scan));
            assertEquals(1, ((ListView) scan.findViewById(R.id.listBLE)).getCount());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void findsNothingEndsTheCountdownAndScansAgain() throws InterruptedException {
        ready();
        scanBLE scan = open();
        assertEquals(View.GONE, scan.findViewById(R.id.scanNEW).getVisibility());
        Host.after(3000);
        // With nothing advertising, the scan ends with the not-found message, and the progress bar
        // is hidden later, which Host.until waits for in real time.
        assertEquals("Устройства не найдены", error(scan));
        Host.until(() -> scan.findViewById(R.id.progressBar).getVisibility() == View.GONE);

        // scanNEW rescans by finishing this screen and starting a new scanBLE.
        scan.findViewById(R.id.scanNEW).performClick();
        assertTrue(scan.isFinishing());
        assertEquals(scanBLE.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
    }
}

