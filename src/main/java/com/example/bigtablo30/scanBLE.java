/*
 * Lists nearby scoreboard devices whose Bluetooth name contains "TABLO-B" and hands the chosen one
 * to MainActivity. onCreate checks adapter, permissions, Bluetooth state and location in turn; any
 * missing piece shows a hint and requests it, and a successful grant or settings change restarts
 * the activity so onCreate runs the checks again. Once all pass, scanBLE_BT starts a one-second
 * countdown and scanLeDevice, which lists bonded devices first and then runs an LE scan for
 * SCAN_PERIOD. The three parallel lists, filled by both the bonded loop and leScanCallback, are
 * read at stop time to build the list and the extra string for MainActivity.
 */
package com.example.bigtablo30;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class scanBLE extends AppCompatActivity {

    /**
     * Used both for the location permission requests and for the location-settings resolution
     * dialog; both result handlers restart the activity on success.
     */
    protected static final int REQUEST_CHECK_GPS = 1;
    protected static final int REQUEST_CHECK_BLUETOOTH = 2;
    protected static final int REQUEST_CHECK_BLUETOOTH3 = 3;
    private LocationManager locationManager;

    private Context context;

    private Timer mTimer;
    private MyTimerTask mMyTimerTask;
    private Group grup_progress;
    private TextView error_scan_txt;
    private TextView progress_txt;
    private Button btNewScan;
    private ListView listBLE;
    private ArrayAdapter<String> mArrayAdapter;
    /**
     * Created during construction on the main thread, so the delayed stop runnable runs on the UI
     * thread and can touch views.
     */
    private Handler handler = new Handler();


    /**
     * sec drives both the countdown and the scan length: with 3, SCAN_PERIOD is 3000 ms and the
     * countdown shows 2, 1, 0 before hiding.
     */
    private int sec = 3;
    private int count = sec, n_device;
    private final long SCAN_PERIOD = sec * 1000;

    /**
     * Receives LE scan results and appends qualifying devices to the three lists at index
     * n_device.
     */
    private ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED || android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {

                // Concatenating with "" turns a null name into the string "null", so the index
                // checks below cannot throw.
                String name_device = result.getDevice().getName() + "";
                int print_spisok=0;

                if ((name_device).lastIndexOf("TABLO-") != -1) {



                    // Only names containing "TABLO-B" set the flag; other "TABLO-" names and all
                    // remaining devices are left at 0.
                    if ((name_device).lastIndexOf("TABLO-B") != -1) {
                        print_spisok=1;
                        // A real null name or the literal "null" both clear the flag.
                        if (result.getDevice().getName() != null
                                && !result.getDevice().getName().equals("null")) {

                            // skip devices whose address is already in the list
                            String address = result.getDevice().getAddress();
                            // Scans the first n_device addresses, which include bonded devices
                            // added earlier, so a bonded device seen again by the scanner keeps
                            // its bonded entry.
                            for (int spisok = 0; spisok < n_device; spisok++) {
                                if (arr_name_bt_adr.get(spisok).equals(address)) {
                                    print_spisok = 0;
                                    break;
                                }
                            }

                        } else {
                            print_spisok = 0;
                        }


                    }


                }
                if (print_spisok == 1) {


                    // Index n_device keeps the three lists aligned; flag 1 marks an LE scan
                    // result, 0 a bonded device.
                    arr_name_bt.add(n_device, result.getDevice().getName());
                    arr_name_bt_adr.add(n_device, result.getDevice().getAddress());
                    arr_bt_ble.add(n_device, 1);

                    n_device++;
                }

            }
        }
    };
    /**
     * Resolved at construction; null when the device has no Bluetooth, which onCreate checks
     * before any scanner use.
     */
    private BluetoothAdapter bluetoothAdapter =BluetoothAdapter.getDefaultAdapter();
    private BluetoothLeScanner bluetoothLeScanner =bluetoothAdapter != null ? bluetoothAdapter.getBluetoothLeScanner() : null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_scan_ble);
        context = this;
        // Locking to portrait avoids a rotation recreating the activity mid-scan.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        error_scan_txt = findViewById(R.id.error_search_txt);
        progress_txt = findViewById(R.id.count);
        grup_progress = findViewById(R.id.grup_progress);
        grup_progress.setVisibility(View.GONE);
        btNewScan = findViewById(R.id.scanNEW);
        listBLE = findViewById(R.id.listBLE);

        // Without an adapter the page shows only the error text and never scans.
        if (bluetoothAdapter == null) {
            error_scan_txt.setVisibility(View.VISIBLE);
            error_scan_txt.setText("устройство не поддерживает блютуз");
            return;
        }

        // Below Android S the BLUETOOTH_SCAN runtime check is skipped and treated as granted. The
        // same condition guards every scanner call.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] PERMISSIONS_BLUETOOTH = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
                // Both permissions go under REQUEST_CHECK_BLUETOOTH; the result handler looks only
                // at the first grant, BLUETOOTH_CONNECT.
                ActivityCompat.requestPermissions(this, PERMISSIONS_BLUETOOTH, REQUEST_CHECK_BLUETOOTH);
            }


            error_scan_txt.setVisibility(View.VISIBLE);
            error_scan_txt.setText("В параметрах телефона -> Настройки -> Приложения -> BigTablo 3.0 -> Разрешения -> (Разрешить)Устройства рядом");

            return;
        } else {

            // The system enable dialog is launched through activityResultLauncher, whose callback
            // restarts the activity when the user turns Bluetooth on.
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activityResultLauncher.launch(enableBtIntent);
                error_scan_txt.setVisibility(View.VISIBLE);
                error_scan_txt.setText("Включите блютуз и перезагрузите приложение");
            } else {

                // Fine and coarse location are requested one at a time; each grant restarts the
                // activity, which then reaches the next check.
                if ( ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    error_scan_txt.setVisibility(View.VISIBLE);
                    error_scan_txt.setText("В параметрах телефона -> Настройки -> Приложения -> BigTablo 3.0 -> Разрешения -> (Разрешить)Местоположение (нужен для BLE)" +
                            "\r\n");
                    ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION},REQUEST_CHECK_GPS);
                    return;
                }


                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    error_scan_txt.setVisibility(View.VISIBLE);
                    error_scan_txt.setText("В параметрах телефона -> Настройки -> Приложения -> BigTablo 3.0 -> Разрешения -> (Разрешить)Местоположение (нужен для BLE)" +
                            "\r\n");
                    ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},REQUEST_CHECK_GPS);
                    return;
                }
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                // The scan starts only if the GPS provider is on; otherwise the settings check
                // below offers to turn it on.
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                    scanBLE_BT();

                } else {

                    // Builds a high-accuracy request only so the settings client can tell whether
                    // current location settings satisfy it.
                    LocationRequest locationRequest = LocationRequest.create();
                    locationRequest.setInterval(10000);
                    locationRequest.setFastestInterval(5000);
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

                    SettingsClient client = LocationServices.getSettingsClient(this);

                    Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
                    // Only failures are handled; a resolvable one shows the system dialog whose
                    // result arrives in onActivityResult under REQUEST_CHECK_GPS.
                    task.addOnFailureListener(this, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            if (e instanceof ResolvableApiException) {
                                // Location settings are not satisfied, but this can be fixed
                                // by showing the user a dialog.
                                try {
                                    // Show the dialog by calling startResolutionForResult(),
                                    // and check the result in onActivityResult().
                                    ResolvableApiException resolvable = (ResolvableApiException) e;
                                    // onActivityResult restarts the activity when the user
                                    // turns location on.
                                    resolvable.startResolutionForResult(scanBLE.this, REQUEST_CHECK_GPS);
                                } catch (IntentSender.SendIntentException sendEx) {
                                    // Ignore the error.
                                }
                            }
                        }
                    });

                    // Shown right away, while the settings check is still pending.
                    error_scan_txt.setVisibility(View.VISIBLE);
                    error_scan_txt.setText("Включите GPS (нужен для BLE)" +
                            "\r\n");

                }

            }
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CHECK_GPS:{

                // An empty result array, as when the request is interrupted, restarts nothing.
                if (grantResults.length>0
                        && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                    restart_activity();

                }
                break;
            }
            case REQUEST_CHECK_BLUETOOTH:{

                if (grantResults.length>0
                        && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                    restart_activity();
                }
                // A denial leaves the hint from onCreate on screen.
                return;
            }
        }
    }

    /**
     * Starts the visible countdown and the scan together, so both end about SCAN_PERIOD later.
     */
    public  void  scanBLE_BT() {


        error_scan_txt.setVisibility(View.GONE);
        btNewScan.setVisibility(View.GONE);

        // Cancels a timer left from an earlier call so two countdowns never decrement count at
        // once.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mTimer = new Timer();
        grup_progress.setVisibility(View.VISIBLE);
        // count is reset before scheduling because MyTimerTask resets it only after it goes below
        // zero.
        count = sec;
        mMyTimerTask = new MyTimerTask();
        mTimer.schedule(mMyTimerTask, 0, 1000);
        scanLeDevice();
    }



    private  ArrayList<String> arr_name_bt = new ArrayList<String>();
    private  ArrayList<String> arr_name_bt_adr = new ArrayList<String>();
    private  ArrayList<Integer> arr_bt_ble = new ArrayList<Integer>();

    private void scanLeDevice() {
        // A fresh pair of lists and n_device of 0 start each scan with an empty list.
        arr_name_bt = new ArrayList<String>();
        arr_name_bt_adr = new ArrayList<String>();
        n_device=0;

        if ( ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED || android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {


            // Bonded devices are listed before the LE scan begins, so they always take the first
            // indices.
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();


            if (pairedDevices.size() > 0) {
                // There are paired devices. Get the name and address of each paired device.
                for (BluetoothDevice device : pairedDevices) {

                    String name_device = device.getName() + "";

                    // Unlike the scan callback, a bonded device is accepted here whenever its name
                    // is non-null and contains "TABLO-B", with no duplicate check.
                    if (device.getName() != null) {

                        if ((name_device).lastIndexOf("TABLO-B") != -1) {

                            arr_name_bt.add(n_device, name_device);
                            arr_name_bt_adr.add(n_device, device.getAddress());

                            arr_bt_ble.add(n_device, 0);

                            n_device++;
                        }
                    }
                }
            }

            // scanning belongs to this instance, so a new one started while an earlier scan's stop
            // callback is still pending starts its own scan.
            if (scanning == false) {
                // Останавливаем сканирование через определённый период
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared first so a later scanLeDevice call starts a new scan instead of
                        // taking the stop branch.
                        scanning = false;
                        if ( ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED || android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {


                            bluetoothLeScanner.stopScan(leScanCallback);


                            // n_device counts bonded and scanned entries, so one paired scoreboard
                            // is enough to show the list.
                            if (n_device > 0) {

                                // The adapter wraps arr_name_bt itself, so the list shows names in
                                // insertion order: bonded first, then scan results.
                                mArrayAdapter = new ArrayAdapter<String>(
                                        context, android.R.layout.simple_list_item_1, arr_name_bt);
                                listBLE.setAdapter(mArrayAdapter);

                                listBLE.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                                        Intent intent = new Intent(scanBLE.this, MainActivity.class);
                                        // The extra is name, newline, address, "#" and the flag,
                                        // for example "TABLO-B1\n<address>#1" for a device found
                                        // by the LE scan.
                                        String device_info=arr_name_bt.get(pos) + "\n" + arr_name_bt_adr.get(pos) + "#" + arr_bt_ble.get(pos);
                                        intent.putExtra("username", device_info);
                                        // This activity is finished before MainActivity is
                                        // started, so back does not return to the list.
                                        finish();
                                        startActivity(intent);
                                    }
                                });

                            } else {
                                error_scan_txt.setVisibility(View.VISIBLE);

                                error_scan_txt.setText("Устройства не найдены");
                            }
                            // The new-scan button appears only after the scan stops, whatever the
                            // outcome.
                            btNewScan.setVisibility(View.VISIBLE);

                        }
                    }
                }, SCAN_PERIOD);
                // Set before startScan so any later call before the stop runnable takes the else
                // branch.
                scanning = true;
                bluetoothLeScanner.startScan(leScanCallback);
            } else {
                // Reached only if scanLeDevice runs again before the stop runnable; it stops the
                // current scan without showing a list.
                scanning = false;
                bluetoothLeScanner.stopScan(leScanCallback);
            }
        }
    }
    /**
     * Receives the result of the location-settings dialog started in onCreate; any other result
     * code is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Check which request we're responding to
        switch (requestCode) {
            case REQUEST_CHECK_GPS:
                switch (resultCode) {
                    // RESULT_OK means the user turned location on, so a restart reruns onCreate
                    // and reaches the scan.
                    case RESULT_OK:

                        Log.w("TEST","__GPS________________________************************************************************************************");
                        restart_activity();
                        return;
                }
                break;


        }
    }



    /**
     * True from startScan until the stop runnable or the else branch in scanLeDevice clears it.
     */
    private boolean scanning;




    /**
     * Takes a View, the signature a layout click handler needs; a new scan is a full restart so
     * every check runs again.
     */
    public void scan_new(View v) {
        restart_activity();
    }

    /**
     * Relaunching with the same intent gives a fresh instance, so lists, counters and the scanning
     * flag all start from their initial values.
     */
    private void  restart_activity() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * Registered as a field initializer, during construction, since the activity result API needs
     * registration before the activity starts.
     */
    ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if(result.getResultCode() == Activity.RESULT_OK){
                        // There are no request codes
                        restart_activity();
                    }
                }
            });

    /**
     * Runs on the Timer thread and posts each tick to the UI thread, so count and the views are
     * changed only on the main thread.
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    count--;

                    // The fourth tick takes count to -1; it is reset to sec, the progress group
                    // hides and the timer stops, so "3" is the last text set.
                    if (count < 0) {
                        count = sec;

                        grup_progress.setVisibility(View.GONE);
                            // Nulling mTimer lets scanBLE_BT tell that no countdown is running.
                            mTimer.cancel();
                            mTimer = null;

                    }
                    progress_txt.setText("" + count);

                }

            });

        }

    }
}
