/*
 * Tests here set MainActivity's fields directly to check the taximeter arithmetic in
 * timer2_update, then use the server to check the poll, sound, cancel and error branches.
 * taximeter() fixes the driver's tariff at a 3 km minimum, a minimum price of 100, 30 per km and 5
 * per waiting minute, and price() runs a single tick and returns q_price. Refusals show up as
 * toasts, and an unreachable server is made by stopping it mid-test.
 */
package ru.mivator.mivator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import dispatch.DispatchServer;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

// The rules, branches and error paths that the driver's work rests on.
public class RulesTest extends AppTest
{
    // one taximeter tick of timer2_update on a trip of the given length
    int price(float km)
    {
        a.is_road = 1;
        // dist_all is in metres, so the kilometres are scaled by 1000.
        a.dist_all = km * 1000;
        a.gps_speed = 1;
        a.gps_last_dist = 0;
        a.timer2_update();
        return a.q_price;
    }

    MainActivity taximeter()
    {
        start();
        a.conf_min_km = 3;
        a.conf_min_price = 100;
        a.conf_km_price = 30;
        a.conf_wait_price = 5;
        return a;
    }

    @Test
    public void taximeter_price_by_distance()
    {
        taximeter();
        // 2 km is under the 3 km minimum, so the minimum price of 100 is charged; 150 is 5 km ×
        // 30.
        assertEquals(100, price(2));
        assertEquals(150, price(5));
        // With conf_type_calc 1 the kilometres past the minimum are added on top: 100 + (5 − 3) ×
        // 30 = 160.
        a.conf_type_calc = 1;
        assertEquals(160, price(5));
        // the query's own tariff wins over the driver's
        a.current_min_km = 2;
        a.current_min_price = 90;
        a.current_km_price = 18;
        // 90 + (5 − 2) × 18 = 144.
        assertEquals(144, price(5));
        a.conf_is_no_tax = 1;
        a.current_query_price = 250;
        // With conf_is_no_tax 1 the query's fixed price of 250 is charged whatever the distance.
        assertEquals(250, price(5));
    }

    @Test
    public void taximeter_hourly()
    {
        taximeter();
        a.current_is_time_work = 1;
        a.current_hour_price = 600;
        a.current_min_time_work = 60;
        a.current_time_step = 15;
        a.road_time = 30 * 60 - 1;
        // Half an hour is under the 60-minute minimum, so the full hourly price of 600 is charged.
        assertEquals(600, price(0));
        a.road_time = 61 * 60 - 1;
        // Just over an hour with a 15-minute step adds one whole step: 600 + 600 / 4 = 750.
        assertEquals(750, price(0));
        a.current_time_step = 0;
        a.road_time = 61 * 60 - 1;
        // With no step the extra minute is charged by the minute: 600 + 600 / 60 = 610.
        assertEquals(610, price(0));
        a.conf_is_no_tax = 1;
        a.road_time = 61 * 60 - 1;
        // conf_is_no_tax leaves an hourly price unchanged.
        assertEquals(610, price(0));
        assertTrue(text(R.id.textRoadInfo).contains("Почасовая - 600 руб./час"));
    }

    @Test
    public void taximeter_waiting()
    {
        taximeter();
        a.wait_time = 124;
        // 124 s of waiting is two whole minutes at 5: 100 + 2 × 5 = 110.
        assertEquals(110, price(2));
        a.is_wait = 1;
        a.wait_time = 0;
        // Waiting goes on at a speed of 19 and stops at 20, which also swaps the wait buttons
        // back.
        a.gps_speed = 19;
        a.timer2_update();
        assertEquals(1, a.is_wait);
        a.gps_speed = 20;
        a.timer2_update();
        assertEquals(0, a.is_wait);
        assertTrue(shown(R.id.buttonWaitStart));
        assertFalse(shown(R.id.buttonWaitStop));
    }

