/*
 * Drives a taxi driver's workflow against an HTTP dispatch server: pick a taxi service, log in
 * with an access code, poll for free or assigned orders, move an order through its status codes,
 * and meter a trip from GPS. Two timers post work to the main thread. timer2 ticks every second to
 * fold GPS distance into counters and recompute the trip price. timer1 starts only after login and
 * every 10 seconds calls q_update, which rebuilds the screen from the server's reply unless
 * is_q_show is 1. All state lives in shared int and String fields, and each screen is drawn by
 * calling hide_all and then making a few widgets visible. Every request goes through get_http,
 * where an empty result means failure.
 */
package ru.mivator.mivator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity
{

    /**
     * Trip distance in metres, plus the same value in kilometres with one decimal. Both are reset
     * when a trip starts and grow only while is_road is 1.
     */
    public float dist_all, dist_all_km;

    EditText editLogin, editSum, editMsg, editStrname;
    ListView listQueries, listTaxi;
    ArrayAdapter<String> adapter, adapter_taxi;
    ArrayList<String> list_queries, list_taxi;
    AdapterView.OnItemClickListener listQueriesClickListener, listTaxiClickListener;
    TextView textGPS, textRoadInfo, textSum, textTitle, textQueries, textLoginPromt, textQueryInfo, textMsg, textTaxi, textStrname, textTime;

    CheckBox checkBN, checkDisc;

    /**
     * Parallel arrays filled by first_start: item i is the service name shown in listTaxi and its
     * id, which select_taxi stores as the server host.
     */
    public String[] s_taxi_items;
    public String[] s_taxi_id;
    /**
     * Parallel arrays filled by show_queries_list. s_queries_id has one extra last slot holding
     * "-1" for the channel-toggle row, so a list position indexes both arrays directly.
     */
    public String[] s_queries_items;
    public String[] s_queries_id;

    /**
     * Reused dialog builder. show_queries_list sets its message and calls show() each time a
     * server message arrives.
     */
    AlertDialog.Builder form_message;

    /**
     * Latest fix values from get_gps. gps_last_dist adds up the metres between fixes and is set
     * back to 0 at the end of every timer2 tick, so each tick sees only the distance covered since
     * the previous one.
     */
    public double gps_lat, gps_lon;
    public float gps_speed, gps_dist_test, gps_dist_test2, gps_dist_test_km, gps_dist_test2_km, gps_last_dist;

    Timer my_timer1, my_timer2;
    private SoundPool sounds;
    private int sNewQuery;

    /**
     * conf_tv_server is the host used in every request URL. conf_tv_hash is the session token, and
     * it stays empty until login succeeds, which is what the menu actions check.
     */
    public String conf_tv_server, conf_tv_hash, driver_status, driver_balance, driver_break;

    public int conf_is_no_tax, conf_type_calc, conf_newlist_sound;
    /**
     * Login-time tariff read from getparamall. The current_* fields hold a per-order tariff parsed
     * from the order text, and that tariff wins whenever current_min_km is non-zero.
     */
    public int is_action, current_id_query, conf_min_km, conf_min_price, conf_km_price, conf_wait_price;
    public int is_timer1_start, is_timer2_start;
    /**
     * is_q_show set to 1 freezes the periodic refresh while a detail, message or street screen is
     * open. is_my_query remembers that the last poll reported an own order, so the alert sound and
     * the sum reset happen only on the change.
     */
    public int is_q_show, is_my_query, is_wait, count_updates;
    public int current_min_km, current_min_price, current_km_price, current_wait_price, current_query_price, current_hour_price;
    public int current_min_time_work, current_is_time_work, current_time_step;

    /**
     * q_price is the last computed trip price, copied into editSum when the trip ends. road_time
     * and wait_time are whole seconds counted by timer2. is_road = 1 means a trip is being
     * metered.
     */
    public int q_price, road_time, wait_time, is_road;

    Button buttonLogin, buttonTake, buttonBack1, buttonToSmena, buttonPod, buttonConfirm, buttonWithClient, buttonRepeat, buttonCancel;
    Button buttonSum, buttonStrname, buttonBack2, buttonMsg, buttonBack3, buttonWaitStart, buttonWaitStop, buttonRoadEnd;
    Button buttonTime5, buttonTime20, buttonTime10, buttonTime30;

    public boolean is_prev_location;

    Location prev_location;

    LocationManager locationManager;
    LocationListener locationListener;

    RelativeLayout mainRelativeLayout;

    /**
     * last_query_id is the highest order id seen so far and is used to decide when to sound a
     * new-order alert. is_my_channel switches between the own-channel and all-channels query URLs.
     */
    public int is_night, last_query_id, is_my_channel;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        editLogin = findViewById(R.id.editLogin);
        editSum = findViewById(R.id.editSum);
        editStrname = findViewById(R.id.editStrname);
        editMsg = findViewById(R.id.editMsg);
        listQueries = findViewById(R.id.listQueries);
        listTaxi = findViewById(R.id.listTaxi);
        textQueries = findViewById(R.id.textQueries);
        textLoginPromt = findViewById(R.id.textLoginPromt);
        textQueryInfo = findViewById(R.id.textQueryInfo);
        textSum = findViewById(R.id.textSum);
        textTitle = findViewById(R.id.textTitle);
        textStrname = findViewById(R.id.textStrname);
        textMsg = findViewById(R.id.textMsg);
        textGPS = findViewById(R.id.textGPS);
        textRoadInfo = findViewById(R.id.textRoadInfo);
        textTaxi = findViewById(R.id.textTaxi);
        textTime = findViewById(R.id.textTime);
        buttonLogin = findViewById(R.id.buttonLogin);
        buttonTake = findViewById(R.id.buttonTake);
        buttonBack1 = findViewById(R.id.buttonBack1);
        buttonToSmena = findViewById(R.id.buttonToSmena);
        buttonPod = findViewById(R.id.buttonPod);
        buttonConfirm = findViewById(R.id.buttonConfirm);
        buttonWithClient = findViewById(R.id.buttonWithClient);
        buttonRepeat = findViewById(R.id.buttonRepeat);
        buttonCancel = findViewById(R.id.buttonCancel);
        buttonSum = findViewById(R.id.buttonSum);
        buttonStrname = findViewById(R.id.buttonStrname);
        buttonBack2 = findViewById(R.id.buttonBack2);
        buttonMsg = findViewById(R.id.buttonMsg);
        buttonBack3 = findViewById(R.id.buttonBack3);
        buttonWaitStart = findViewById(R.id.buttonWaitStart);
        buttonWaitStop = findViewById(R.id.buttonWaitStop);
        buttonRoadEnd = findViewById(R.id.buttonRoadEnd);
        buttonTime5 = findViewById(R.id.buttonTime5);
        buttonTime10 = findViewById(R.id.buttonTime10);
        buttonTime20 = findViewById(R.id.buttonTime20);
        buttonTime30 = findViewById(R.id.buttonTime30);
        checkBN = findViewById(R.id.checkBN);
        checkDisc = findViewById(R.id.checkDisc);

        // Picks the row layout for the query list from is_night. night() later swaps in a new
        // adapter with the night layout over the same list_queries, so the rows are kept.
        if (1 == is_night)
        {
            list_queries = new ArrayList<>();
            adapter = new ArrayAdapter<>(this, R.layout.list_item_night, list_queries);
            listQueries.setAdapter(adapter);
        }
        else
        {
            list_queries = new ArrayList<>();
            adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, list_queries);
            listQueries.setAdapter(adapter);
        }

        list_taxi = new ArrayList<>();
        // The taxi-service list overrides getView only to paint each row's text blue, reusing the
        // stock row view from super.
        adapter_taxi = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list_taxi)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View view = super.getView(position, convertView, parent);

                TextView textView = view.findViewById(android.R.id.text1);
                textView.setTextColor(Color.BLUE);

                return view;
            }
        };
        listTaxi.setAdapter(adapter_taxi);

        mainRelativeLayout = findViewById(R.id.mainRelativeLayout);

        // Starts every tariff, counter and flag at zero before any timer or listener can fire.
        // is_my_channel starts at 1, so the first poll asks for the own channel.
        current_min_km = 0;
        current_min_price = 0;
        current_km_price = 0;
        current_wait_price = 0;
        current_query_price = 0;
        current_hour_price = 0;
        current_min_time_work = 0;
        current_time_step = 0;

        current_is_time_work = 0;

        is_q_show = 0;
        is_my_query = 0;
        is_wait = 0;
        count_updates = 0;
        is_action = 0;
        is_timer1_start = 0;
        is_timer2_start = 0;
        driver_status = "";
        conf_tv_hash = "";
        gps_speed = 0;
        gps_lat = 0;
        gps_lon = 0;
        gps_dist_test = 0;
        gps_dist_test_km = 0;
        gps_dist_test2 = 0;
        gps_dist_test2_km = 0;
        gps_last_dist = 0;

        road_time = 0;
        wait_time = 0;
        is_road = 0;

        dist_all = 0;
        dist_all_km = 0;

        is_prev_location = false;

        is_night = 0;
        last_query_id = 0;
        is_my_channel = 1;

        listQueriesClickListener = new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showQueryInfo(position);
            }
        };
        listQueries.setOnItemClickListener(listQueriesClickListener);

        listTaxiClickListener = new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                select_taxi(position);
            }
        };
        listTaxi.setOnItemClickListener(listTaxiClickListener);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // One stream only, so a new alert sound takes the place of one still playing. The sound id
        // returned by load is kept for play() calls.
        sounds = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

        sNewQuery = sounds.load(this, R.raw.sound, 1);

        form_message = new AlertDialog.Builder(this);
        form_message.setTitle("Сообщение");
        form_message.setMessage("");
        // The only button just closes the dialog. With setCancelable(false), back or a tap outside
        // cannot close it, so the driver has to acknowledge the message.
        form_message.setPositiveButton("Прочитано", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        form_message.setCancelable(false);


        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                get_gps(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras)
            {
            }

            @Override
            public void onProviderEnabled(String provider)
            {
            }

            @Override
            public void onProviderDisabled(String provider)
            {
            }
        };
        // Minimum time and distance of 0 ask for every GPS fix. Each one goes to get_gps on the
        // listener's thread.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

        // The one-second metering timer runs from creation until onDestroy, whether or not the
        // driver is logged in.
        start_timer2();
    }

    /**
     * Fetches the service list as entries joined by "#####", each "name_____id", and shows it in
     * place of the login widgets. A reply without "#####", including an empty failed reply, leaves
     * the screen as it is.
     */
    public void first_start()
    {
        list_taxi.clear();
        String s_taxi = get_http("http://clients.example/_list_clients.php");
        if (s_taxi.contains("#####"))
        {
            s_taxi_items = s_taxi.split("#####");
            s_taxi_id = new String[s_taxi_items.length];
            for (int i = 0; i < s_taxi_items.length; i++)
            {
                String[] s_taxi_item_split = s_taxi_items[i].split("_____");
                // Index 1 is read without a length check, so every entry must contain "_____". The
                // name then overwrites the raw entry in s_taxi_items.
                s_taxi_id[i] = s_taxi_item_split[1];
                s_taxi_items[i] = s_taxi_item_split[0];
                list_taxi.add(s_taxi_items[i]);
            }

            adapter_taxi.notifyDataSetChanged();

            textLoginPromt.setVisibility(View.INVISIBLE);
            editLogin.setVisibility(View.INVISIBLE);
            buttonLogin.setVisibility(View.INVISIBLE);
            textGPS.setVisibility(View.INVISIBLE);

            listTaxi.setVisibility(View.VISIBLE);
            textTaxi.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves the chosen service id under the same preference key onResume reads. The next launch
     * therefore skips first_start, and the login prompt is shown at once.
     */
    public void select_taxi(int id_taxi)
    {
        conf_tv_server = s_taxi_id[id_taxi];

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor e;

        e = prefs.edit();
        e.putString("conf_tv_server", conf_tv_server);
        // commit() writes synchronously, so the key is stored before the Toast appears.
        e.commit();

        textLoginPromt.setVisibility(View.VISIBLE);
        editLogin.setVisibility(View.VISIBLE);
        buttonLogin.setVisibility(View.VISIBLE);
        textGPS.setVisibility(View.INVISIBLE);

        listTaxi.setVisibility(View.INVISIBLE);
        textTaxi.setVisibility(View.INVISIBLE);

        Toast.makeText(this, "Выбрана служба такси " + s_taxi_items[id_taxi], Toast.LENGTH_LONG).show();
    }

    /**
     * Accumulates the straight-line distance between successive fixes. The first fix only becomes
     * prev_location and adds nothing, because there is nothing to measure from.
     */
    public void get_gps(Location location)
    {
        gps_speed = location.getSpeed();
        gps_lat = location.getLatitude();
        gps_lon = location.getLongitude();

        if (is_prev_location)
        {
            gps_last_dist += location.distanceTo(prev_location);
        }

        prev_location = location;
        is_prev_location = true;
    }

    /**
     * Polls the server every 10 s, starting at once. The Handler is created on the calling thread,
     * the main thread, so q_update runs there and may touch views. is_action gates the work until
     * onResume has run.
     */
    public void start_timer1()
    {
        is_timer1_start = 1;
        my_timer1 = new Timer();
        final Handler uiHandler = new Handler();
        my_timer1.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (is_action == 1)
                        {
                            q_update();
                        }
                    }
                });
            }

        }, 0L, 10 * 1000);
    }

    /**
     * Same Handler pattern as start_timer1, but at a one-second period, because timer2_update
     * treats each tick as exactly one second of speed, road time and wait time.
     */
    public void start_timer2()
    {
        is_timer2_start = 1;
        my_timer2 = new Timer();
        final Handler uiHandler = new Handler();
        my_timer2.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        timer2_update();
                    }
                });
            }

        }, 0L, 1000);
    }

    /**
     * Rounds to the nearest whole number but keeps float type, so callers can divide by 10 without
     * integer truncation. For example, 12.34 becomes 12.0.
     */
    public float my_round(float old_value)
    {
        return Math.round(old_value);
    }

    public int my_round_int(float old_value)
    {
        return Math.round(old_value);
    }

    /**
     * Runs once a second. It updates two distance estimates, and during a trip it also updates
     * time, waiting, distance and price, then clears the per-tick GPS distance.
     */
    public void timer2_update()
    {
        // Estimate 1 integrates speed: metres per second times one second. At 1234 m, 1234/100 =
        // 12.34, rounded to 12, divided by 10 gives 1.2 km.
        gps_dist_test += gps_speed;
        gps_dist_test_km = my_round(gps_dist_test / 100) / 10;

        // Estimate 2 sums real fix-to-fix distance, but only on ticks where the last reported
        // speed is non-zero, so GPS jitter while standing still is ignored.
        if (0 != gps_speed)
        {
            gps_dist_test2 += gps_last_dist;
            gps_dist_test2_km = my_round(gps_dist_test2 / 100) / 10;
        }

        // Shows both estimates side by side. The text is visible only until first_start,
        // select_taxi or login hides textGPS.
        textGPS.setText("Широта - " + Double.toString(gps_lat) + "\nДолгота - " + Double.toString(gps_lon) + "\nСкорость - " + Float.toString(gps_speed) + " м/с - " + Float.toString((float) (gps_speed * 3.6)) + " км/ч" + "\nРасстояние 1 (м) - " + Float.toString(gps_dist_test) + "\nРасстояние 1 (км) - " + Float.toString(gps_dist_test_km) + "\nРасстояние 2 (м) - " + Float.toString(gps_dist_test2) + "\nРасстояние 2 (км) - " + Float.toString(gps_dist_test2_km) + "\n");

        if (1 == is_road)
        {
            road_time++;

            int calc_min_km, calc_min_price, calc_km_price, calc_wait_price;
            int current_price;

            // A per-order tariff parsed by get_current_price overrides the login tariff.
            // current_min_km of 0 means none was found, and show_my_query resets it to 0 before
            // each parse.
            if (current_min_km != 0)
            {
                calc_min_km = current_min_km;
                calc_min_price = current_min_price;
                calc_km_price = current_km_price;
                calc_wait_price = current_wait_price;
            }
            else
            {
                calc_min_km = conf_min_km;
                calc_min_price = conf_min_price;
                calc_km_price = conf_km_price;
                calc_wait_price = conf_wait_price;
            }

            // Only distance gathered while moving counts. Ticks with speed 300 m/s or more are
            // also skipped.
            if (0 != gps_speed && gps_speed < 300)
            {
                dist_all += gps_last_dist;
                dist_all_km = my_round(dist_all / 100) / 10;
            }

            // Waiting ends by itself once speed reaches 20 m/s, and the wait/stop buttons are
            // swapped back. The tick that detects the speed is still counted as a waiting second.
            if (1 == is_wait)
            {
                if (gps_speed >= 20)
                {
                    is_wait = 0;

                    buttonWaitStart.setVisibility(View.VISIBLE);
                    buttonWaitStop.setVisibility(View.INVISIBLE);
                }
                wait_time++;
            }

            if (0 == conf_is_no_tax)
            {
                if (0 == current_is_time_work)
                {
                    // Distance pricing uses kilometres rounded to whole numbers. Example: min_km
                    // 3, min_price 100, km_price 20, 5.4 km rounds to 5. Calc type 1 gives 100 +
                    // (5 - 3) * 20 = 140, and calc type 0 gives 5 * 20 = 100. Anything under 3 km
                    // costs 100.
                    if (my_round_int(dist_all_km) < calc_min_km)
                    {
                        current_price = calc_min_price;
                    }
                    else
                    {
                        if (1 == conf_type_calc)
                        {
                            current_price = calc_min_price + (my_round_int(dist_all_km) - calc_min_km) * calc_km_price;
                        }
                        else
                        {
                            current_price = my_round_int(dist_all_km) * calc_km_price;
                        }
                    }
                }
                else
                {
                    // Hourly pricing charges the minimum block until it has elapsed. Example:
                    // hour_price 600, min_time_work 30 gives 600 * 30 / 60 = 300 for the first
                    // 1800 seconds. The ints are multiplied and then divided as integers.
                    if (road_time < current_min_time_work * 60)
                    {
                        current_price = my_round_int(current_hour_price * current_min_time_work / 60);
                    }
                    else
                    {
                        if (0 != current_time_step)
                        {
                            // After the minimum, whole minutes are rounded up to the next multiple
                            // of time_step. Example: 2820 s is 47 min, and with step 15,
                            // ceil(47/15) = 4 gives 60 min, so 600 * 60 / 60 = 600.
                            current_price = (int) (current_hour_price * (current_time_step * Math.ceil(my_round(road_time / 60) / current_time_step) / 60));
                        }
                        else
                        {
                            // Without a step, whole elapsed minutes are billed pro rata. 47 min at
                            // 600 per hour gives 600 * 47 / 60 = 470.
                            current_price = my_round_int(current_hour_price * (my_round(road_time / 60) / 60));
                        }
                    }
                }
            }
            else
            {
                // With conf_is_no_tax set, distance mode ignores the metered kilometres. It
                // charges the fixed price read from the order's "Сумма - " text, while hourly mode
                // still uses the clock.
                if (0 == current_is_time_work)
                {
                    current_price = current_query_price;
                }
                else
                {
                    if (road_time < current_min_time_work * 60)
                    {
                        current_price = my_round_int(current_hour_price * current_min_time_work / 60);
                    }
                    else
                    {
                        if (0 != current_time_step)
                        {
                            current_price = (int) (current_hour_price * (current_time_step * Math.ceil(my_round(road_time / 60) / current_time_step) / 60));
                        }
                        else
                        {
                            current_price = my_round_int(current_hour_price * (my_round(road_time / 60) / 60));
                        }
                    }
                }
            }
            // Waiting is billed per full minute: wait_time / 60 is already integer division, so
            // 150 s gives 2 * wait_price. The compound += narrows the double result back to int.
            current_price += Math.floor(wait_time / 60) * calc_wait_price;

            q_price = current_price;

            // Two layouts for the trip panel: distance mode shows the km, wait and minimum tariff,
            // and hourly mode shows the hour rate and minimum minutes.
            if (0 == current_is_time_work)
            {
                textRoadInfo.setText("Время поездки - " + my_timeformat(road_time) + "\nОжидание - " + my_timeformat(wait_time) + "\nРасстояние - " + Float.toString(dist_all_km) + " км. (" + Float.toString(dist_all) + " м.)\nСумма - " + Integer.toString(current_price) + " руб.\n----------\nЦена км.: " + Integer.toString(calc_km_price) + " р.,  ожид.: " + Integer.toString(calc_wait_price) + " р.\r\n" + "Минималка - " + Integer.toString(calc_min_km) + " км. / " + Integer.toString(calc_min_price) + " р.\r\n");
            }
            else
            {
                textRoadInfo.setText("Время поездки - " + my_timeformat(road_time) + "\nОжидание - " + my_timeformat(wait_time) + "\nРасстояние - " + Float.toString(dist_all_km) + " км. (" + Float.toString(dist_all) + " м.)\nСумма - " + Integer.toString(current_price) + " руб.\n----------\nПочасовая - " + Integer.toString(current_hour_price) + " руб./час\nМинималка - " + Integer.toString(current_min_time_work) + " мин.\r\n");
            }
        }
        // Cleared on every tick, even outside a trip, so distance gathered between ticks is never
        // counted twice.
        gps_last_dist = 0;
    }

    /**
     * Formats seconds as minutes:seconds, each padded to two digits. 125 gives "02:05". Minutes of
     * 100 or more print with more digits.
     */
    public String my_timeformat(int time_count)
    {
        int i_min = (int) Math.floor(time_count / 60);
        int i_sec = time_count - i_min * 60;
        String s_min;
        String s;

        if (i_min < 10)
        {
            s_min = "0" + Integer.toString(i_min);
        }
        else
        {
            s_min = Integer.toString(i_min);
        }

        if (i_sec < 10)
        {
            s = "0" + Integer.toString(i_sec);
        }
        else
        {
            s = Integer.toString(i_sec);
        }

        return s_min + ":" + s;

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    /**
     * Each branch calls the same helper as its twin menu id. The two settings items build
     * identical intents.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        if (R.id.menu_new_message == item.getItemId())
        {
            show_new_msg();
        }
        else if (R.id.menu_change_street == item.getItemId())
        {
            show_change_strname();
        }
        else if (R.id.menu_settings == item.getItemId())
        {
            // Passes the current flags to Settings as booleans. When that activity returns,
            // onResume reads the preference values back into the 0/1 int fields.
            Intent i = new Intent(this, Settings.class);
            i.putExtra("conf_tv_server", conf_tv_server);
            if (1 == conf_is_no_tax)
            {
                i.putExtra("conf_is_no_tax", true);
            }
            else
            {
                i.putExtra("conf_is_no_tax", false);
            }
            if (1 == conf_type_calc)
            {
                i.putExtra("conf_type_calc", true);
            }
            else
            {
                i.putExtra("conf_type_calc", false);
            }
            if (1 == conf_newlist_sound)
            {
                i.putExtra("conf_newlist_sound", true);
            }
            else
            {
                i.putExtra("conf_newlist_sound", false);
            }

            startActivity(i);
        }
        else if (R.id.menu_help == item.getItemId())
        {
            msg_help();
        }
        else if (R.id.menu_self == item.getItemId())
        {
            msg_self();
        }
        else if (R.id.menu_taxi == item.getItemId())
        {
            show_taxi_select();
        }
        else if (R.id.menu_night == item.getItemId())
        {
            night();
        }
        else if (R.id.menu_night2 == item.getItemId())
        {
            night();
        }
        else if (R.id.menu_break == item.getItemId())
        {
            msg_break();
        }
        else if (R.id.menu_settings2 == item.getItemId())
        {
            Intent i = new Intent(this, Settings.class);
            i.putExtra("conf_tv_server", conf_tv_server);
            if (1 == conf_is_no_tax)
            {
                i.putExtra("conf_is_no_tax", true);
            }
            else
            {
                i.putExtra("conf_is_no_tax", false);
            }
            if (1 == conf_type_calc)
            {
                i.putExtra("conf_type_calc", true);
            }
            else
            {
                i.putExtra("conf_type_calc", false);
            }
            if (1 == conf_newlist_sound)
            {
                i.putExtra("conf_newlist_sound", true);
            }
            else
            {
                i.putExtra("conf_newlist_sound", false);
            }
            startActivity(i);
        }
        else if (R.id.menu_taxi2 == item.getItemId())
        {
            show_taxi_select();
        }

        return true;
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // Read on every resume so that a service chosen in select_taxi, or flags changed in
        // Settings, take effect at once. An empty server id means no service has been chosen yet.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        conf_tv_server = prefs.getString("conf_tv_server", "");

        if (conf_tv_server.equals(""))
        {
            first_start();
        }

        if (prefs.getBoolean("conf_is_no_tax", false))
        {
            conf_is_no_tax = 1;
        }
        else
        {
            conf_is_no_tax = 0;
        }

        if (prefs.getBoolean("conf_type_calc", false))
        {
            conf_type_calc = 1;
        }
        else
        {
            conf_type_calc = 0;
        }

        if (prefs.getBoolean("conf_newlist_sound", false))
        {
            conf_newlist_sound = 1;
        }
        else
        {
            conf_newlist_sound = 0;
        }

        // Opens the gate in start_timer1's task. Until the first onResume, timer ticks do nothing.
        is_action = 1;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The flags guard the cancel calls, because my_timer1 exists only after a successful
        // login. Location updates and the sound pool are released with the activity.
        if (is_timer1_start == 1)
        {
            my_timer1.cancel();
            my_timer1.purge();
        }
        if (is_timer2_start == 1)
        {
            my_timer2.cancel();
            my_timer2.purge();
        }
        locationManager.removeUpdates(locationListener);
        sounds.release();
    }


    /**
     * Login is a chain of requests. The code is exchanged for a hash, the hash fetches the tariff,
     * then balance and break state, and the polling timer starts only at the end.
     */
    public void onLoginClick(View v)
    {
        String s_allparam;
        String[] s_params;
        String conf_tv_code;

        conf_tv_code = editLogin.getText().toString();
        try
        {
            // The typed code is URL-encoded so spaces or symbols cannot break the query string. If
            // encoding fails, the raw text is sent.
            conf_tv_code = URLEncoder.encode(conf_tv_code, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
        }
        conf_tv_hash = get_http("http://" + conf_tv_server + "/gethash/?code=" + conf_tv_code);

        s_allparam = get_http("http://" + conf_tv_server + "/?inet_hash=" + conf_tv_hash + "&getparamall");

        if (s_allparam != "")
        {

            // This exact server text means a wrong code. The hash is cleared so the rest of the
            // screen still acts as logged out.
            if (s_allparam.equals("ERROR: not found driver"))
            {
                conf_tv_hash = "";
                Toast.makeText(this, "Неправильно введен код доступа!", Toast.LENGTH_LONG).show();
            }
            else
            {
                s_params = s_allparam.split("###");

                conf_min_km = 0;
                conf_min_price = 0;
                conf_km_price = 0;
                conf_wait_price = 0;

                // The tariff is four "###"-separated integers in the order min km, min price, km
                // price, wait price. With three parts or fewer, the zeros set above stay in place.
                if (s_params.length > 3)
                {
                    conf_min_km = Integer.parseInt(s_params[0]);
                    conf_min_price = Integer.parseInt(s_params[1]);
                    conf_km_price = Integer.parseInt(s_params[2]);
                    conf_wait_price = Integer.parseInt(s_params[3]);
                }

                driver_balance = get_http("http://" + conf_tv_server + "/?inet_hash=" + conf_tv_hash + "&getbalance");
                driver_break = get_http("http://" + conf_tv_server + "/?inet_hash=" + conf_tv_hash + "&getbreak");

                textLoginPromt.setVisibility(View.INVISIBLE);
                editLogin.setVisibility(View.INVISIBLE);
                buttonLogin.setVisibility(View.INVISIBLE);
                textGPS.setVisibility(View.INVISIBLE);

                update_title();

                start_timer1();
            }
        }
        else
        {
            conf_tv_hash = "";
            Toast.makeText(this, "Ошибка при подключении к серверу!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fetches a URL and returns the whole body decoded as windows-1251, reading it in 40000-char
     * chunks until read returns -1. Any exception returns an empty string, which every caller
     * treats as failure.
     */
    public String get_http(String s_url)
    {
        String s_result = "";
        try
        {
            URL url = new URL(s_url);
            URLConnection conn = url.openConnection();
            InputStreamReader rd = new InputStreamReader(conn.getInputStream(), "windows-1251");
            StringBuilder allpage = new StringBuilder();
            int n = 0;
            char[] buffer = new char[40000];
            while (n >= 0)
            {
                n = rd.read(buffer, 0, buffer.length);
                if (n > 0)
                {
                    allpage.append(buffer, 0, n);
                }
            }
            rd.close();
            s_result = allpage.toString();
            return s_result;
        }
        catch (Exception e)
        {
        }
        return s_result;
    }


    /**
     * Skips the rebuild while a detail or input screen is open, so the 10-second poll does not
     * wipe what the driver is looking at or typing.
     */
    public void q_update()
    {
        if (is_q_show == 0)
        {
            show_queries_list();
        }
    }

    /**
     * Polls balance, break state and the order feed, then draws either the free-order list or the
     * driver's own order. An empty feed reply leaves the screen unchanged but still refreshes the
     * title.
     */
    public void show_queries_list()
    {
        String s_queries_info2;
        String s_queries_info2_wflags, s_query_item_split[], s_is_my_query, s_on_smena, s_msg, s_coords;
        int i, i_start;
        int max_current_id = 0;

        count_updates++;

        // Sends the last GPS fix with each poll as "lat_lon". It is 0_0 until the first fix
        // arrives.
        s_coords = "coords=" + Double.toString(gps_lat) + "_" + Double.toString(gps_lon);

        driver_balance = get_http("http://" + conf_tv_server + "/?inet_hash=" + conf_tv_hash + "&getbalance");
        driver_break = get_http("http://" + conf_tv_server + "/?inet_hash=" + conf_tv_hash + "&getbreak");

        if (1 == is_my_channel)
        {
            s_queries_info2 = get_http("http://" + conf_tv_server + "/?inet_hash=" + conf_tv_hash + "&info2&qqq&" + s_coords + "&mychannel");
        }
        else
        {
            s_queries_info2 = get_http("http://" + conf_tv_server + "/?inet_hash=" + conf_tv_hash + "&info2&qqq&" + s_coords);
        }

        if (!s_queries_info2.equals(""))
        {
            // first char: own query flag, second char: on-shift flag, then the payload
            s_is_my_query = s_queries_info2.substring(0, 1);
            s_queries_info2_wflags = s_queries_info2.substring(1);

            s_on_smena = s_queries_info2_wflags.substring(0, 1);
            s_queries_info2_wflags = s_queries_info2_wflags.substring(1);

            // An optional server message sits between "<" and ">". It is shown in a dialog with
            // the alert sound and then cut out, so the rest of the payload parses as usual.
            i_start = s_queries_info2_wflags.indexOf("<");

            if (i_start != -1)
            {
                s_msg = s_queries_info2_wflags.substring(i_start + 1);
                s_msg = s_msg.substring(0, s_msg.indexOf(">") - 1);
                s_msg = s_msg.replaceAll("------", "");
                s_msg = s_msg.trim();
                form_message.setMessage(s_msg);
                form_message.show();

                sounds.play(sNewQuery, 1, 1, 0, 0, 1);

                s_queries_info2_wflags = s_queries_info2_wflags.substring(0, i_start);
            }


            if (s_is_my_query.equals("0"))
            {
                if (s_on_smena.equals("1"))
                {
                    driver_status = "Свободен";
                }
                else
                {
                    driver_status = "Не на смене";
                }

                is_my_query = 0;
                list_queries.clear();
                // Free orders are joined by "###", each as "id|a|b", and shown as "a - b". A
                // single order without "###" falls to the "no orders" branch.
                if (s_queries_info2_wflags.contains("###"))
                {
                    s_queries_items = s_queries_info2_wflags.split("###");
                    s_queries_id = new String[s_queries_items.length + 1];
                    for (i = 0; i < s_queries_items.length; i++)
                    {
                        s_query_item_split = s_queries_items[i].split("\\|");
                        s_queries_id[i] = s_query_item_split[0];
                        s_queries_items[i] = s_query_item_split[1] + " - " + s_query_item_split[2];
                        list_queries.add(s_queries_items[i]);

                        if (Integer.parseInt(s_queries_id[i]) > max_current_id)
                        {
                            max_current_id = Integer.parseInt(s_queries_id[i]);
                        }
                    }

                    // The extra last row, with id "-1", switches between own-channel and
                    // all-channel lists when tapped. Its label names the view it will switch to.
                    if (1 == is_my_channel)
                    {
                        s_queries_id[s_queries_items.length] = "-1";
                        list_queries.add("Показать все каналы");
                    }
                    else
                    {
                        s_queries_id[s_queries_items.length] = "-1";
                        list_queries.add("Показать мой канал");
                    }

                    adapter.notifyDataSetChanged();

                    textQueries.setText("Свободные заявки:");

                    hide_all();
                    listQueries.setVisibility(View.VISIBLE);
                    textQueries.setVisibility(View.VISIBLE);

                    // Sound only when a higher order id appears than any seen before. Re-polls of
                    // the same list, or lists with only older ids, stay silent.
                    if (max_current_id > last_query_id)
                    {
                        last_query_id = max_current_id;
                        //звуковое оповещение о новой заявке
                        if (1 == conf_newlist_sound)
                        {
                            sounds.play(sNewQuery, 1, 1, 0, 0, 1);
                        }
                    }
                }
                else
                {
                    hide_all();
                    textQueries.setText("Нет заявок");
                    textQueries.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // The sound and the clearing of editSum happen only on the change from no own
                // order to an own order. Later polls keep whatever the driver typed or
                // onRoadEndClick filled in.
                if (is_my_query == 0)
                {
                    sounds.play(sNewQuery, 1, 1, 0, 0, 1);
                    editSum.setText("");
                }
                is_my_query = 1;
                // During a trip, only the status text is taken, so the trip panel drawn by
                // onWithClientClick is not replaced by the order view.
                if (is_road == 0)
                {
                    show_my_query(s_queries_info2_wflags);
                }
                else
                {
                    extract_status(s_queries_info2_wflags);
                }
            }
        }

        update_title();
    }

    /**
     * Handles a tap on a free-order row. The toggle row reloads the list for the other channel.
     * Any other row opens the order's details and freezes polling with is_q_show.
     */
    public void showQueryInfo(int id_query)
    {
        String s_query_info, s_on_smena, s_query_info_wonsmena;

        current_id_query = id_query;

        if ("-1" == s_queries_id[id_query])
        {
            is_my_channel = 1 - is_my_channel;
            show_queries_list();
        }
        else
        {
            is_q_show = 1;

            s_query_info = get_http("http://" + conf_tv_server + "/?inet_hash=" + conf_tv_hash + "&infoquery2&id_query=" + s_queries_id[id_query]);

            // An empty reply unfreezes polling and redraws the list at once.
            if (s_query_info.equals(""))
            {
                current_id_query = 0;
                is_q_show = 0;
                q_update();
            }
            else
            {

                // The first character of the detail reply is the on-shift flag. It decides whether
                // the driver sees the take button or the button asking to go on shift.
                s_on_smena = s_query_info.substring(0, 1);
                s_query_info_wonsmena = s_query_info.substring(1);

                textQueries.setText("Информация по заявке:");
                textQueryInfo.setText(s_query_info_wonsmena);

                hide_all();
                textQueryInfo.setVisibility(View.VISIBLE);
                buttonBack1.setVisibility(View.VISIBLE);
                if (s_on_smena.equals("1"))
                {
                    buttonTake.setVisibility(View.VISIBLE);
                }
                else
                {
                    buttonToSmena.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void onBack1Click(View v)
    {
        current_id_query = 0;
        is_q_show = 0;
        q_update();
    }

    public void onToSmenaClick(View v)
    {
        String s_result;

        s_result = get_http("http://" + conf_tv_server + "/?inet_hash=" + conf_tv_hash + "&set_status=1000");

        if (s_result.equals(""))
        {
            Toast.makeText(this, "Не удалось отправить сообщение", Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, "Сообщение отправлено", Toast.LENGTH_LONG).show();
        }

        current_id_query = 0;
        is_q_show = 0;
        q_update();
    }

    public void onTakeClick(View v)
    {
        String s_result;

        // current_id_query is the row position saved by showQueryInfo, mapped here to the server
        // id through s_queries_id.
        s_result = get_http("http://" + conf_tv_server + "/?inet_hash=" + conf_tv_hash + "&set_status=100&id_query=" + s_queries_id[current_id_query]);

        if (s_result.equals(""))
        {
            Toast.makeText(this, "Не удалось отправить сообщение", Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, "Сообщение отправлено", Toast.LENGTH_LONG).show();
        }

        current_id_query = 0;
        is_q_show = 0;
        q_update();
    }

    /**
     * Draws the driver's own order. The first two characters are a status code that chooses the
     * action buttons, and the rest is the order text, which may carry a "{...}" tariff.
     */
    public void show_my_query(String s_query_info2)
    {
        String s_query_status = s_query_info2.substring(0, 2);
        String s_query = s_query_info2.substring(2);
        int i_pos;

        // The per-order tariff is cleared before parsing, so an order without "{...}" falls back
        // to the login tariff in timer2_update.
        current_min_km = 0;
        current_min_price = 0;
        current_km_price = 0;
        current_wait_price = 0;
        current_query_price = 0;
        current_hour_price = 0;
        current_min_time_work = 0;
        current_time_step = 0;

        get_current_price(s_query);
        extract_status(s_query);

        // Everything from the first "{" on is cut from the displayed text, so the tariff block is
        // never shown to the driver.
        i_pos = s_query.indexOf("{");
        if (-1 == i_pos)
        {
            i_pos = s_query.length();
        }
        String s_query_wprice = s_query.substring(0, i_pos);
        s_query_wprice = s_query_wprice.trim();

        hide_all();

        textQueries.setText("Выполняемая заявка:");
        textQueries.setVisibility(View.VISIBLE);

        textQueryInfo.setText(s_query_wprice);
        textQueryInfo.setVisibility(View.VISIBLE);

        // Codes 12 and 27 show the pod/confirm buttons and the time buttons. Codes 10, 13, 24 and
        // 22 show with-client, repeat and cancel. Code 14 shows the sum entry. Any other code
        // leaves only the order text.
        if (s_query_status.equals("12") || s_query_status.equals("27"))
        {
            buttonPod.setVisibility(View.VISIBLE);
            buttonConfirm.setVisibility(View.VISIBLE);

            buttonTime5.setVisibility(View.VISIBLE);
            buttonTime10.setVisibility(View.VISIBLE);
            buttonTime20.setVisibility(View.VISIBLE);
            buttonTime30.setVisibility(View.VISIBLE);

            textTime.setVisibility(View.VISIBLE);
        }
        else if (s_query_status.equals("10") || s_query_status.equals("13") || s_query_status.equals("24") || s_query_status.equals("22"))
        {
            buttonWithClient.setVisibility(View.VISIBLE);
            buttonRepeat.setVisibility(View.VISIBLE);
            buttonCancel.setVisibility(View.VISIBLE);
        }
        else if (s_query_status.equals("14"))
        {
            textSum.setVisibility(View.VISIBLE);
            editSum.setVisibility(View.VISIBLE);
            buttonSum.setVisibility(View.VISIBLE);
            checkBN.setVisibility(View.VISIBLE);
            checkDisc.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the order's tariff, hourly flag and fixed price from its text. The price is read from
     * the digits right after "Сумма - ", so "Сумма - 350 руб." gives 350.
     */
    public void get_current_price(String s_text)
    {
        String s_price = "";
        int i_start, i_end;
        String s_temp_price;
        String[] s_params;

        i_start = s_text.indexOf("{");

        if (-1 != i_start)
        {
            s_temp_price = s_text.substring(i_start + 1);
            i_end = s_temp_price.indexOf("}");

            if (-1 != i_end)
            {
                s_price = s_temp_price.substring(0, i_end);
            }
        }

        //min_km.min_price.km_price.wait_price.hour_price.min_time.time_step

        if (!s_price.equals(""))
        {
            // The dot-separated block must have all seven integer fields, because each index is
            // parsed with no length check.
            s_params = s_price.split("\\.");

            current_min_km = Integer.parseInt(s_params[0]);
            current_min_price = Integer.parseInt(s_params[1]);
            current_km_price = Integer.parseInt(s_params[2]);
            current_wait_price = Integer.parseInt(s_params[3]);
            current_hour_price = Integer.parseInt(s_params[4]);
            current_min_time_work = Integer.parseInt(s_params[5]);
            current_time_step = Integer.parseInt(s_params[6]);
        }

        // The hourly branch in timer2_update is chosen purely by this marker text appearing
        // anywhere in the order.
        if (s_text.indexOf("(почасовая)") == -1)
        {
            current_is_time_work = 0;
        }
        else
        {
            current_is_time_work = 1;
        }

        String s_price2;
        String s_temp;
        String s_char;
        int i_start2, i;

        i_start2 = s_text.indexOf("Сумма - ");
        s_price2 = "";
        if (-1 != i_start2)
        {
            // 8 is the length of the "Сумма - " prefix, so reading starts at the first character
            // of the amount.
            s_price2 = s_text.substring(i_start2 + 8);
        }

        s_temp = "";
        for (i = 0; i < s_price2.length(); i++)
        {
            s_char = s_price2.substring(i, i + 1);

            if (s_char.equals("0") || s_char.equals("1") || s_char.equals("2") || s_char.equals("3") || s_char.equals("4") || s_char.equals("5") || s_char.equals("6") || s_char.equals("7") || s_char.equals("8") || s_char.equals("9"))
            {
                s_temp = s_temp + s_char;
            }
            else
            {
                break;
            }
        }

        // current_query_price changes only when at least one digit was read. Otherwise it keeps
        // the 0 set by show_my_query.
        if (s_temp != "")
        {
            current_query_price = Integer.parseInt(s_temp);
        }
    }

    /**
     * Sends a status code and returns the raw reply, so callers can check for the empty-string
     * failure before changing local state.
     */
    public String set_status(String s_status)
    {
        String s_result;

        s_result = get_http("http://" + conf_tv_server + "/?inet_hash=" + conf_tv_hash + "&set_status=" + s_status);

        if (s_result.equals(""))
        {
            Toast.makeText(this, "Не удалось отправить сообщение", Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, "Сообщение отправлено", Toast.LENGTH_LONG).show();
        }

        return s_result;
    }

    public void onPodClick(View v)
    {
        set_status("6");
    }

    public void onConfirmClick(View v)
    {
        set_status("104");
    }

    public void onWithClientClick(View v)
    {
        // The trip starts locally only if the server accepted status 5. Counters are zeroed so
        // timer2 meters from this moment.
        if (!set_status("5").equals(""))
        {
            is_road = 1;
            road_time = 0;
            wait_time = 0;
            dist_all = 0;
            dist_all_km = 0;

            hide_all();

            buttonWithClient.setVisibility(View.INVISIBLE);
            buttonRepeat.setVisibility(View.INVISIBLE);
            buttonCancel.setVisibility(View.INVISIBLE);

            textRoadInfo.setVisibility(View.VISIBLE);
            buttonWaitStart.setVisibility(View.VISIBLE);
            buttonRoadEnd.setVisibility(View.VISIBLE);

            textQueries.setText("Поездка:");
            textQueries.setVisibility(View.VISIBLE);
        }
    }

    public void onRepeatClick(View v)
    {
        set_status("102");
    }

    public void onCancelClick(View v)
    {
        set_status("103");
    }

    /**
     * Sends the final sum typed or prefilled in editSum. The checkboxes add payment-type and
     * discount flags to the query.
     */
    public void onSumClick(View v)
    {
        String s_summ2, s_dist_all_km, s_road_time, s_wait_time;
        String s_add = "";

        s_summ2 = editSum.getText().toString();
        s_dist_all_km = "";
        s_wait_time = "";
        s_road_time = "";

        if (checkBN.isChecked())
        {
            s_add = s_add + "&id_type=1";
        }

        if (checkDisc.isChecked())
        {
            s_add = s_add + "&id_discount=1";
        }


        if (get_http("http://" + conf_tv_server + "/?inet_hash=" + conf_tv_hash + s_add + "&set_status=101&summ=" + s_summ2 + "&km=" + s_dist_all_km + "&wait_time=" + s_wait_time + "&road_time=" + s_road_time).equals(""))
        {
            Toast.makeText(this, "Не удалось отправить сообщение", Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, "Сообщение отправлено", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hides every widget of every screen. Callers then show only what they need, which keeps
     * screens from overlapping. The title, the taxi list and the login widgets are not touched
     * here.
     */
    public void hide_all()
    {
        textQueryInfo.setVisibility(View.INVISIBLE);
        buttonTake.setVisibility(View.INVISIBLE);
        buttonBack1.setVisibility(View.INVISIBLE);
        buttonToSmena.setVisibility(View.INVISIBLE);
        listQueries.setVisibility(View.INVISIBLE);
        buttonPod.setVisibility(View.INVISIBLE);
        buttonConfirm.setVisibility(View.INVISIBLE);
        buttonWithClient.setVisibility(View.INVISIBLE);
        buttonRepeat.setVisibility(View.INVISIBLE);
        buttonCancel.setVisibility(View.INVISIBLE);
        editSum.setVisibility(View.INVISIBLE);
        buttonSum.setVisibility(View.INVISIBLE);
        checkBN.setVisibility(View.INVISIBLE);
        checkDisc.setVisibility(View.INVISIBLE);
        textSum.setVisibility(View.INVISIBLE);
        textQueries.setVisibility(View.INVISIBLE);

        textStrname.setVisibility(View.INVISIBLE);
        editStrname.setVisibility(View.INVISIBLE);
        buttonStrname.setVisibility(View.INVISIBLE);
        buttonBack2.setVisibility(View.INVISIBLE);
        textMsg.setVisibility(View.INVISIBLE);
        editMsg.setVisibility(View.INVISIBLE);
        buttonMsg.setVisibility(View.INVISIBLE);
        buttonBack3.setVisibility(View.INVISIBLE);

        textRoadInfo.setVisibility(View.INVISIBLE);
        buttonWaitStart.setVisibility(View.INVISIBLE);
        buttonWaitStop.setVisibility(View.INVISIBLE);
        buttonRoadEnd.setVisibility(View.INVISIBLE);

        buttonTime5.setVisibility(View.INVISIBLE);
        buttonTime10.setVisibility(View.INVISIBLE);
        buttonTime20.setVisibility(View.INVISIBLE);
        buttonTime30.setVisibility(View.INVISIBLE);

        textTime.setVisibility(View.INVISIBLE);
    }


    /**
     * Opens the street-name form only after login. is_q_show freezes polling so the 10-second
     * refresh does not hide the form while the driver types.
     */
    public void show_change_strname()
    {
        if (conf_tv_hash.equals(""))
        {
            Toast.makeText(this, "Доступно после ввода кода доступа", Toast.LENGTH_LONG).show();
        }
        else
        {
            hide_all();

            is_q_show = 1;
            editStrname.setText("");
            textStrname.setVisibility(View.VISIBLE);
            editStrname.setVisibility(View.VISIBLE);
            buttonStrname.setVisibility(View.VISIBLE);
            buttonBack2.setVisibility(View.VISIBLE);
        }
    }


    public void onBack2Click(View v)
    {
        is_q_show = 0;
        q_update();
    }

    /**
     * Takes the text after "Статус:" (7 characters) up to the next newline as driver_status.
     * Without that newline the status stays as it was.
     */
    public void extract_status(String s_text)
    {
        int i_pos1, i_pos2;
        String s_text2, s_text3;

        i_pos1 = s_text.indexOf("Статус:");
        if (i_pos1 != -1)
        {
            s_text2 = s_text.substring(i_pos1 + 7);
            i_pos2 = s_text2.indexOf("\n");
            if (i_pos2 != -1)
            {
                s_text3 = s_text2.substring(0, i_pos2);
                driver_status = s_text3.trim();

                update_title();
            }
        }
    }

    /**
     * A break flag of "1" overrides the text status. "GPS: OK" appears once any non-zero latitude
     * has been received.
     */
    public void update_title()
    {
        String s_gps = "";
        if (0 != gps_lat)
        {
            s_gps = "  |  GPS: OK";
        }

        if (driver_break.equals("1"))
        {
            textTitle.setText("Статус: Перерыв  |  Долг: " + driver_balance + s_gps);
        }
        else
        {
            textTitle.setText("Статус: " + driver_status + "  |  Долг: " + driver_balance + s_gps);
        }
        textTitle.setVisibility(View.VISIBLE);
    }

    public void onStrnameClick(View v)
    {
        String s_text_msg, s_text_msg2;

        s_text_msg = editStrname.getText().toString();
        s_text_msg2 = "";

        try
        {
            // The street text is URL-encoded as UTF-8 before it goes into the query. If encoding
            // fails, an empty value is sent.
            s_text_msg2 = URLEncoder.encode(s_text_msg, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
        }

        if (get_http("http://" + conf_tv_server + "/?inet_hash=" + conf_tv_hash + "&set_status=2003&strname=" + s_text_msg2 + "&android=1").equals(""))
        {
            Toast.makeText(this, "Не удалось отправить сообщение", Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, "Сообщение отправлено", Toast.LENGTH_LONG).show();
        }


        // Unfreezes polling and redraws at once, whether or not the send worked.
        is_q_show = 0;
        q_update();
    }

    public void show_new_msg()
    {
        if (conf_tv_hash.equals(""))
        {
            Toast.makeText(this, "Доступно после ввода кода доступа", Toast.LENGTH_LONG).show();
        }
        else
        {
            hide_all();

            is_q_show = 1;
            editMsg.setText("");
            textMsg.setVisibility(View.VISIBLE);
            editMsg.setVisibility(View.VISIBLE);
            buttonMsg.setVisibility(View.VISIBLE);
            buttonBack3.setVisibility(View.VISIBLE);
        }
    }


    public void onBack3Click(View v)
    {
        is_q_show = 0;
        q_update();
    }

    /**
     * Sends free text to the server with status 1001, in the same strname parameter the street
     * form uses, then returns to the polled screen.
     */
    public void onMsgClick(View v)
    {
        String s_text_msg, s_text_msg2;

        s_text_msg = editMsg.getText().toString();
        s_text_msg2 = "";

        try
        {
            s_text_msg2 = URLEncoder.encode(s_text_msg, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
        }

        if (get_http("http://" + conf_tv_server + "/?inet_hash=" + conf_tv_hash + "&set_status=1001&strname=" + s_text_msg2 + "&android=1").equals(""))
        {
            Toast.makeText(this, "Не удалось отправить сообщение", Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, "Сообщение отправлено", Toast.LENGTH_LONG).show();
        }


        is_q_show = 0;
        q_update();
    }

    void msg_help()
    {
        if (conf_tv_hash.equals(""))
        {
            Toast.makeText(this, "Доступно после ввода кода доступа", Toast.LENGTH_LONG).show();
        }
        else
        {
            if (get_http("http://" + conf_tv_server + "/?inet_hash=" + conf_tv_hash + "&set_status=1003").equals(""))
            {
                Toast.makeText(this, "Не удалось отправить сообщение", Toast.LENGTH_LONG).show();
            }
            else
            {
                Toast.makeText(this, "Сообщение отправлено", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * On success this starts trip metering exactly as onWithClientClick does, with no order being
     * picked first.
     */
    void msg_self()
    {
        if (conf_tv_hash.equals(""))
        {
            Toast.makeText(this, "Доступно после ввода кода доступа", Toast.LENGTH_LONG).show();
        }
        else
        {
            if (get_http("http://" + conf_tv_server + "/?inet_hash=" + conf_tv_hash + "&set_status=1002").equals(""))
            {
                Toast.makeText(this, "Не удалось отправить сообщение", Toast.LENGTH_LONG).show();
            }
            else
            {
                is_road = 1;
                road_time = 0;
                wait_time = 0;
                dist_all = 0;
                dist_all_km = 0;

                hide_all();

                buttonWithClient.setVisibility(View.INVISIBLE);
                buttonRepeat.setVisibility(View.INVISIBLE);
                buttonCancel.setVisibility(View.INVISIBLE);

                textRoadInfo.setVisibility(View.VISIBLE);
                buttonWaitStart.setVisibility(View.VISIBLE);
                buttonRoadEnd.setVisibility(View.VISIBLE);

                textQueries.setText("Поездка:");
                textQueries.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Waiting seconds are counted by timer2_update only while is_road is 1. Pressing wait outside
     * a trip only swaps the buttons.
     */
    public void onWaitStartClick(View v)
    {
        is_wait = 1;
        buttonWaitStart.setVisibility(View.INVISIBLE);
        buttonWaitStop.setVisibility(View.VISIBLE);
    }

    public void onWaitStopClick(View v)
    {
        is_wait = 0;
        buttonWaitStart.setVisibility(View.VISIBLE);
        buttonWaitStop.setVisibility(View.INVISIBLE);
    }

    /**
     * Freezes the meter and copies the last price into editSum. The following refresh shows the
     * sum entry, and editSum is kept because is_my_query is already 1.
     */
    public void onRoadEndClick(View v)
    {
        is_road = 0;
        is_wait = 0;

        editSum.setText(Integer.toString(q_price));

        q_update();
    }

    /**
     * Changing service is allowed only before login, because conf_tv_hash belongs to the chosen
     * server.
     */
    public void show_taxi_select()
    {
        if (conf_tv_hash.equals(""))
        {
            first_start();
        }
        else
        {
            Toast.makeText(this, "Доступно до ввода кода доступа", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * The four time buttons differ only in the time value sent with status 2004.
     */
    public void onTime5Click(View v)
    {
        if (get_http("http://" + conf_tv_server + "/?inet_hash=" + conf_tv_hash + "&set_status=2004&time=5").equals(""))
        {
            Toast.makeText(this, "Не удалось отправить сообщение", Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, "Сообщение отправлено", Toast.LENGTH_LONG).show();
        }
    }

    public void onTime10Click(View v)
    {
        if (get_http("http://" + conf_tv_server + "/?inet_hash=" + conf_tv_hash + "&set_status=2004&time=10").equals(""))
        {
            Toast.makeText(this, "Не удалось отправить сообщение", Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, "Сообщение отправлено", Toast.LENGTH_LONG).show();
        }
    }

    public void onTime20Click(View v)
    {
        if (get_http("http://" + conf_tv_server + "/?inet_hash=" + conf_tv_hash + "&set_status=2004&time=20").equals(""))
        {
            Toast.makeText(this, "Не удалось отправить сообщение", Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, "Сообщение отправлено", Toast.LENGTH_LONG).show();
        }
    }

    public void onTime30Click(View v)
    {
        if (get_http("http://" + conf_tv_server + "/?inet_hash=" + conf_tv_hash + "&set_status=2004&time=30").equals(""))
        {
            Toast.makeText(this, "Не удалось отправить сообщение", Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, "Сообщение отправлено", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Switches the screen to dark colours by replacing the list adapter with the night row layout
     * over the same data. No code here switches back.
     */
    public void night()
    {
        is_night = 1;

        adapter = new ArrayAdapter<String>(this, R.layout.list_item_night, list_queries);
        listQueries.setAdapter(adapter);

        textTitle.setBackgroundColor(Color.BLACK);
        mainRelativeLayout.setBackgroundColor(Color.rgb(51, 51, 51));
        listQueries.setBackgroundColor(Color.rgb(51, 51, 51));

        textQueries.setTextColor(Color.WHITE);
        textLoginPromt.setTextColor(Color.WHITE);
        textQueryInfo.setTextColor(Color.WHITE);
        textSum.setTextColor(Color.WHITE);
        textTitle.setTextColor(Color.WHITE);
        textStrname.setTextColor(Color.WHITE);
        textMsg.setTextColor(Color.WHITE);
        textGPS.setTextColor(Color.WHITE);
        textRoadInfo.setTextColor(Color.WHITE);
        textTaxi.setTextColor(Color.WHITE);

        textTime.setTextColor(Color.WHITE);

        checkBN.setTextColor(Color.WHITE);
        checkDisc.setTextColor(Color.WHITE);

        Toast.makeText(this, "Ночной режим", Toast.LENGTH_LONG).show();
    }

    /**
     * Toggles the break. If on break, it sends 2002. If free, it sends 2001. In any other status
     * no request is made, s_result stays empty, and the failure toast is shown.
     */
    void msg_break()
    {
        if (conf_tv_hash.equals(""))
        {
            Toast.makeText(this, "Доступно после ввода кода доступа", Toast.LENGTH_LONG).show();
        }
        else
        {
            String s_result = "";

            if (driver_break.equals("1"))
            {
                s_result = get_http("http://" + conf_tv_server + "/?inet_hash=" + conf_tv_hash + "&set_status=2002");
            }
            else if (driver_status.equals("Свободен"))
            {
                s_result = get_http("http://" + conf_tv_server + "/?inet_hash=" + conf_tv_hash + "&set_status=2001");
            }

            if (s_result.equals(""))
            {
                Toast.makeText(this, "Не удалось отправить сообщение", Toast.LENGTH_LONG).show();
            }
            else
            {
                Toast.makeText(this, "Сообщение отправлено", Toast.LENGTH_LONG).show();
            }

            // driver_break is not re-read here, so the title changes only after the next poll
            // fetches getbreak.
            update_title();
        }
    }

}
