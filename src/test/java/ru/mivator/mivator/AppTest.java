/*
 * Base for the app's Robolectric tests: before each test a DispatchServer is started on a free
 * loopback port and the JVM's HTTP proxy properties are pointed at it, and after each test the
 * activity is torn down and that server stopped. A test calls start(), enter() or login() first,
 * since every other helper works on the activity field a. Helpers fail through assertions when a
 * view they act on is not visible, and wait_for and fix idle the main looper so work posted there
 * runs before the next check.
 */
package ru.mivator.mivator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import dispatch.DispatchServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

// Starts the dispatch server stand-in for each test, points the app's fixed list address at it
// through the standard proxy settings, and drives MainActivity as a driver would.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
    DispatchServer stub;
    ActivityController<MainActivity> controller;
    MainActivity a;

    @Before
    public void start_stub() throws Exception
    {
        // Port 0 lets the system pick a free port, so address() is the only way to learn it; the
        // data file path is resolved against the working directory.
        stub = new DispatchServer(0, "stubs/dispatch.txt");
        String[] host_port = stub.address().split(":");
        // These properties are global to the JVM and are not reset in stop_all; each test's setup
        // overwrites them with the new server's port.
        System.setProperty("http.proxyHost", host_port[0]);
        System.setProperty("http.proxyPort", host_port[1]);
    }

    @After
    public void stop_all()
    {
        if (controller != null)
        {
            // Runs the activity through the rest of its lifecycle before the server goes away;
            // controller stays null in a test that never started one.
            controller.pause().stop().destroy();
        }
        stub.stop();
    }

    MainActivity start()
    {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return a = controller.get();
    }

    // (first start,) choose the first service, type the code and log in
    void enter(String code)
    {
        // Skipping start() here lets a test work on the first screen, for example choose and
        // re-choose a service, before logging in.
        if (a == null)
        {
            start();
        }
        tap(R.id.listTaxi, 0);
        type(R.id.editLogin, code);
        click(R.id.buttonLogin);
    }

    // log in and wait for the first poll
    DispatchServer.Driver login(String code)
    {
        enter(code);
        wait_for(() -> a.count_updates > 0);
        // Returns the server's own record of that driver, or null for a code it does not know, so
        // tests can check what reached the server.
        return stub.driver_by_code(code);
    }

    void wait_for(BooleanSupplier done)
    {
        // At most 500 rounds of a 10 ms sleep plus a looper idle, about five seconds; a condition
        // that is already true returns without idling at all.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
        {
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    boolean shown(int id)
    {
        // Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(int id)
    {
        assertTrue("not shown: " + a.getResources().getResourceEntryName(id), shown(id));
        a.findViewById(id).performClick();
    }

    void type(int id, String text)
    {
        assertTrue(shown(id));
        ((EditText) a.findViewById(id)).setText(text);
    }

    void tap(int list_id, int position)
    {
        ListView list = a.findViewById(list_id);
        assertTrue(shown(list_id));
        // Passes no row view and uses the position as the row id as well.
        list.performItemClick(null, position, position);
    }

    // open a free query's details and take it
    void take(int position)
    {
        tap(R.id.listQueries, position);
        click(R.id.buttonTake);
    }

    String item(int list_id, int position)
    {
        return (String) ((ListView) a.findViewById(list_id)).getAdapter().getItem(position);
    }

    String text(int id)
    {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    void fix(double lat, double lon, float speed)
    {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        // Delivers the fix to listeners on the activity's locationManager; the idle then runs
        // whatever they posted to the main thread.
        shadowOf(a.locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void menu(int id)
    {
        // Calls the activity's menu handler with that item directly, without opening the options
        // menu.
        shadowOf(a).clickMenuItem(id);
    }

    void assert_toast(String expected)
    {
        // Only the newest toast is compared, so the check has to come right after the action that
        // shows it.
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }
}
