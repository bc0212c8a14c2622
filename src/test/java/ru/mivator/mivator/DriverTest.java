/*
 * Each test walks one part of a driver's work with MainActivity against the DispatchServer data:
 * choosing a service, logging in with an access code, browsing and taking free queries, moving an
 * own query through its statuses, the taximeter, the menu, night mode and settings. Most tests
 * begin with login(), which also returns the server-side driver, so a test can check both what the
 * screen shows and what the server recorded. Where a test needs the next poll at once it calls
 * a.q_update() itself instead of waiting for it.
 */
package ru.mivator.mivator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import dispatch.DispatchServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// What a driver does with the app, start to end, through its views, menu and location fixes.
public class DriverTest extends AppTest
{
    @Test
    public void first_start_lists_the_taxi_services()
    {
        start();
        assertTrue(shown(R.id.textTaxi));
        // Names come in the server's list order, so position 1 in the next test is the second of
        // these.
        assertEquals("Такси Звезда", item(R.id.listTaxi, 0));
        assertEquals("Такси Комета", item(R.id.listTaxi, 1));
        // Until a service is chosen the code field and the login button stay hidden.
        assertFalse(shown(R.id.editLogin));
        assertFalse(shown(R.id.buttonLogin));
    }

    @Test
    public void choosing_a_service_stores_its_server()
    {
        start();
        tap(R.id.listTaxi, 1);
        // The stored server is the listed address plus the chosen service's path, here /kometa for
        // the second entry.
        assertEquals(stub.address() + "/kometa", PreferenceManager.getDefaultSharedPreferences(a).getString("conf_tv_server", ""));
        assertTrue(shown(R.id.editLogin));
        assertTrue(shown(R.id.buttonLogin));
        assertFalse(shown(R.id.listTaxi));
        assert_toast("Выбрана служба такси Такси Комета");
    }

    @Test
    public void login_with_an_access_code()
    {
        start();
        // The fix comes before login so that the first poll already carries coordinates, checked
        // below as latitude and longitude joined by an underscore.
        fix(55.75, 37.61, 0);
        DispatchServer.Driver d = login("1234");
        assertFalse(shown(R.id.buttonLogin));
        assertEquals(100, a.conf_min_price);
        assertEquals("Статус: Свободен  |  Долг: 150  |  GPS: OK", text(R.id.textTitle));
        assertEquals("55.75_37.61", d.coords);
    }

    @Test
    public void free_queries_and_the_channel_toggle()
    {
        login("1234");
        assertEquals("Свободные заявки:", text(R.id.textQueries));
        assertEquals("ул. Ленина, 5 - до вокзала", item(R.id.listQueries, 0));
        assertEquals("ул. Садовая, 1 - по городу", item(R.id.listQueries, 1));
        // The last row is not a query but the channel toggle; after tapping it a query from
        // another channel appears at position 1 and the toggle moves to position 3.
        assertEquals("Показать все каналы", item(R.id.listQueries, 2));
        tap(R.id.listQueries, 2);
        assertEquals("пр. Мира, 12 - в аэропорт", item(R.id.listQueries, 1));
        assertEquals("Показать мой канал", item(R.id.listQueries, 3));
    }