    @Test
    public void poll_without_queries_and_off_shift()
    {
        login("5678");
        assertTrue(text(R.id.textTitle).startsWith("Статус: Не на смене"));
        stub.free_queries.get("zvezda").clear();
        // With no free queries the list is hidden and the heading says so.
        a.q_update();
        assertEquals("Нет заявок", text(R.id.textQueries));
        assertFalse(shown(R.id.listQueries));
    }

    @Test
    public void new_query_sound_follows_the_setting()
    {
        login("1234");
        // last_query_id is 13 after the first poll, so query 14 is newer.
        assertEquals(13, a.last_query_id);
        a.conf_newlist_sound = 1;
        stub.add_free_query("zvezda", 14, 1, "ул. Школьная, 3", "на рынок", 150, "0.0.0.0.0.0.0", false);
        a.q_update();
        assertEquals(1, played());
        // The same list polled again plays nothing more.
        a.q_update();
        assertEquals(1, played());
        a.conf_newlist_sound = 0;
        stub.add_free_query("zvezda", 15, 1, "ул. Школьная, 4", "на рынок", 150, "0.0.0.0.0.0.0", false);
        // Query 15 is new but the sound setting is off.
        a.q_update();
        assertEquals(1, played());
    }

    int played()
    {
        // sounds is read by reflection from the activity, and only playbacks of R.raw.sound are
        // counted.
        return shadowOf((SoundPool) ReflectionHelpers.getField(a, "sounds")).getResourcePlaybacks(R.raw.sound).size();
    }

    @Test
    public void hourly_query_and_cancel()
    {
        DispatchServer.Driver d = login("1234");
        // Position 1 is the hourly query, whose tariff is checked in the fields below.
        take(1);
        assertEquals(1, a.current_is_time_work);
        assertEquals(400, a.current_hour_price);
        assertEquals(15, a.current_time_step);
        click(R.id.buttonPod);
        a.q_update();
        // Cancel is still allowed once the driver is on the spot; the server then drops the own
        // query and the next poll shows the free list again.
        click(R.id.buttonCancel);
        assertNull(d.own);
        a.q_update();
        assertTrue(shown(R.id.listQueries));
    }

    @Test
    public void login_errors()
    {
        // 0000 belongs to no driver, so login is refused and the button stays.
        enter("0000");
        assert_toast("Неправильно введен код доступа!");
        assertTrue(shown(R.id.buttonLogin));
        // With the server stopped the same click fails to connect and gets its own toast.
        stub.stop();
        click(R.id.buttonLogin);
        assert_toast("Ошибка при подключении к серверу!");
    }

    @Test
    public void menu_before_login_is_refused()
    {
        start();
        tap(R.id.listTaxi, 0);
        // Each of these menu items is refused before login and sends nothing.
        for (int id : new int[] {R.id.menu_new_message, R.id.menu_change_street, R.id.menu_help, R.id.menu_self, R.id.menu_break})
        {
            menu(id);
            assert_toast("Доступно после ввода кода доступа");
        }
        assertFalse(shown(R.id.editMsg));
        assertFalse(shown(R.id.editStrname));
        assertTrue(stub.driver_by_code("1234").sent.isEmpty());
    }

    @Test
    public void break_needs_free_or_on_break()
    {
        DispatchServer.Driver d = login("1234");
        take(0);
        // A break is refused while the driver has an own query.
        menu(R.id.menu_break);
        assert_toast("Не удалось отправить сообщение");
        assertFalse(d.on_break);
    }

    @Test
    public void refused_and_unreachable_sends()
    {
        login("1234");
        tap(R.id.listQueries, 0);
        // The query vanishes between opening its details and taking it, so the take is refused.
        stub.free_queries.get("zvezda").clear();
        click(R.id.buttonTake);
        assert_toast("Не удалось отправить сообщение");
        // An unreachable server gives the same toast as a refusal.
        stub.stop();
        menu(R.id.menu_help);
        assert_toast("Не удалось отправить сообщение");
    }
}
