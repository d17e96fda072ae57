/*
 * Drives MainActivity against a TabloBoard that plays a connected board, checking which command
 * each control writes and how the screen follows the board's settings. The setup enables the
 * shadow adapter and gives the board its settings before any connection, so the answers to the
 * app's settings requests carry them. It then opens the activity with the username extra that a
 * pick on the scan screen produces. The title is checked once after create, the lifecycle runs on,
 * and Host.until waits in real time until the title shows the board's name. Each test then acts on
 * views and reads board.last(type), the last value the app wrote with that command type.
 */
package com.example.bigtablo30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.stubs.TabloBoard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** MainActivity connects to the board stand-in, reads its settings and sends it commands. */
@RunWith(RobolectricTestRunner.class)
public class BoardTest {
    private TabloBoard board;
    private MainActivity app;

    @Before
    public void connect() throws InterruptedException {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        board = new TabloBoard("TABLO-B7", "AA:BB:CC:DD:EE:07");
        board.settings[2] = 0; // one-day mode
        board.settings[3] = 1; // direction
        board.settings[4] = 1; // paused
        board.settings[5] = 3; // yellow
        board.settings[7] = 2; // SEGMENT
        Intent picked = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("username", "TABLO-B7\nAA:BB:CC:DD:EE:07#1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, picked).create();
        app = controller.get();
        assertEquals("Подключаемся...", app.getTitle().toString());
        controller.start().postCreate(null).resume().visible();
        // Waits at most about ten seconds of real time for the board's name to replace the title,
        // which means the connection callbacks have been handled.
        Host.until(() -> app.getTitle().toString().equals("TABLO-B7"));
        // A further 100 ms of looper time lets the posted answers to the settings requests be
        // handled before a test starts.
        Host.after(100);
    }

    private View view(int id) {
        return app.findViewById(id);
    }

    @Test
    public void connectsAndShowsTheBoardsSettings() {
        assertEquals(View.GONE, view(R.id.img_scan).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.timer_pause).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.edit_zero).getVisibility());
        assertEquals(View.GONE, view(R.id.key_left).getVisibility());
        assertEquals(3, ((Spinner) view(R.id.switch_color)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) view(R.id.switch_font)).getSelectedItemPosition());
        // 0xFFFFFF00 is opaque yellow, which matches colour setting 3 and spinner position 3.
        assertEquals(0xFFFFFF00, ((TextView) view(R.id.sec_txt)).getCurrentTextColor());
        // Setting 4 = 1 (paused) shows the play icon, and a click swaps it, as the next test
        // checks.
        assertEquals(android.R.drawable.ic_media_play, shadowOf(((ImageButton) view(R.id.timer_pause)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pauseTogglesAndSwapsTheIcon() {
        ImageButton pause = (ImageButton) view(R.id.timer_pause);
        pause.performClick();
        // Command type 60 carries the pause state: 0 after the first click from paused, and 1
        // after the second.
        assertEquals(Integer.valueOf(0), board.last(60));
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(pause.getDrawable()).getCreatedFromResId());
        pause.performClick();
        assertEquals(Integer.valueOf(1), board.last(60));
        assertEquals(android.R.drawable.ic_media_play, shadowOf(pause.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void directionThenZeroOffset() {
        view(R.id.select_dir).performClick();
        assertEquals(Integer.valueOf(0), board.last(50));
        // The zero-offset command 70 follows direction command 50 only after a delay, so it is
        // absent right after the click and present after 80 ms of looper time.
        assertNull(board.last(70));
        Host.after(80);
        assertEquals(Integer.valueOf(0), board.last(70));
    }

    @Test
    public void modeButtonsSwitchOneAndMultiDay() {
        view(R.id.timer_one_day).performClick();
        assertEquals(Integer.valueOf(1), board.last(10));
        assertEquals(View.GONE, view(R.id.edit_zero).getVisibility());
        view(R.id.timer_multi_day).performClick();
        assertEquals(Integer.valueOf(0), board.last(10));
        assertEquals(View.VISIBLE, view(R.id.edit_zero).getVisibility());
    }

    @Test
    public void syncSendsDateThenSecondsOfDay() {
        Calendar before = Calendar.getInstance();
        view(R.id.bt_sinch_time).performClick();
        Calendar after = Calendar.getInstance();
        // << binds tighter than |, so the day fills bits 0-4, the month (Calendar's is 0-based,
        // hence +1) fills bits 5-8, and the two-digit year starts at bit 9; for example, day 1,
        // month 1 and year 0 give 1 | 1<<5 = 33.
        assertEquals(Integer.valueOf(before.get(Calendar.DATE) | (before.get(Calendar.MONTH) + 1) << 5
                | (before.get(Calendar.YEAR) % 100) << 9), board.last(30));
        Host.after(100);
        // Command 40 holds the seconds of the day shifted left by 8; the before and after bounds
        // allow for the clock ticking during the click.
        int seconds = board.last(40) >> 8;
        assertTrue(seconds >= secondsOfDay(before) && seconds <= secondsOfDay(after));
    }

    private static int secondsOfDay(Calendar c) {
        return c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
    }

    @Test
    public void colourAndFontPicks() {
        ((Spinner) view(R.id.switch_color)).setSelection(4);
        // The looper is run so the selection's listener, and the write it triggers, are handled
        // before command 20 is read.
        Host.after(100);
        assertEquals(Integer.valueOf(4), board.last(20));
        // Position 4 gives opaque blue, 0xFF0000FF, on ch_txt as well.
        assertEquals(0xFF0000FF, ((TextView) view(R.id.ch_txt)).getCurrentTextColor());
        ((Spinner) view(R.id.switch_font)).setSelection(1);
        Host.after(100);
        assertEquals(Integer.valueOf(1), board.last(90));
    }

    private void type(String digits) {
        EditText zero = (EditText) view(R.id.edit_zero);
        for (char digit : digits.toCharArray()) {
            // Each digit is inserted at the cursor, as typing does, so any text watcher on the
            // field runs once per character.
            zero.getText().insert(zero.getSelectionEnd(), String.valueOf(digit));
        }
    }

    @Test
    public void zeroOffsetIsFormedAsTypedAndClamped() {
        // The digits 013000 come out as 01:30:00, and the offset sent is 1×3600 + 30×60 = 5400
        // seconds, shifted left by 8 like the sync seconds.
        type("013000");
        assertEquals("01:30:00", ((TextView) view(R.id.edit_zero)).getText().toString());
        assertEquals(Integer.valueOf(1), board.last(50));
        Host.after(80);
        assertEquals(Integer.valueOf(5400 << 8), board.last(70));

        ((TextView) view(R.id.edit_zero)).setText("");
        // 999999 is clamped: the field shows 36:24:00, and command 70 carries 36×3600 + 24×60 =
        // 131040 seconds.
        type("999999");
        assertEquals("36:24:00", ((TextView) view(R.id.edit_zero)).getText().toString());
        Host.after(80);
        assertEquals(Integer.valueOf(131040 << 8), board.last(70));
    }

    @Test
    public void workModeAfterTheLongPressSequence() {
        // After these four long presses no mode command has been written; the next three, on
        // clock, font and colour, send mode 2 and switch to the screen with key_left.
        view(R.id.clock).performLongClick();
        view(R.id.bt_sinch_time).performLongClick();
        view(R.id.switch_font).performLongClick();
        view(R.id.switch_color).performLongClick();
        assertNull(board.last(10));

        view(R.id.clock).performLongClick();
        view(R.id.switch_font).performLongClick();
        view(R.id.switch_color).performLongClick();
        assertEquals(Integer.valueOf(2), board.last(10));
        assertEquals(View.VISIBLE, view(R.id.clock).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.key_left).getVisibility());
        assertEquals(View.GONE, view(R.id.switch_color).getVisibility());
        assertEquals(View.GONE, view(R.id.bt_sinch_time).getVisibility());
        assertEquals(View.GONE, view(R.id.edit_zero).getVisibility());

        // In that mode the first further long press on the clock shows no toast, and the second
        // one does.
        view(R.id.clock).performLongClick();
        assertNull(ShadowToast.getTextOfLatestToast());
        view(R.id.clock).performLongClick();
        assertEquals("Раньше здесь была игра, но из-за Т.Е.С. её удалили :(", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rescanDisconnectsAndOpensTheScanScreen() {
        // The shadow device keeps every gatt opened through connectGatt; index 0 is the one the
        // activity opened during setup.
        BluetoothGatt gatt = shadowOf(board.device).getBluetoothGatts().get(0);
        view(R.id.back).performClick();
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(shadowOf(gatt).isConnected());
        assertEquals(scanBLE.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lostLinkTakesNoMoreCommands() {
        BluetoothGatt gatt = shadowOf(board.device).getBluetoothGatts().get(0);
        // Plays the board dropping the link; once the posted callback has run, the app has closed
        // the gatt, and a pause click writes nothing.
        shadowOf(gatt).notifyDisconnection(board.device.getAddress());
        Host.after(10);
        assertTrue(shadowOf(gatt).isClosed());
        view(R.id.timer_pause).performClick();
        assertNull(board.last(60));
    }
}
