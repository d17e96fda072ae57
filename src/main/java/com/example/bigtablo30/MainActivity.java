/*
 * Connects to a Bluetooth LE device whose name, address and mode come packed in the launching
 * intent, then lets the user set its colour, font, mode, pause, direction and a zero offset. Every
 * setting goes out through sendInDevice as one 32-bit little-endian word with a command code in
 * bits 25 and up. After service discovery the GATT callback enables notifications on the read
 * characteristic and runs a read-and-request loop that fills astra, time_dir, time_pause,
 * color_clock, versia_clock and font_clock in the order of n_msg. The last step sets flag_get_on,
 * which the 100 ms timer picks up on the UI thread to reveal the controls and redraw. A background
 * task separately compares an eight-digit number fetched over HTTP with versia_prog and shows an
 * update prompt when they differ.
 */
package com.example.bigtablo30;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;
import androidx.core.app.ActivityCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {
    /**
     * Compared with the first eight digits of the HTTP reply in ProgressTask.onPostExecute; any
     * difference shows the update prompt.
     */
    private int versia_prog= 20240319;
    /**
     * get_version holds the parsed HTTP reply; versia_clock is filled from the device at read step
     * 6.
     */
    int get_version=0,versia_clock=0;
    /**
     * menu_setting counts long-presses on the clock image and wraps at 3; menu_setting1 is the
     * step reached in the clock, font spinner, colour spinner long-press sequence. astra is the
     * mode: timer_multi toggles it between 0 and 1, the long-press sequence sets 2, and
     * setting_screen shows a different set of groups for each. time_pause and time_dir are 0 or 1.
     */
    private int menu_setting = 0, menu_setting1=0,astra = 1, time_pause=0, time_dir=0;
    /**
     * flag_get_on starts at 1, but onCreate clears it before the timer's first posted run can see
     * it. After that it becomes 1 only when the device read loop finishes, and the timer clears it
     * after redrawing.
     */
    private int flag_get_on = 1, flag_regim_restart=1;    // флаг обновления картинки
    TextWatcher zero_watcher=null;
    /**
     * The zero watcher reformats text only while this is 0.
     */
    private int  flag_no_edit=0;
    /**
     * Last text the zero watcher wrote back; a new text no longer than this one is treated as a
     * deletion.
     */
    public String oldText = "";
    /**
     * zero is the offset in seconds, kept between 0 and 131040, and is sent shifted left by 8 bits
     * with COM_ZERO.
     */
    private long zero = 0, time_zero=0; // смещение 0
    private int color_clock=0; // цвет часиков
    private int font_clock=0;  // шрифт часиков
    private ImageView img_scan;
private Group grup_time;
private Context context;
private ImageButton Key_L,Key_R;
    private TextView ch_txt,min_txt,sec_txt,dot_txt0, dot_txt1;
    private Spinner spinner_color_clock,spinner_font_clock;
    private EditText zero_txt;
// Полоса рабоатет ли?
    private Switch sw_dir_t;
    private Button SinchTime; // кнопка времени

    /**
     * Command codes go into bits 25 and up of each 32-bit message, so the value occupies bits 0 to
     * 24. 127 is the largest code that fits in the seven remaining bits.
     */
    private static final int COM_ASTRA = 10; // автомат игр или нет
    private static final int COM_COLOR= 20; // цвет часиков
    private static final int COM_DATE= 30; //  сообщение текущей даты
    private static final int COM_TIME= 40; //  сообщение текущего времени (в секундах)
    private static final int COM_PAUSE = 60;  // пауза йли нет
    private static final int COM_ZERO= 70;  // смещение 0
    private static final int COM_KEY = 80;  // управление счётчиком
    private static final int COM_FONT = 90;  //  шрифт часов
    private static final int COM_DIR = 50;  // направление дыма
    private static final int COM_GET_PARAM= 127;  // получение остальных значений
    //***********************************************************
    private String MY_SERVICE_UUID="4fafc201-1fb5-459e-8fcc-c5c9c331914b";
    private String MY_CHAR_READ_UUID="beb5483e-36e1-4688-b7f5-ea07361b26a8";
    private String MY_CHAR_WRITE_UUID="e1da26a6-baf5-11ec-8422-0242ac120002";
    /**
     * Index of the parameter being fetched in the read loop. It is reset to 0 when the service is
     * found and incremented after each successful read.
     */
    private int n_msg=0;
    //***********************************************************
    String user = "";
    String blue = "";
    String address = "";
    int bt_ble=-1;
    /**
     * Used only to look up the remote device by its address.
     */
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    /**
     * Posts the delayed service discovery on the main looper.
     */
    private Handler handler = new Handler();
    /**
     * Held while a discovery is pending and cleared once it has run.
     */
    private Runnable discoverServicesRunnable;

    /**
     * Both are filled during service discovery and stay null until the device's service has been
     * found.
     */
    private BluetoothGattCharacteristic mCharacRead;
    private BluetoothGattCharacteristic mCharacWrite;


    /**
     * Set by the timer once the parameter read has finished, and cleared on disconnect or in
     * scanBLE.
     */
    private boolean Blue_Conn = false;

    /**
     * Builds the screen, starts the version check, and connects if the intent carries a device. It
     * also wires the spinners, the zero field and the long-press handlers, then starts the 100 ms
     * refresh timer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;

//  цвета экрана
        setting_screen();
//******************************************************************

new ProgressTask().execute("http://ledtablo.example/led_tablo/big/last_versia_prog.php");
//******************************************************************


 sw_dir_t = findViewById(R.id.select_dir);
   // SinchTime's label is rewritten with the current date and time by the timer every 100 ms.
   SinchTime=findViewById(R.id.bt_sinch_time);  // кнопка синхро времени
    Key_R=findViewById(R.id.key_right);
    Key_L=findViewById(R.id.key_left);
//************************************************************************
          // картинка сканирования
        img_scan = findViewById(R.id.img_scan);
        // The pulsing scan image stays until the timer sees a finished parameter read.
        img_scan.setVisibility(View.VISIBLE);
        Animation a = AnimationUtils.loadAnimation(context, R.anim.alpha);
        img_scan.startAnimation(a);
        // The title reads OFF until the timer replaces it with the device name.
        setTitle("OFF");
        // группа видимости времени/зеро
        grup_time=findViewById(R.id.grup_time);
        // Kept hidden until the device has answered; the timer shows it again.
        grup_time.setVisibility(View.GONE);

//***************************************************************************************
 // Получение данных от активити с результатом. поиск BLE устроство
        user = getIntent().getStringExtra("username");
//************************************************************************
        if(user!=null) // все с результатом
        {
        // The extra has the form NAME, newline, address, '#', number. For "Tablo\nXX#1" this
        // yields address "XX", bt_ble 1 and blue "Tablo".
        address = user.substring(user.indexOf('\n') + 1);
        bt_ble=Integer.parseInt(address.substring(address.indexOf('#') + 1));
        address = address.substring(0, address.indexOf('#'));
//***********************************************************************************
         blue = user.substring(0, user.indexOf('\n'));
        // substring never returns null, so a present extra always leads to Bluetooth_connect. That
        // method itself acts only when bt_ble is 1.
        if (address != null ) {
            // есть устройство для подключения
            Bluetooth_connect();
        }
    }
//***********************************************************************************
        // выбор шрифта и цвета экрана
        ch_txt=findViewById(R.id.ch_txt);
        min_txt=findViewById(R.id.min_txt);
        sec_txt=findViewById(R.id.sec_txt);
        dot_txt0=findViewById(R.id.dot_txt0);
        dot_txt1=findViewById(R.id.dot_txt1);
        // Array positions are the values sent with COM_COLOR and the cases in setcolortxt; PINK is
        // painted as magenta and AQUA as cyan.
        final String color_arr[] = {"BLACK", "RED", "GREEN", "YELLOW", "BLUE", "PINK", "AQUA", "WHITE"};
        spinner_color_clock = findViewById(R.id.switch_color);
        ArrayAdapter<String> adapter_color = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, color_arr);
        // Определяем разметку для использования при выборе элемента
        adapter_color.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Применяем адаптер к элементу spinner
        spinner_color_clock.setAdapter(adapter_color);
        // Each selection is sent to the device and then stored. setcolortxt then repaints the
        // digits and the status bar in the new colour.
        AdapterView.OnItemSelectedListener itemSelectedListener_color = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                // Добываем данные о выбранном элементе
            sendInDevice(selectedItemPosition, COM_COLOR);
                color_clock = selectedItemPosition;
                setcolortxt();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Действие, если ничего не выбрано
            }
        };
        spinner_color_clock.setOnItemSelectedListener(itemSelectedListener_color);
        // Applies the stored colour and font at start, which also selects them in both spinners.
        setcolortxt();
        // выбор шрифта часиков
        final String font_arr[] = {"OLD", "CIRCLE", "SEGMENT"};
        spinner_font_clock = findViewById(R.id.switch_font);
        ArrayAdapter<String> adapter_font = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, font_arr);
        // Определяем разметку для использования при выборе элемента
        adapter_font.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Применяем адаптер к элементу spinner
        spinner_font_clock.setAdapter(adapter_font);
        AdapterView.OnItemSelectedListener itemSelectedListener_font = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                // Добываем данные о выбранном элементе
                sendInDevice(selectedItemPosition, COM_FONT);
                font_clock = selectedItemPosition;
                setcolortxt();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Действие, если ничего не выбрано
            }
        };

        spinner_font_clock.setOnItemSelectedListener(itemSelectedListener_font);
        setcolortxt();

//**************************************************************************
        zero_txt=findViewById(R.id.edit_zero);
// Formats the zero field as HH:MM:SS while the user types, and sends the offset once eight
// characters are present. Growing text gets colons after the hours and the minutes. Typing 0, 1
// gives "01:"; typing 3, 0 then gives "01:30:"; typing 1, 5 completes "01:30:15", which is 3600 +
// 1800 + 15 = 5415 seconds.
zero_watcher=new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
     if(flag_no_edit==0){
        int pos_cour=zero_txt.getSelectionEnd();
        String time_str;
        // No growth means a deletion. Everything after the cursor is dropped, so deleting inside
        // the text also removes what follows it.
        if (oldText.length() >= s.length()) {
            time_str = s.toString().substring(0, pos_cour);
            oldText = time_str;
        } else {
            time_str = s.toString();
            // Length 2 means the hours are complete, so a colon is appended and the cursor moves
            // past it.
            if(s.length()==2)
            {
                time_str=(s+":");
                pos_cour++;
               }
            // A digit typed where the first colon belongs, as in "012", is moved behind an
            // inserted colon to give "01:2".
            if(s.length()==3)
            {
                if(!time_str.substring(2,3).equals(":"))
                {
                    time_str=time_str.substring(0,2)+":"+time_str.substring(2,3);
                }
               pos_cour++;
            }
            // Length 5 closes the minutes; the second colon is added unless it is already there.
            if(s.length()==5)
            {
                if(!time_str.substring(4,5).equals(":")) {
                    time_str = (time_str + ":");
                  }
                pos_cour++;
            }

            // At eight or more characters, anything extra is cut off and the three fields are
            // converted to seconds. Values above 131040 are clamped, so "99:00:00" (356400 s)
            // becomes "36:24:00".
            if (s.length() >= 8) {
                time_str=time_str.substring(0,8);
                int h,m,c;
                h=Integer.parseInt(time_str.substring(0,2))*3600;
                m=Integer.parseInt(time_str.substring(3,5))*60;
                c=Integer.parseInt(time_str.substring(6,8));
//***********************************************************************************
                int tmp = h+m+c;
                if(tmp<0)
                {   tmp=0;
                    time_str="00:00:00";
                }
                // 131040 << 8 is 33546240, still below 1 << 25, so the offset cannot reach the
                // command bits in sendInDevice.
                if(tmp>131040)
                {   tmp=131040; // 36:24:00
                    time_str="36:24:00";
                }
                zero = tmp;
                // The direction goes first and the offset follows 80 ms later. Android runs one
                // GATT operation at a time and rejects a write issued while another is pending, so
                // the delay keeps the two writes apart.
                sendInDevice(time_dir, COM_DIR); // направление дыма
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        sendInDevice((zero<<8), COM_ZERO); // смещение  зеро

                    }
                }, 80);
                pos_cour=8;

//**********************************************************************************
            }
            oldText = time_str;
        }
        // The watcher is detached around setText so that writing the formatted text does not call
        // onTextChanged again. The cursor is restored only when there is text to place it in.
        if (!time_str.equals("")) {
            zero_txt.removeTextChangedListener(zero_watcher);
            zero_txt.setText(time_str);
            zero_txt.setSelection(pos_cour);
            zero_txt.addTextChangedListener(zero_watcher);
        } else {
            zero_txt.removeTextChangedListener(zero_watcher);
            zero_txt.setText(time_str);
            zero_txt.addTextChangedListener(zero_watcher);
        }
    }
    }
    @Override
    public void afterTextChanged(Editable s) {

    }
};

        zero_txt.addTextChangedListener(zero_watcher);
//***************************************************************************
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mTimer = new Timer();
        mMyTimerTask = new MyTimerTask();
        // Starts at once and repeats every 100 ms; the task hands its work to the UI thread.
        mTimer.schedule(mMyTimerTask, 0, 100);

//**************************************************************************
            ImageView clock = findViewById(R.id.clock);
        // Long-presses on the clock count up, and the third one shows a toast and resets the
        // count. The first one also starts the hidden sequence clock, font spinner, colour
        // spinner.
        clock.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                menu_setting++;
                if(menu_setting1==0)
                {menu_setting1=1;}
                if(menu_setting==3) {
                    menu_setting=0;
                    Toast toast = Toast.makeText(context,
                            "Раньше здесь была игра, но из-за Т.Е.С. её удалили :(", Toast.LENGTH_SHORT);
                    toast.show();
                }
                return true;
            }
        });
        Spinner switch_font = findViewById(R.id.switch_font);
        // Second step of the sequence, accepted only right after a long-press on the clock.
        switch_font.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(menu_setting1==1)
                { menu_setting1=2;}
                return true;
            }
        });
//***********************************************************************************
        Spinner switch_color = findViewById(R.id.switch_color);
        // Last step of the sequence: it switches astra to 2, sends it and redraws. setting_screen
        // then hides the time, referee-zero and grup_ groups.
        switch_color.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(menu_setting1==2)
                {
                    menu_setting1=0;
                    // в режим работа
                    astra = 2;
                sendInDevice(astra, COM_ASTRA);
                setting_screen();
                }
                return true;
            }
        });
//**************************************************************************
        Button bt_sinh = findViewById(R.id.bt_sinch_time);
        // A long-press on the sync button abandons any sequence already started.
        bt_sinh.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                menu_setting=0;
                menu_setting1=0;
                return true;
            }
        });

        // Cleared here because the timer's first run is posted to the UI thread and can only
        // execute after onCreate returns. Without this, startup would be treated as a finished
        // device read.
        flag_get_on=0;
    }
//*********************************************************************************
    @Override
    protected void onDestroy() {
        // Stops the refresh timer and releases the GATT client. gatt is null when no connection
        // was made or after a disconnect.
        super.onDestroy();
        mTimer.cancel();
        if (gatt != null) {
            gatt.close();
        }
    }
//*********************************************************************************
    public void timer_play(View v) {
        // Toggles pause between 0 and 1 and sends it with COM_PAUSE. The redraw shows the play
        // icon while paused and the pause icon while running.
        if (time_pause == 1) {
            time_pause = 0;
        } else {
            time_pause = 1;
        }
        sendInDevice(time_pause, COM_PAUSE);
        setting_screen(); // перерисовка
    }
//*********************************************************************************
    public void timer_dir(View v) {
        // Takes the direction from the switch and sends it. The current zero offset is sent again
        // 80 ms later, in the same order the zero watcher uses.
        if (sw_dir_t.isChecked()) {
            time_dir = 1;
        } else {
            time_dir = 0;
        }

        sendInDevice(time_dir, COM_DIR); // направление дыма
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                sendInDevice((zero<<8), COM_ZERO); // смещение  зеро

            }
        }, 80);

    }
//*******************************************************************************
    public void Bluetooth_connect() {
        // Connects only when the number after '#' in the intent is 1. autoConnect is true, so the
        // system connects whenever the device becomes available. Results arrive in
        // bluetoothGattCallback.
        if (bt_ble==1) {
              device = bluetoothAdapter.getRemoteDevice(address);
// адрес устройства найден в scanBLE
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
            {}
              gatt = device.connectGatt(context,true, bluetoothGattCallback);
            setTitle("Подключаемся...");

        }
    }
    //*************************************************************************************
    public void scanBLE(View v) {

        // Drops a live connection first, then finishes this activity and starts the scanBLE
        // activity in its place.
        if(Blue_Conn==true&&gatt!=null){
        if(ActivityCompat.checkSelfPermission(this,Manifest.permission.BLUETOOTH_CONNECT)!=PackageManager.PERMISSION_GRANTED){}
           gatt.disconnect();
           gatt.close();
         Blue_Conn=false;
        }
        Intent intent = new Intent(context, scanBLE.class);
           finish();
           startActivity(intent);


    }
//********************************************************************************************
    private void setcolortxt()
    {
        // Moves both spinners to the stored colour and font. It then paints the hour, minute,
        // second and separator views and the status bar with the colour at color_clock's index. A
        // value outside 0 to 7, for example one read from the device, leaves the colours
        // unchanged.
        Spinner spinner= findViewById(R.id.switch_color);
        setSpinner(spinner, color_clock);
        spinner= findViewById(R.id.switch_font);
        setSpinner(spinner, font_clock);
        Window window = getWindow();
        switch (color_clock) {
            case 0:
                ch_txt.setTextColor(Color.BLACK);
                min_txt.setTextColor(Color.BLACK);
                sec_txt.setTextColor(Color.BLACK);
                dot_txt0.setTextColor(Color.BLACK);
                dot_txt1.setTextColor(Color.BLACK);
                window.setStatusBarColor(Color.BLACK);
                break;
            case 1:
                ch_txt.setTextColor(Color.RED);
                min_txt.setTextColor(Color.RED);
                sec_txt.setTextColor(Color.RED);
                dot_txt0.setTextColor(Color.RED);
                dot_txt1.setTextColor(Color.RED);
                window.setStatusBarColor(Color.RED);
                break;
            case 2:
                ch_txt.setTextColor(Color.GREEN);
                min_txt.setTextColor(Color.GREEN);
                sec_txt.setTextColor(Color.GREEN);
                dot_txt0.setTextColor(Color.GREEN);
                dot_txt1.setTextColor(Color.GREEN);
                window.setStatusBarColor(Color.GREEN);
                break;
            case 3:
                ch_txt.setTextColor(Color.YELLOW);
                min_txt.setTextColor(Color.YELLOW);
                sec_txt.setTextColor(Color.YELLOW);
                dot_txt0.setTextColor(Color.YELLOW);
                dot_txt1.setTextColor(Color.YELLOW);
                window.setStatusBarColor(Color.YELLOW);
                break;
            case 4:
                ch_txt.setTextColor(Color.BLUE);
                min_txt.setTextColor(Color.BLUE);
                sec_txt.setTextColor(Color.BLUE);
                dot_txt0.setTextColor(Color.BLUE);
                dot_txt1.setTextColor(Color.BLUE);
                window.setStatusBarColor(Color.BLUE);
                break;
            case 5:
                ch_txt.setTextColor(Color.MAGENTA);
                min_txt.setTextColor(Color.MAGENTA);
                sec_txt.setTextColor(Color.MAGENTA);
                dot_txt0.setTextColor(Color.MAGENTA);
                dot_txt1.setTextColor(Color.MAGENTA);
                window.setStatusBarColor(Color.MAGENTA);
                break;
            case 6:
                ch_txt.setTextColor(Color.CYAN);
                min_txt.setTextColor(Color.CYAN);
                sec_txt.setTextColor(Color.CYAN);
                dot_txt0.setTextColor(Color.CYAN);
                dot_txt1.setTextColor(Color.CYAN);
                window.setStatusBarColor(Color.CYAN);
                break;
            case 7:
                ch_txt.setTextColor(Color.WHITE);
                min_txt.setTextColor(Color.WHITE);
                sec_txt.setTextColor(Color.WHITE);
                dot_txt0.setTextColor(Color.WHITE);
                dot_txt1.setTextColor(Color.WHITE);
                window.setStatusBarColor(Color.WHITE);
                break;
        }

    }

    //*****************************************************************************************
    private void setSpinner( final Spinner spinner, final int position)
    {
      // Posts the selection through runOnUiThread, so it can be called from any thread. When the
      // position changes, the spinner's listener fires and passes the value to sendInDevice.
      runOnUiThread(new Runnable(){
            @Override
            public void run() {
               spinner.setSelection(position);
            }
        });
    }

//************************************************
    private void setting_screen()
    {
        // заполнение экрана в зависимости от условий
        ImageButton bt_pause = findViewById(R.id.timer_pause);
        // Полоса рабоатет ли?
        Switch bt_dir = findViewById(R.id.select_dir);
        // Every group is made visible first and then hidden according to the mode, so leaving a
        // mode never keeps stale hidden groups.
        Button bt_one_day = findViewById(R.id.timer_one_day);
        Button bt_multi_day = findViewById(R.id.timer_multi_day);
        Group grup_referee_zero = findViewById(R.id.grup_referee_zero);
        grup_referee_zero.setVisibility(View.VISIBLE);
        Group grup_games = findViewById(R.id.grup_game);
        grup_games.setVisibility(View.VISIBLE);
        Group grup_ = findViewById(R.id.grup_);
        grup_.setVisibility(View.VISIBLE);
        Group grup_time = findViewById(R.id.grup_time);
        grup_time.setVisibility(View.VISIBLE);

        // While paused the button shows the play icon, since pressing it then resumes.
        if (time_pause == 1) {
            bt_pause.setImageResource(android.R.drawable.ic_media_play);
        } else {
            bt_pause.setImageResource(android.R.drawable.ic_media_pause);
        }
        if (time_dir == 0) {
            bt_dir.setChecked(false);
        } else {
            bt_dir.setChecked(true);
        }
        // astra 0 hides the game group and 1 hides the referee-zero and game groups; both
        // highlight their mode button. Any other value hides the referee-zero, time and grup_
        // groups.
        switch (astra) {
            case 0:
                bt_one_day.setBackgroundColor(Color.parseColor("#FF6200EE"));
                bt_multi_day.setBackgroundColor(Color.parseColor("#DADADA"));
                grup_games.setVisibility(View.GONE);
                break;
            //*************************************************************************************
            case 1:
                bt_one_day.setBackgroundColor(Color.parseColor("#DADADA"));
                bt_multi_day.setBackgroundColor(Color.parseColor("#FF6200EE"));
                grup_referee_zero.setVisibility(View.GONE);
                grup_games.setVisibility(View.GONE);
                break;
             default:
                grup_referee_zero.setVisibility(View.GONE);
                grup_time.setVisibility(View.GONE);
             grup_.setVisibility(View.GONE);
                break;
        }
    }
//*************************************************************************************
    public void current_time(View view) {
        // отправка текущей даты
        Calendar c = Calendar.getInstance();
        // Packs the day into bits 0 to 4, the month into bits 5 to 8 and the year modulo 100 from
        // bit 9 up. Day 5, month 7 and year remainder 30 give 5 | 224 | 15360 = 15589.
        int date_int = 0;
        date_int = ((c.get(Calendar.DATE)) | (((c.get(Calendar.MONTH)+1) << 5)) | (((c.get(Calendar.YEAR) % 100) << 9)));
        sendInDevice(date_int, COM_DATE);
// >>******************************************
        Handler handler = new Handler();
        // The time follows 100 ms later as seconds since midnight, shifted left by 8. 13:05:20
        // gives 47120 << 8 = 12062720, and the largest value, 86399 << 8, stays below 1 << 25. It
        // reuses the same Calendar, so both messages describe one instant.
        handler.postDelayed(new Runnable() {
            public void run() {
                int time_int=0;
               time_int = ((((((c.get(Calendar.HOUR_OF_DAY)) * 60) + (c.get(Calendar.MINUTE)))
                        * 60) + (c.get(Calendar.SECOND)))<<8);
                  sendInDevice(time_int, COM_TIME);

            }
        },100);

//************************************************************************************
    }

//***********************************************************************************************
    public long analis_BLE(byte[] RxBuffer)
    {
        // Reads the bytes as an unsigned little-endian number, walking from the last byte to the
        // first. A negative Java byte gets 256 added to restore its unsigned value. {0x34, 0x12}
        // gives 0x12 * 256 + 0x34 = 4660; a single 0xFF byte gives -1 + 256 = 255; an empty array
        // gives 0.
        long long_get_array = 0;
        for (int i = RxBuffer.length - 1; i >= 0; i--) {
            long_get_array = long_get_array * 256;
            long_get_array += RxBuffer[i];
            if (RxBuffer[i] < 0) {
                long_get_array = long_get_array + 256;
            }
        }
        return long_get_array;
    }
//***********************************************************************************************
    public void open_url(View v) {
        // A random number is appended as the query, so every opened URL is distinct. The link is
        // handed to whatever app handles ACTION_VIEW.
        String URL = "http://ledtablo.example/led_tablo/big/big_tablo.apk?" + Math.random();
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
        startActivity(browserIntent);
    }
    //************************************************
    public void timer_multi(View v) {
        // переключение однодневка/многодневка
        astra = 1 - astra;
        // astra = 1 - astra flips between 0 and 1. From 2 it gives -1, which setting_screen treats
        // like 2.
        sendInDevice(astra, COM_ASTRA);

        setting_screen();

    }
    //***************************************************************
    public void sendInDevice(long write_data, int type_msg) { // посылка данных в устройство
        // Builds a 32-bit word with the value in the low bits and type_msg shifted to bit 25, then
        // writes its bytes lowest first without waiting for a response. COM_COLOR (20) with 3
        // gives 0x28000003, sent as 03 00 00 28. Nothing is sent until a connection exists and the
        // read characteristic has been found. Values must stay below 1 << 25, or they mix into the
        // type bits.
        if (gatt != null&&mCharacRead!=null) {
            long msg_type = type_msg;
            long massiv_long_send = (write_data | (msg_type<<25));
            byte[] data_mov = new byte[4];
            data_mov[0] = (byte) (massiv_long_send);
            data_mov[1] = (byte) (massiv_long_send >> 8);
            data_mov[2] = (byte) (massiv_long_send >> 16);
            data_mov[3] = (byte) (massiv_long_send >> 24);
            mCharacWrite.setValue(data_mov);
            mCharacWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            }
            gatt.writeCharacteristic(mCharacWrite);
        }
    }
    //*****************************************************************************************************************
    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        // On connect, clears the cached service list and schedules discovery. A bonded device on
        // Android 7.0 (API 24) or lower waits 1000 ms, other devices start at once, and nothing is
        // scheduled while bonding is in progress. A disconnect or any failed status closes the
        // client and nulls the activity's field, which has to be named through MainActivity.this
        // because the gatt parameter shadows it.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    //Обнаруживаем службы
                    clearServicesCache(); // метод clearServicesCache () для удаления службы

                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    }
                    final int bondstate = device.getBondState();
// проверка на то, что соединение подключено (конектитесь), связано или отключено
                    final int delayWhenBonded = Build.VERSION.SDK_INT <= Build.VERSION_CODES.N ? 1000 : 0;
                    final int delay = bondstate == BluetoothDevice.BOND_BONDED ? delayWhenBonded : 0;

                    if (bondstate == BluetoothDevice.BOND_NONE || bondstate == BluetoothDevice.BOND_BONDED) {
                        // Запускаем задержку
                        discoverServicesRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                }
                                Log.d("RRRRRRRRRRRRRR", "обнаружение сервисов " + gatt.getDevice().getName() + "с задержкой " + delay + " ms");
                                boolean result = gatt.discoverServices();
                                if (!result) {Log.e("RRRRRRRRRRRRRR", "обнаружение сервисов не удалось запустить");}
                                discoverServicesRunnable = null;
                            }
                        };
                        handler.postDelayed(discoverServicesRunnable, delay);
                    } else if (bondstate == BluetoothDevice.BOND_BONDING) {
                        // происходит связывание, поэтому дождемся, пока завершится.
                        Log.i("RRRRRRRRRRRRRR", "waiting for bonding to complete");
                    }
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    gatt.close();
                    MainActivity.this.gatt = null;
                    Blue_Conn = false;
                }
            } else {
                gatt.close();
                MainActivity.this.gatt = null;
                Blue_Conn = false;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Status 129 disconnects instead of reading services. On success, the service with
            // MY_SERVICE_UUID supplies both characteristics, and n_msg is reset so the read loop
            // starts over.
            if (status == BluetoothGatt.GATT_SUCCESS || status == 129 /*GATT_INTERNAL_ERROR*/) {
                if (status == 129 /*GATT_INTERNAL_ERROR*/) {
                    Log.e("RRRRRRR", "Ошибка обнаружения службы");
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    }
                    gatt.disconnect();
                    return;
                }
                //  Получаем все службы
                List<BluetoothGattService> services = gatt.getServices();
                Log.i("RRRRRRR", "Обноруженно " + services.size() + " сервисов "+gatt.getDevice().getName());
                // Идем по службам и получаем характеристики
                for (int i = 0; i < services.size(); i++) {
                    Log.i("RRRRRRR", "сервис "+services.get(i).getUuid());

                    if (services.get(i).getUuid().equals(UUID.fromString(MY_SERVICE_UUID))) {  // наш сервис
                          List<BluetoothGattCharacteristic> gattCharacteristics = services.get(i).getCharacteristics();
                        Log.i("RRRRRRR", "обнареженно характеристик "+gattCharacteristics.size());
                        n_msg = 0;
                         for (int k = 0; k < gattCharacteristics.size(); k++) {
                            Log.w("RRRRRRR", "характеристика " + gattCharacteristics.get(k).getUuid().toString());
                            if (gattCharacteristics.get(k).getUuid().toString().equalsIgnoreCase(MY_CHAR_READ_UUID)) {
                                   Log.w("BLE", "read_berem");
                                  mCharacRead= gattCharacteristics.get(k);
                                gatt.setCharacteristicNotification(mCharacRead, true);
                                // 0x2902 is the standard Client Characteristic Configuration
                                // descriptor. Writing ENABLE_NOTIFICATION_VALUE to it, together
                                // with setCharacteristicNotification, turns on change
                                // notifications, and the completed write starts the first read in
                                // onDescriptorWrite.
                                BluetoothGattDescriptor descriptor = mCharacRead.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                gatt.writeDescriptor(descriptor);
                            }
                            if (gattCharacteristics.get(k).getUuid().toString().equalsIgnoreCase(MY_CHAR_WRITE_UUID)) {
                                   Log.w("BLE", "write_berem");
                                  mCharacWrite= gattCharacteristics.get(k);
                             }

                        }
                    }
                }
            } else {
                Log.w("RRRRRRR", "onServicesDiscovered received: " + status);
            }
        }