    @Test
    public void a_dispatchers_message()
    {
        login("1234");
        stub.queue_message("1234", "Заберите посылку");
        a.q_update();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Сообщение", shadowOf(dialog).getTitle());
        assertEquals("Заберите посылку", shadowOf(dialog).getMessage());
        assertEquals("Прочитано", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertTrue(shown(R.id.listQueries));
        // A second poll must not show the same message again: still only one dialog has been
        // shown.
        a.q_update();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void query_details_to_shift_and_take()
    {
        DispatchServer.Driver d = login("5678");
        tap(R.id.listQueries, 0);
        assertEquals("пр. Мира, 12 - в аэропорт\nСумма - 600 руб.", text(R.id.textQueryInfo));
        // Driver 5678 starts off shift, so the details hide the take button until buttonToSmena
        // has put the driver on shift.
        assertFalse(shown(R.id.buttonTake));
        click(R.id.buttonToSmena);
        assert_toast("Сообщение отправлено");
        assertTrue(d.on_shift);
        tap(R.id.listQueries, 0);
        // buttonBack1 leaves the details without taking the query.
        click(R.id.buttonBack1);
        assertTrue(shown(R.id.listQueries));
        take(0);
        // The taken query is now the driver's own one on the server, id 12.
        assertEquals(12, d.own.id);
    }

    @Test
    public void own_query_by_its_status()
    {
        DispatchServer.Driver d = login("1234");
        take(0);
        assertEquals("Выполняемая заявка:", text(R.id.textQueries));
        assertEquals("ул. Ленина, 5 - до вокзала\nСумма - 250 руб.", text(R.id.textQueryInfo));
        assertEquals(250, a.current_query_price);
        assertEquals(120, a.current_min_price);
        assertTrue(text(R.id.textTitle).startsWith("Статус: Назначена"));
        // Each button from here moves the own query a step on: confirm, arrival in 20 minutes, on
        // the spot, repeat call, with client, trip end and the final sum.
        click(R.id.buttonConfirm);
        click(R.id.buttonTime20);
        assertEquals(20, d.own.arrival_time);
        click(R.id.buttonPod);
        // The poll brings the new status back, after which the on-the-spot button is hidden.
        a.q_update();
        assertFalse(shown(R.id.buttonPod));
        click(R.id.buttonRepeat);
        assertEquals(13, d.own.status);
        click(R.id.buttonWithClient);
        click(R.id.buttonRoadEnd);
        assertTrue(shown(R.id.textSum));
        type(R.id.editSum, "300");
        // The two checkboxes reach the server as the cashless and discount flags of the finished
        // query.
        click(R.id.checkBN);
        click(R.id.checkDisc);
        click(R.id.buttonSum);
        DispatchServer.Query done = d.done.get(0);
        assertEquals(300, done.sum);
        assertTrue(done.cashless && done.discount);
        // a query without its own tariff comes with no price block
        stub.free_queries.get("zvezda").clear();
        stub.add_free_query("zvezda", 14, 1, "ул. Мира, 3", "на рынок", 150, "", false);
        a.q_update();
        take(0);
        // startsWith allows for whatever the app shows after the sum; the price taken is the
        // query's own 150.
        assertTrue(text(R.id.textQueryInfo).startsWith("ул. Мира, 3 - на рынок\nСумма - 150 руб."));
        assertEquals(150, a.current_query_price);
    }

    @Test
    public void taximeter_counts_a_trip()
    {
        DispatchServer.Driver d = login("1234");
        take(0);
        click(R.id.buttonPod);
        a.q_update();
        click(R.id.buttonWithClient);
        // Status 14 is the trip with the client; the poll below brings the title up to date.
        assertEquals(14, d.own.status);
        assertEquals("Поездка:", text(R.id.textQueries));
        a.q_update();
        assertTrue(text(R.id.textTitle).startsWith("Статус: С клиентом"));
        // Three fixes 0.01° of latitude apart make two segments of about 1113 m each, which gives
        // the expected 2227 m within 1 m.
        fix(55.75, 37.61, 10);
        fix(55.76, 37.61, 10);
        fix(55.77, 37.61, 10);
        click(R.id.buttonWaitStart);
        // wait_for keeps the looper running until at least 3 seconds of waiting have been counted.
        wait_for(() -> a.wait_time >= 3);
        click(R.id.buttonWaitStop);
        // each segment counts once, however the fixes fall between the taximeter's ticks
        assertEquals(2227, a.dist_all, 1);
        // Only the start of the trip time is compared, since the exact seconds depend on how long
        // the test ran.
        assertTrue(text(R.id.textRoadInfo), text(R.id.textRoadInfo).startsWith("Время поездки - 00:0"));
        click(R.id.buttonRoadEnd);
        // After the trip ends the sum field is filled with the taximeter's q_price.
        assertEquals(Integer.toString(a.q_price), text(R.id.editSum));
        assertTrue(shown(R.id.buttonSum));
    }

    @Test
    public void gps_fixes_show_on_the_start_screen()
    {
        // A server stored before start() makes the app open straight on the login screen, skipping
        // the service list.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("conf_tv_server", stub.address() + "/zvezda").commit();
        start();
        assertTrue(shown(R.id.buttonLogin));
        assertTrue(shown(R.id.textGPS));
        fix(55.75, 37.61, 10);
        // This fix is 0.001° further north, about 111 m, so gps_dist_test2 must pass 100; 10 m/s
        // shows as 36.0 km/h, that is 10 × 3.6.
        fix(55.751, 37.61, 10);
        wait_for(() -> text(R.id.textGPS).contains("Широта - 55.751"));
        assertTrue(text(R.id.textGPS).contains("Долгота - 37.61\nСкорость - 10.0 м/с - 36.0 км/ч"));
        assertTrue(a.gps_dist_test2 > 100);
    }

    @Test
    public void menu_after_login()
    {
        DispatchServer.Driver d = login("1234");
        menu(R.id.menu_new_message);
        type(R.id.editMsg, "Опаздываю");
        click(R.id.buttonMsg);
        // sent keeps messages and help calls in order, so index 1 below is the help call.
        assertEquals("Опаздываю", d.sent.get(0));
        menu(R.id.menu_change_street);
        // buttonBack2 closes the street form without sending; the menu is then opened again to
        // actually send a street.
        click(R.id.buttonBack2);
        menu(R.id.menu_change_street);
        type(R.id.editStrname, "Ленина");
        click(R.id.buttonStrname);
        assertEquals("Ленина", d.street);
        menu(R.id.menu_help);
        assertEquals("Помощь", d.sent.get(1));
        menu(R.id.menu_break);
        a.q_update();
        assertTrue(text(R.id.textTitle).startsWith("Статус: Перерыв"));
        // A second menu_break press ends the break.
        menu(R.id.menu_break);
        assertFalse(d.on_break);
        // menu_self starts an own trip without a listed query, straight in status 14 with the road
        // info shown.
        menu(R.id.menu_self);
        assertEquals(14, d.own.status);
        assertTrue(shown(R.id.textRoadInfo));
        assertEquals(1, a.is_road);
    }

    @Test
    public void choose_the_service_again_before_login_only()
    {
        start();
        tap(R.id.listTaxi, 1);
        menu(R.id.menu_taxi);
        assertTrue(shown(R.id.listTaxi));
        tap(R.id.listTaxi, 1);
        menu(R.id.menu_taxi2);
        login("1234");
        // After login the service can no longer be changed: a toast refuses and the list stays
        // hidden.
        menu(R.id.menu_taxi);
        assert_toast("Доступно до ввода кода доступа");
        assertFalse(shown(R.id.listTaxi));
    }

    @Test
    public void night_mode()
    {
        login("1234");
        // Counting toasts checks that each of the two night-mode menu items shows one.
        int toasts = ShadowToast.shownToastCount();
        menu(R.id.menu_night);
        menu(R.id.menu_night2);
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assert_toast("Ночной режим");
        // Background, title text and the query list's rows all take the night colours.
        assertEquals(Color.rgb(51, 51, 51), ((ColorDrawable) a.findViewById(R.id.mainRelativeLayout).getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) a.findViewById(R.id.textTitle)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) a.adapter.getView(0, null, a.listQueries)).getCurrentTextColor());
    }

