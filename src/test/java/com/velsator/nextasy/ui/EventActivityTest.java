/*
 * Tests the Calendar plugin's add action and the EventActivity screen it starts, with the
 * Calendars provider registered under the com.android.calendar authority. add sends an event
 * through Host.exec, started takes the activity launched for result with request code 104, and
 * open combines both and builds EventActivity from that intent. Screen results go back to the main
 * activity with receiveResult and are read with answer. Dates use dd/MM/yyyy HH:mm in the default
 * time zone, except all-day results, which are compared at UTC midnight.
 */
package com.velsator.nextasy.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.velsator.Unieuro.Host;
import com.velsator.Unieuro.R;
import com.velsator.Unieuro.Unieuro;
import com.velsator.nextasy.model.ResourceInfo;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowDialog;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class EventActivityTest {

    /**
     * Every query returns the same two calendars: Work with id 3 and Home with id 7. Every insert
     * returns the given URI with id 42 appended, so the saved event gets id 42.
     */
    public static class Calendars extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // Row order sets the spinner order, so Home is at position 1 with id 7.
            MatrixCursor c = new MatrixCursor(new String[] {"_id", "calendar_displayName", "name"});
            c.addRow(new Object[] {3, "Work", "w"});
            c.addRow(new Object[] {7, "Home", "h"});
            return c;
        }
        public Uri insert(Uri u, ContentValues v) { return ContentUris.withAppendedId(u, 42); }
        public String getType(Uri u) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Parses in the default time zone, which matches the millisecond values carried by the intents
     * and inserted rows.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    private BackendServer backend;
    private ActivityController<Unieuro> app;
    private ActivityController<EventActivity> screen;

    @Before
    public void setUp() throws Exception {
        backend = Host.ready();
                app = Host.launch();
        // Registered after launch and before any test step, so queries and inserts to the calendar
        // authority reach Calendars.
        Robolectric.setupContentProvider(Calendars.class, "com.android.calendar");
    }

    @After
    public void tearDown() {
        // Only tests that built EventActivity set screen, so it is torn down only then, before the
        // main activity.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        app.pause().stop().destroy();
        backend.stop();
    }

    private JSONObject add(String event) throws Exception {
        // optJSONObject gives null when no answer was sent, which is how a call still waiting for
        // the screen shows up.
        return Host.exec(app.get(), "Calendar", "add", "Calendar1", "[" + event + "]").optJSONObject(0);
    }

    private Intent started() {
        ShadowActivity.IntentForResult next = shadowOf(app.get()).getNextStartedActivityForResult();
        // 104 ties the started screen to the Calendar request. Any other request code fails here.
        assertEquals(104, next.requestCode);
        return next.intent;
    }

    private EventActivity open(String event) throws Exception {
        assertNull(add(event));
        // setup runs create, start and resume with the intent the plugin built.
        screen = Robolectric.buildActivity(EventActivity.class, started()).setup();
        return screen.get();
    }

    private JSONObject answer() throws Exception {
        return Host.answers(app.get()).getJSONObject(0);
    }

    /** Calendar.add refuses each invalid event at once with its message and starts nothing. */
    @Test
    public void addRefusesInvalidEvents() throws Exception {
        // Each case misses or breaks one field: no event, no title, an unparseable start, no end
        // date, or a start after the end.
        String[][] cases = {
            {"", "The parameter event is mandatory."},
            {"{startdate:'05/03/2024 10:00',enddate:'05/03/2024 11:00'}", "The parameter event title is mandatory."},
            {"{title:'T',startdate:'5 March 2024',enddate:'05/03/2024 11:00'}", "The parameter event startdate is mandatory."},
            {"{title:'T',startdate:'05/03/2024 10:00'}", "The parameter event enddate is mandatory."},
            {"{title:'T',startdate:'05/03/2024 12:00',enddate:'05/03/2024 11:00'}", "The event start date is after its end date."}};
        for (String[] c : cases) {
            JSONObject answer = add(c[0]);
            assertEquals("ERROR", answer.getString("status"));
            assertEquals(c[1], answer.getString("message"));
        }
        // None of the refused calls may start an activity.
        assertNull(shadowOf(app.get()).getNextStartedActivity());
    }

    /** Calendar.add opens EventActivity with the event; the page gets the saved event, CANCELED, or an error. */
    @Test
    public void addOpensEventActivityAndAnswersItsResult() throws Exception {
        assertNull(add("{title:'Sale',description:'Promo',startdate:'05/03/2024 00:00',enddate:'05/03/2024 23:59',"
                + "reminders:[{value:30,label:'half hour'},{label:'none'}]}"));
        Intent intent = started();
        assertEquals(EventActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Sale", intent.getStringExtra("TITLE_EXTRA"));
        assertEquals(format.parse("05/03/2024 00:00").getTime(), intent.getLongExtra("START_EXTRA", 0));
        assertEquals(format.parse("05/03/2024 23:59").getTime(), intent.getLongExtra("END_EXTRA", 0));
        // 00:00 to 23:59 on one day counts as all day. The later event from 00:00 to 23:59 on the
        // next day does not, as asserted further down.
        assertTrue(intent.getBooleanExtra("ALLDAY_EXTRA", false));
        // The reminder without a value is dropped. The kept one travels as its value and label
        // joined by two section signs.
        assertEquals(Arrays.asList("30\u00a7\u00a7half hour"), intent.getStringArrayListExtra("REMINDERS_EXTRA"));

        screen = Robolectric.buildActivity(EventActivity.class, intent).setup();
        screen.get().findViewById(R.id.save).performClick();
        shadowOf(app.get()).receiveResult(intent, Activity.RESULT_OK, shadowOf(screen.get()).getResultIntent());
        JSONObject created = answer().getJSONObject("message");
        // All-day results come back at UTC midnight: the start on 05/03 and the end at the next
        // midnight, 06/03, both rendered in the local format.
        SimpleDateFormat utc = new SimpleDateFormat("dd/MM/yyyy");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals("Sale", created.getString("title"));
        assertEquals("Promo", created.getString("description"));
        assertEquals(format.format(utc.parse("05/03/2024")), created.getString("startdate"));
        assertEquals(format.format(utc.parse("06/03/2024")), created.getString("enddate"));
        assertEquals("OK", created.getString("status"));

        EventActivity discarded = open("{title:'T',startdate:'05/03/2024 00:00',enddate:'06/03/2024 23:59'}");
        assertFalse(discarded.getIntent().getBooleanExtra("ALLDAY_EXTRA", true));
        discarded.findViewById(R.id.discard).performClick();
        assertTrue(discarded.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(discarded).getResultCode());
        // Delivering the cancel result makes the answer carry status CANCELED inside message.
        shadowOf(app.get()).receiveResult(discarded.getIntent(), Activity.RESULT_CANCELED, null);
        assertEquals("CANCELED", answer().getJSONObject("message").getString("status"));

        assertNull(add("{title:'T',startdate:'05/03/2024 10:00',enddate:'05/03/2024 11:00'}"));
        // RESULT_FIRST_USER is neither OK nor canceled, and it turns into an ERROR answer.
        shadowOf(app.get()).receiveResult(started(), Activity.RESULT_FIRST_USER, null);
        JSONObject failed = answer();
        assertEquals("ERROR", failed.getString("status"));
        assertEquals("Cannot add the event.", failed.getString("message"));
    }

    /** The screen shows the event; moving the start date or time moves the end with it; all-day hides the times. */
    @Test
    public void fieldsPickersAndAllDay() throws Exception {
        EventActivity event = open("{title:'Sale',location:'Store',description:'Promo',"
                + "startdate:'05/03/2024 14:30',enddate:'07/03/2024 16:00'}");
        assertEquals("Sale", ((EditText) event.findViewById(R.id.title)).getText().toString());
        assertEquals("Store", ((EditText) event.findViewById(R.id.location)).getText().toString());
        assertEquals("Promo", ((EditText) event.findViewById(R.id.description)).getText().toString());

        event.startDateButton.performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Day 5 comes from the start date 05/03/2024. updateDate takes a zero-based month, so 3 is
        // April.
        assertEquals(5, date.getDatePicker().getDayOfMonth());
        date.updateDate(2024, 3, 10);
        date.onClick(date, DialogInterface.BUTTON_POSITIVE);
        event.startTimeButton.performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 0);
        time.onClick(time, DialogInterface.BUTTON_POSITIVE);
        // The original span of 2 days 1 h 30 min (05/03 14:30 to 07/03 16:00) is kept. A start of
        // 10/04 09:00 therefore moves the end to 12/04 10:30.
        assertEquals(format.parse("10/04/2024 09:00").getTime(), event.startTime.toMillis(true));
        assertEquals(format.parse("12/04/2024 10:30").getTime(), event.endTime.toMillis(true));
        assertEquals("Fri, Apr 12, 2024", event.endDateButton.getText().toString());

        // Checking all day hides both time buttons, and the second click shows them again.
        event.findViewById(R.id.is_all_day).performClick();
        assertEquals(View.GONE, event.startTimeButton.getVisibility());
        assertEquals(View.GONE, event.endTimeButton.getVisibility());
        event.findViewById(R.id.is_all_day).performClick();
        assertEquals(View.VISIBLE, event.endTimeButton.getVisibility());
    }

    /** Save writes the event into the chosen calendar with the reminders left after adding and removing, and returns it. */
    @Test
    public void saveInsertsEventAndRemindersIntoChosenCalendar() throws Exception {
        EventActivity event = open("{title:'Sale',startdate:'05/03/2024 14:30',enddate:'05/03/2024 16:00',"
                + "reminders:[{value:15,label:'quarter'},{value:60,label:'hour'}]}");
        Spinner calendars = event.calendarSpinner;
        assertEquals("Home", calendars.getAdapter().getItem(1).toString());
        // Position 1 picks Home, whose id 7 becomes calendarId once the selection callback has
        // run, hence the wait.
        calendars.setSelection(1);
        Host.idleUntil(() -> event.calendarId == 7);
        // The added reminder makes three rows. Removing the first row (15) leaves 60 and the added
        // one, so two rows remain.
        event.findViewById(R.id.reminder_add).performClick();
        LinearLayout reminders = event.findViewById(R.id.reminder_items_container);
        reminders.getChildAt(0).findViewById(R.id.reminder_remove).performClick();
        assertEquals(2, reminders.getChildCount());
        event.findViewById(R.id.save).performClick();

        List<InsertStatement> inserts = shadowOf(event.getContentResolver()).getInsertStatements();
        // One event insert plus one per remaining reminder: 1 + 2 = 3.
        assertEquals(3, inserts.size());
        ContentValues saved = inserts.get(0).getContentValues();
        assertEquals("content://com.android.calendar/events", inserts.get(0).getUri().toString());
        assertEquals(7, (int) saved.getAsInteger("calendar_id"));
        assertEquals("Sale", saved.get("title"));
        assertEquals(format.parse("05/03/2024 14:30").getTime(), (long) saved.getAsLong("dtstart"));
        assertEquals(format.parse("05/03/2024 16:00").getTime(), (long) saved.getAsLong("dtend"));
        // allDay is 0 because 14:30 to 16:00 is not a whole day, and hasAlarm is 1 because
        // reminders remain.
        assertEquals(0, (int) saved.getAsInteger("allDay"));
        assertEquals(1, (int) saved.getAsInteger("hasAlarm"));
        assertEquals(42, (long) inserts.get(1).getContentValues().getAsLong("event_id"));
        assertEquals(60, (int) inserts.get(1).getContentValues().getAsInteger("minutes"));
        // The added reminder defaults to 1 minute.
        assertEquals(1, (int) inserts.get(2).getContentValues().getAsInteger("minutes"));

        assertTrue(event.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(event).getResultCode());
        ResourceInfo result = (ResourceInfo) shadowOf(event).getResultIntent().getSerializableExtra("EVENT_EXTRA");
        // The returned resource carries the event title in its url field.
        assertEquals("Sale", result.getUrl());
    }

    /** A reminder value outside the standard list shows its own label, sorted into place, also after the last one; without a label, the standard one or "N minutes". */
    @Test
    public void reminderOutsideTheStandardListShowsItsLabel() throws Exception {
        EventActivity event = open("{title:'T',startdate:'05/03/2024 14:30',enddate:'05/03/2024 16:00',"
                + "reminders:[{value:2880,label:'2 days'},{value:20,label:'20 minutes'},{value:45},{value:60}]}");
        // Values outside the standard list are inserted into the choices in sorted order. 2880
        // goes after the last standard entry at position 8, and 20 lands at position 4, pushing 30
        // minutes to 5.
        Spinner longest = ((View) event.reminderViews.get(0)).findViewById(R.id.reminder_value);
        assertEquals("2 days", longest.getSelectedItem());
        assertEquals(8, longest.getSelectedItemPosition());
        Spinner between = ((View) event.reminderViews.get(1)).findViewById(R.id.reminder_value);
        assertEquals("20 minutes", between.getSelectedItem());
        assertEquals(4, between.getSelectedItemPosition());
        assertEquals("30 minutes", between.getAdapter().getItem(5));
        // 45 has no label and is not a standard value, so it is shown as "45 minutes".
        assertEquals("45 minutes", ((Spinner) ((View) event.reminderViews.get(2)).findViewById(R.id.reminder_value)).getSelectedItem());
        Spinner standard = ((View) event.reminderViews.get(3)).findViewById(R.id.reminder_value);
        assertEquals("1 hour", standard.getSelectedItem());
        // 60 is a standard value, so no entry is added and the adapter keeps its 8 standard items.
        assertEquals(8, standard.getCount());
    }
}