//***********************************************************************************************
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The descriptor write status is only logged; the read loop starts whatever the status
            // is.
            Log.w("BLE", "Descriptor Write Status: " + status);
            getCharacInfo();
        }
//***********************************************************************************************
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // A notification triggers a fresh read instead of using its own payload. Every value
            // therefore arrives through onCharacteristicRead and is handled by its n_msg step.
            super.onCharacteristicChanged(gatt, characteristic);
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {}
            gatt.readCharacteristic(characteristic);
        }

         // gatt here is the activity's field, not a callback parameter. Nothing is read until the
         // read characteristic is known.
         private void getCharacInfo(){
             if (gatt!= null && mCharacRead != null) {
            if(ActivityCompat.checkSelfPermission(context,Manifest.permission.BLUETOOTH_CONNECT)!=PackageManager.PERMISSION_GRANTED){}
            gatt.readCharacteristic(mCharacRead);
               }
        }
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
             // Each successful read stores the value for the current step and then requests the
             // next one. Steps 0 and 1 store nothing. Steps 2 to 7 fill astra, time_dir,
             // time_pause, color_clock, versia_clock and font_clock, and step 7 also sets
             // flag_get_on for the timer. After step 7 the index keeps rising, and later replies
             // are requested but not stored.
             if (status == BluetoothGatt.GATT_SUCCESS && characteristic.equals(mCharacRead)) {
                   byte[] data = characteristic.getValue();
                  if (data != null && data.length > 0) {
                        switch (n_msg) {
                            case 2:
                                // автомат игр или нет
                              astra=(int) analis_BLE( data);
                                break;
                            case 3:
                            // направление дыма
                                time_dir=(int) analis_BLE( data);
                               break;
                            case 4:
                           // пауза или нет
                                time_pause=(int) analis_BLE( data);
                                break;
                            case 5:
                            // цвет часиков
                                color_clock=(int) analis_BLE( data);
                                break;
                            case 6:
                           // версия часов
                                versia_clock=(int) analis_BLE( data);
                                break;
                            case 7:
                            // шрифт часиков
                                font_clock=(int) analis_BLE( data);
                                 flag_get_on=1;
                                flag_regim_restart=1;
                                 break;
                            }
    // Запрашиваем дальше
                            n_msg++;
                           // The request has the same layout as sendInDevice(n_msg,
                           // COM_GET_PARAM), because 127 << 25 is 0xFE000000. For n_msg 3 the
                           // bytes are 03 00 00 FE. It is built and written here directly rather
                           // than through sendInDevice.
                           int msg = 0xFE000000;
                            byte[] data_rezet=new byte[4];
                            msg=msg | n_msg;
                            data_rezet[3]=(byte) (msg >> 24);
                            data_rezet[2]=(byte) (msg >> 16);
                            data_rezet[1]=(byte) (msg >> 8);
                            data_rezet[0]=(byte) msg;

                         mCharacWrite.setValue(data_rezet);
                        mCharacWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {}
                        gatt.writeCharacteristic(mCharacWrite);

                    }
                 }
          }

        // сброс кэша служб через скрытый метод refresh
        private boolean clearServicesCache() {
            // Calls BluetoothGatt's hidden refresh method by reflection, so discovery reads
            // services from the device instead of a stored list. gatt resolves to the activity's
            // field. Any failure, including a missing method, is logged and returns false.
            boolean result = false;
            try {
                final Method refresh = gatt.getClass().getMethod("refresh");
                if (refresh != null) {
                    result = (Boolean) refresh.invoke(gatt);
                }
            } catch (Exception e) {
                Log.e("RRRRRRRRR", "ERROR: Could not invoke refresh method");
            }
            return result;
        }

    };

  // Таймер для обновления
  //******************************************************************************************************
  private Timer mTimer;
  /**
   * mTimer and its task are replaced together in onCreate and cancelled in onDestroy.
   */
  private MyTimerTask mMyTimerTask;