    @Test
    public void settings()
    {
        start();
        tap(R.id.listTaxi, 0);
        Settings s = null;
        // Both settings menu items start the Settings activity; the started Intent is used to
        // build it, and the server summary must show the stored value.
        for (int id : new int[] {R.id.menu_settings, R.id.menu_settings2})
        {
            menu(id);
            Intent i = shadowOf(a).getNextStartedActivity();
            s = Robolectric.buildActivity(Settings.class, i).setup().get();
            assertEquals(stub.address() + "/zvezda", s.findPreference("conf_tv_server").getSummary());
        }
        EditTextPreference server = (EditTextPreference) s.findPreference("conf_tv_server");
        // setText alone does not call the change listener, so the test calls it first, as the
        // preference dialog would, and then stores the value.
        server.getOnPreferenceChangeListener().onPreferenceChange(server, "localhost:1/x");
        server.setText("localhost:1/x");
        assertEquals("localhost:1/x", server.getSummary());
        for (String key : new String[] {"conf_is_no_tax", "conf_type_calc", "conf_newlist_sound"})
        {
            ((CheckBoxPreference) s.findPreference(key)).setChecked(true);
        }
        // The changed settings are checked only after MainActivity has paused and resumed.
        controller.pause().resume();
        assertEquals("localhost:1/x", a.conf_tv_server);
        assertEquals(1, a.conf_is_no_tax);
        assertEquals(1, a.conf_type_calc);
        assertEquals(1, a.conf_newlist_sound);
    }
}
