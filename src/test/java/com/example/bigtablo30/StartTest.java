/*
 * Opens MainActivity without the username extra, so it starts unconnected, and checks the idle
 * screen and the way to scanBLE. The first test waits in real time until the sync button shows a
 * timestamp in yyyy.MM.dd HH:mm:ss form. It then destroys the activity and checks that the text
 * stops changing, so the clock's ticking ends with the activity. The second test follows the
 * intent the scan image starts and opens scanBLE with it; with nothing granted, the first message
 * is the one for BLUETOOTH_SCAN and BLUETOOTH_CONNECT.
 */
package com.example.bigtablo30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The control screen opens, and its scan image opens the scan screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsOffWithBlinkingScanImageAndTheClockUntilClosed() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity app = controller.get();
        assertEquals("OFF", app.getTitle().toString());
        View scan = app.findViewById(R.id.img_scan);
        assertEquals(View.VISIBLE, scan.getVisibility());
        // A non-null animation is how the blinking is seen here; its kind is not checked.
        assertNotNull(scan.getAnimation());
        for (int id : new int[] {R.id.bt_sinch_time, R.id.timer_pause, R.id.edit_zero, R.id.key_left}) {
            assertEquals(View.GONE, app.findViewById(id).getVisibility());
        }
        Button sync = app.findViewById(R.id.bt_sinch_time);
        String today = new SimpleDateFormat("yyyy.MM.dd ").format(new Date());
        // The pattern is matched first and the date prefix checked afterwards, since until only
        // fails when it times out.
        Host.until(() -> sync.getText().toString().matches("\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(sync.getText().toString().startsWith(today));

        controller.pause().stop().destroy();
        Host.after(100);
        String shown = sync.getText().toString();
        // More than a second of real time would take a ticking clock past at least one second, so
        // an unchanged text shows the updates have stopped.
        Thread.sleep(1100);
        Host.after(100);
        assertEquals(shown, sync.getText().toString());
    }

    @Test
    public void scanImageOpensTheScanScreenWhichAsksForBluetoothPermission() {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        app.findViewById(R.id.img_scan).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(scanBLE.class.getName(), next.getComponent().getClassName());
        scanBLE scan = Robolectric.buildActivity(scanBLE.class, next).setup().get();
        TextView error = scan.findViewById(R.id.error_search_txt);
        assertEquals("В параметрах телефона -> Настройки -> Приложения -> BigTablo 3.0 -> Разрешения -> (Разрешить)Устройства рядом",
                error.getText().toString());
    }
}