//*****************************************************************************************************
class MyTimerTask extends TimerTask {

    /**
     * Runs on the timer thread every 100 ms and hands its work to the UI thread. When flag_get_on
     * is 1, it reveals the controls once after a finished read: it marks the link live, stops the
     * scan animation, titles the screen with the device name, shows the time group, and applies
     * colour, font and mode. Then, on every tick, it writes the phone's local time as yyyy.MM.dd
     * HH:mm:ss on the sync button.
     */
    @Override
    public void run() {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
    if(flag_get_on==1)
    {Log.w("timer", "+ flag_get_on"+flag_get_on);
        Blue_Conn=true;
               flag_get_on=0;
               img_scan.clearAnimation();
               img_scan.setVisibility(View.GONE);
        setTitle(""+blue);
               // группа видимости времени/зеро
        grup_time.setVisibility(View.VISIBLE);
               setcolortxt();
               setting_screen();
                }

    Calendar c = Calendar.getInstance();
    String tmp_date = "";
    tmp_date = tmp_date + c.get(Calendar.YEAR)+".";
    // Calendar months are zero-based, hence the +1. Each field below 10 gets a leading zero, so
    // month 3 prints as 03.
    if (c.get(Calendar.MONTH) + 1 < 10) {
        tmp_date = tmp_date + "0" + (c.get(Calendar.MONTH) + 1);
    } else {
        tmp_date = tmp_date + (c.get(Calendar.MONTH) + 1);
    }
    tmp_date = tmp_date + ".";
    if (c.get(Calendar.DATE) < 10) {
        tmp_date = tmp_date + "0" + (c.get(Calendar.DATE));
    } else {
        tmp_date = tmp_date + (c.get(Calendar.DATE));
    }
    tmp_date = tmp_date + " ";
    if (c.get(Calendar.HOUR_OF_DAY) < 10) {
        tmp_date = tmp_date + "0" + (c.get(Calendar.HOUR_OF_DAY));
    } else {
        tmp_date = tmp_date + (c.get(Calendar.HOUR_OF_DAY));
    }
  tmp_date = tmp_date + ":";
    if (c.get(Calendar.MINUTE) < 10) {
        tmp_date = tmp_date + "0" +(c.get(Calendar.MINUTE));
    } else {
        tmp_date = tmp_date +(c.get(Calendar.MINUTE));
    }
    tmp_date = tmp_date + ":";
    if (c.get(Calendar.SECOND) < 10) {
        tmp_date = tmp_date + "0" + (c.get(Calendar.SECOND));
    } else {
        tmp_date = tmp_date + (c.get(Calendar.SECOND));
    }

    SinchTime.setText(tmp_date);



            }
        });
    }
}

        // класс асинхронной загрузки данных из интернета
    private class ProgressTask extends AsyncTask<String, Void, String> {

        /**
         * Runs off the UI thread. On an IOException, the exception's message takes the reply's
         * place and goes through the same checks in onPostExecute.
         */
        @Override
        protected String doInBackground(String... path) {

            String content;

            try{

                content = getContent(path[0]);

            }catch(IOException ex){

                content = ex.getMessage();

            }

            return content;

        }

        @Override
        protected void onPostExecute(String content) {
            // The label is only ever changed to the update prompt. A null reply or one shorter
            // than eight characters leaves it as it is.
            TextView update_txt = findViewById(R.id.update_txt);
            // ответ без номера версии (нет сети, ошибка)
            if (content == null || content.length() < 8) {
                return;
            }
            // Only a reply starting with a digit is parsed. Its first eight characters, as in
            // "12345678\n", become get_version, and a mismatch with versia_prog shows the update
            // text.
            if (Character.isDigit(content.charAt(0))) {
                get_version = Integer.parseInt(content.substring(0,8));

                if(get_version!=versia_prog) {

                    update_txt.setText("ЕСТЬ СВЕЖЕЕ ОБНОВЛЕНИЕ APK, нажми сюда");

                }
            }
        }



        /**
         * Sends a GET with a 10 s read timeout and returns the whole body, each line ending in
         * '\n'. The reader is closed in finally whether reading succeeds or throws, and errors
         * propagate to doInBackground.
         */
        private String getContent(String path) throws IOException {

            BufferedReader reader=null;

            try{

                URL url=new URL(path);

                HttpURLConnection c=(HttpURLConnection)url.openConnection();

                c.setRequestMethod("GET");

                c.setReadTimeout(10000);

                c.connect();

                reader=new BufferedReader(new InputStreamReader(c.getInputStream()));

                StringBuilder buf=new StringBuilder();

                String line;

                while ((line=reader.readLine()) != null) {
                    buf.append(line + "\n");
                }

                return(buf.toString());

            }finally {

                if (reader != null) {    reader.close();   }

            }

        }

    }

}
