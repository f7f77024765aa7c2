/*
 * Shows an event form prefilled from intent extras and, on save, inserts the event and its
 * reminders through the calendar content provider, returning the entered values to the caller.
 * onCreate must run first: it builds the startTime and endTime objects that the date, time and
 * all-day listeners edit in place, fills the calendar spinner, picks the provider URI prefix and
 * loads the reminder minute values and labels. Each reminder row's spinner carries its own value
 * list as a tag, so saving reads minutes back by selected position. Save, Discard and every row's
 * remove control all route to onClick.
 */
package com.velsator.nextasy.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.LOG;

import com.velsator.nextasy.http.CalendarInfo;
import com.velsator.nextasy.model.ResourceInfo;

/**
 * Activity for creating an event.
 */
public class EventActivity extends Activity implements
		View.OnClickListener {
	public static String TAG = "EventActivity";

	/**
	 * Shared by every instance; setDateText and setTimeText clear it before each use because
	 * formatDateRange appends to the Formatter's builder.
	 */
	private static StringBuilder formatBuilder = new StringBuilder(50);
	/**
	 * The locale is taken once, when the class loads.
	 */
	private static Formatter formatter = new Formatter(formatBuilder,
			Locale.getDefault());

	/**
	 * Zone for timed events; saveEvent replaces it with UTC when an all-day event is saved.
	 */
	private String timezone = Time.getCurrentTimezone();

	private EditText titleEdit;
	private EditText locationEdit;
	private EditText descriptionEdit;
	private CheckBox allDayCheckBox;
	Button startDateButton;
	Button endDateButton;
	Button startTimeButton;
	Button endTimeButton;
	Spinner calendarSpinner;

	/**
	 * Default calendar id until CalendarSelectedListener reports a spinner selection.
	 */
	int calendarId = 1;

	private Button saveButton;
	private Button discardButton;
	/**
	 * Edited in place by the date, time and all-day listeners, then read and changed by saveEvent.
	 */
	Time startTime;
	Time endTime;
	/**
	 * One inflated row layout per reminder, in screen order; onClick drops a row from here when it
	 * is removed.
	 */
	ArrayList reminderViews = new ArrayList(0);
	/**
	 * Minute values from resources, matched by position to reminderMinuteLabels; rows built by
	 * addReminder get their own extended copies instead.
	 */
	ArrayList reminderMinuteValues;
	ArrayList reminderMinuteLabels;
	/**
	 * Minutes preselected on a row added by the add button, and the fallback when a reminder
	 * string does not parse.
	 */
	int defaultReminderMinutes = 1;
	/**
	 * Chosen in onCreate by platform level; saveEvent appends events and reminders to it, so
	 * onCreate must have run before a save.
	 */
	private String uriPrefix;

	/**
	 * Inserts the event, then one alert reminder per row, and returns a ResourceInfo built from
	 * the saved values. No reminders are written when the event insert returns null.
	 */
	private ResourceInfo saveEvent() {
		LOG.i(TAG, "Save event");
		String title = titleEdit.getText().toString();
		String location = locationEdit.getText().toString();
		String description = descriptionEdit.getText().toString();

		int allDayInt = allDayCheckBox.isChecked() ? 1 : 0;
		long startTimeMillis = 0, endTimeMillis = 0;

		if (allDayInt != 0) {
			// The same field is stored below as the event's time zone, so all-day events are saved
			// in UTC.
			timezone = Time.TIMEZONE_UTC;

			// All-day events run from midnight UTC to midnight UTC of the
			// following day.
			startTime.hour = 0;
			startTime.minute = 0;
			startTime.second = 0;
			startTime.timezone = timezone;
			startTimeMillis = startTime.normalize(true);

			endTime.hour = 0;
			endTime.minute = 0;
			endTime.second = 0;
			// The on-screen dates are kept and read as UTC dates; an end on day 3 becomes day 4,
			// and normalize carries day 31 into the next month.
			endTime.monthDay++;
			endTime.timezone = timezone;
			endTimeMillis = endTime.normalize(true);
		} else {
			// Timed events keep their wall-clock fields and are converted in the zone captured
			// when the field was initialized.
			startTime.timezone = timezone;
			endTime.timezone = timezone;

			startTimeMillis = startTime.toMillis(true);
			endTimeMillis = endTime.toMillis(true);
		}

		// Collect reminders
		ArrayList reminderMinutes = collectReminderMinutes(reminderViews);

		// HAS_ALARM follows the row count, so an event with no rows is saved with HAS_ALARM 0.
		int numReminders = reminderMinutes.size();
		boolean hasAlarm = numReminders > 0;

		// Save event to the calendar provider
		ContentValues values;
		Uri url;
		Uri eventsUrl = Uri.parse(uriPrefix + "events");
		ContentResolver cr = getContentResolver();

		values = new ContentValues();
		values.put(Events.CALENDAR_ID, calendarId);
		values.put(Events.TITLE, title);
		values.put(Events.EVENT_TIMEZONE, timezone);
		values.put(Events.EVENT_LOCATION, location);
		values.put(Events.ALL_DAY, allDayInt);
		values.put(Events.DTSTART, startTimeMillis);
		values.put(Events.DTEND, endTimeMillis);
		values.put(Events.DESCRIPTION, description);
		values.put(Events.HAS_ALARM, hasAlarm ? 1 : 0);

		url = cr.insert(eventsUrl, values);

		// Insert one alert reminder per selected minutes value
		if (hasAlarm && url != null) {
			LOG.i(TAG, "Save event's reminders (" + numReminders + ")");

			Uri remindersUrl = Uri.parse(uriPrefix + "reminders");
			// The insert returns the new row's URI; its last path segment is the event id that
			// links each reminder to the event.
			long eventId = Long.parseLong(url.getLastPathSegment());
			for (int i = 0; i < numReminders; i++) {
				int minutes = (Integer) reminderMinutes.get(i);
				values = new ContentValues();
				values.put(Reminders.EVENT_ID, eventId);
				values.put(Reminders.METHOD, Reminders.METHOD_ALERT);
				values.put(Reminders.MINUTES, minutes);
				cr.insert(remindersUrl, values);
			}
		}

		// The all-day flag goes in fromCache, the title in url, the description in mimeType, the
		// start in lastModified and the end in expires.
		ResourceInfo res = new ResourceInfo();
		res.setFromCache(allDayInt != 0);
		res.setUrl(title);
		res.setMimeType(description);
		res.setLastModified(new Date(startTimeMillis));
		res.setExpires(new Date(endTimeMillis));
		return res;
	}

	/**
	 * Looks up each row's spinner, takes the value list stored as its tag and indexes it with the
	 * selected position; a tag of [0,5,15] at position 2 gives 15. Result order matches row order.
	 */
	private ArrayList collectReminderMinutes(ArrayList views) {
		int n = views.size();
		ArrayList minutes = new ArrayList(n);
		for (int i = 0; i < n; i++) {
			LinearLayout reminderItem = (LinearLayout) views.get(i);
			Spinner spinner = (Spinner) reminderItem
					.findViewById(com.velsator.nextasy.http.ResourceLookup
							.getResourceId(this, "reminder_value", "id"));
			ArrayList values = (ArrayList) spinner.getTag();
			int minute = (Integer) values.get(spinner.getSelectedItemPosition());
			minutes.add(minute);
		}
		return minutes;
	}

	/**
	 * Inflates one row into the container, binds its spinner to labels, stores valuesList as the
	 * tag that collectReminderMinutes reads, wires the remove control to onClickListener and
	 * selects the entry equal to minutes. labels and valuesList must line up by position; the row
	 * is appended to viewList last.
	 */
	final void addReminderRow(Activity activity,
			OnClickListener onClickListener, ArrayList viewList,
			ArrayList valuesList, ArrayList labels, int minutes) {

		LinearLayout parent = (LinearLayout) activity
				.findViewById(com.velsator.nextasy.http.ResourceLookup
						.getResourceId(this, "reminder_items_container", "id"));
		LayoutInflater layoutInflater = activity.getLayoutInflater();
		LinearLayout reminderItem = (LinearLayout) layoutInflater.inflate(
				com.velsator.nextasy.http.ResourceLookup.getResourceId(this,
						"edit_reminder_item", "layout"), null);
		parent.addView(reminderItem);
		Spinner spinner = (Spinner) reminderItem
				.findViewById(com.velsator.nextasy.http.ResourceLookup
						.getResourceId(this, "reminder_value", "id"));
		ArrayAdapter adapter = new ArrayAdapter(activity,
				android.R.layout.simple_spinner_item, labels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setTag(valuesList);

		TextView reminderRemoveButton = (TextView) reminderItem
				.findViewById(com.velsator.nextasy.http.ResourceLookup
						.getResourceId(this, "reminder_remove", "id"));
		reminderRemoveButton.setOnClickListener(onClickListener);

		// indexOf compares the boxed minutes with equals, so the match is by value.
		int selection = valuesList.indexOf(minutes);
		spinner.setSelection(selection);

		viewList.add(reminderItem);
	}

	/**
	 * Formats a single instant as a range from millis to millis, showing abbreviated weekday,
	 * date, abbreviated month and year.
	 */
	final void setDateText(TextView dateTextView, long millis) {
		int flags = 0;
		flags |= DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE
				| DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_WEEKDAY
				| DateUtils.FORMAT_ABBREV_MONTH;

		// Without this reset the text of earlier calls would precede the new date.
		formatBuilder.setLength(0);
		dateTextView.setText(DateUtils.formatDateRange(this, formatter,
				millis, millis, flags).toString());
	}

	/**
	 * Gives one row value and label lists extended with minutes and label, leaving the shared
	 * lists untouched, then adds that row. Example: values [0,5,15], labels [a,b,c], minutes 10
	 * give values [0,5,10,15], idx 2 and labels [a,b,label,c].
	 */
	private void addReminder(String minutesStr, String label, int minutes) {
		// Copies the shared values and puts minutes in the last slot before sorting.
		Integer[] valArray = new Integer[reminderMinuteValues.size() + 1];
		for (int i = 0; i < valArray.length; i++) {
			if (i == valArray.length - 1) {
				valArray[i] = minutes;
			} else {
				valArray[i] = (Integer) reminderMinuteValues.get(i);
			}
		}
		Arrays.sort(valArray);

		ArrayList valList = new ArrayList();
		// If minutes was already listed, idx ends on its last occurrence and the value appears
		// twice.
		int idx = 0;
		for (int i = 0; i < valArray.length; i++) {
			if (minutes == valArray[i]) {
				idx = i;
			}
			valList.add(valArray[i]);
		}

		ArrayList labels = new ArrayList();
		// Labels at positions before idx keep their place; the new label is put in front of the
		// label that held position idx, or last when the new value sorts after every other.
		for (int i = 0; i < reminderMinuteLabels.size(); i++) {
			if (i == idx) {
				labels.add(label);
			}
			labels.add((String) reminderMinuteLabels.get(i));
		}
		if (idx == reminderMinuteLabels.size()) {
			labels.add(label);
		}

		// Add a new reminder row
		addReminderRow(this, this, reminderViews, valList, labels, minutes);
	}

	/**
	 * Formats the time of day only, in 24-hour form when the device setting asks for it.
	 */
	final void setTimeText(TextView timeTextView, long millis) {
		int flags = DateUtils.FORMAT_SHOW_TIME;
		if (DateFormat.is24HourFormat(this)) {
			flags |= DateUtils.FORMAT_24HOUR;
		}

		formatBuilder.setLength(0);
		timeTextView.setText(DateUtils.formatDateRange(this, formatter,
				millis, millis, flags).toString());
	}

	/**
	 * Any view other than the two buttons is taken as a row's remove control: its parent must be
	 * the row layout and the row's parent the container.
	 */
	public void onClick(View view) {
		if (view == saveButton) {
			// The event is written before the result is set; the result intent carries the
			// ResourceInfo under EVENT_EXTRA.
			ResourceInfo res = saveEvent();

			// Set the result
			Toast toast = Toast
					.makeText(
							this,
							com.velsator.nextasy.http.ResourceLookup
									.getResourceId(this,
											"eventActivity_event_saved",
											"string"), Toast.LENGTH_SHORT);
			toast.show();

			Intent intent = new Intent();
			intent.putExtra("EVENT_EXTRA", res);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else if (view == discardButton) {
			// Set result
			setResult(Activity.RESULT_CANCELED, null);
			finish();
		} else {
			// Remove reminder row
			LinearLayout reminderItem = (LinearLayout) view.getParent();
			LinearLayout parent = (LinearLayout) reminderItem.getParent();
			parent.removeView(reminderItem);
			// Dropping the row from reminderViews keeps it out of collectReminderMinutes at save
			// time.
			reminderViews.remove(reminderItem);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(com.velsator.nextasy.http.ResourceLookup.getResourceId(
				this, "event", "layout"));

		// Absent text extras become empty strings so every field gets text.
		String title = getIntent().getStringExtra("TITLE_EXTRA");
		if (title == null) {
			title = "";
		}
		String location = getIntent().getStringExtra("LOCATION_EXTRA");
		if (location == null) {
			location = "";
		}
		String description = getIntent().getStringExtra("DESCRIPTION_EXTRA");
		if (description == null) {
			description = "";
		}

		// Missing start or end times are derived from the current time
		boolean allDay = getIntent().getBooleanExtra("ALLDAY_EXTRA", false);
		// Extras are compared with this same now, their default, to tell whether they were given;
		// a supplied value equal to now counts as missing.
		long now = System.currentTimeMillis();
		long beginMillis = getIntent().getLongExtra("START_EXTRA", now);
		long endMillis = getIntent().getLongExtra("END_EXTRA", now);

		Calendar cal = Calendar.getInstance();
		// Neither given: at 14:37 the start is 15:00 and the end 16:00, with seconds kept from
		// now.
		if (beginMillis == now && endMillis == now) {
			// Start next hour
			cal.add(Calendar.HOUR_OF_DAY, 1);
			cal.set(Calendar.MINUTE, 0);
			beginMillis = cal.getTimeInMillis();

			// One hour duration
			cal.add(Calendar.HOUR_OF_DAY, 1);
			endMillis = cal.getTimeInMillis();
		} else if (beginMillis == now) {
			cal.setTimeInMillis(endMillis);
			cal.add(Calendar.HOUR_OF_DAY, -1);
			beginMillis = cal.getTimeInMillis();
		} else if (endMillis == now) {
			cal.setTimeInMillis(beginMillis);
			cal.add(Calendar.HOUR_OF_DAY, 1);
			endMillis = cal.getTimeInMillis();
		}

		// Get reminders
		ArrayList reminders = (ArrayList) getIntent().getSerializableExtra(
				"REMINDERS_EXTRA");

		// Created here so the listeners below share these exact objects.
		startTime = new Time();
		endTime = new Time();
		startTime.set(beginMillis);
		endTime.set(endMillis);

		startDateButton = (Button) findViewById(com.velsator.nextasy.http.ResourceLookup
				.getResourceId(this, "start_date", "id"));
		endDateButton = (Button) findViewById(com.velsator.nextasy.http.ResourceLookup
				.getResourceId(this, "end_date", "id"));
		startTimeButton = (Button) findViewById(com.velsator.nextasy.http.ResourceLookup
				.getResourceId(this, "start_time", "id"));
		endTimeButton = (Button) findViewById(com.velsator.nextasy.http.ResourceLookup
				.getResourceId(this, "end_time", "id"));
		allDayCheckBox = (CheckBox) findViewById(com.velsator.nextasy.http.ResourceLookup
				.getResourceId(this, "is_all_day", "id"));
		titleEdit = (EditText) findViewById(com.velsator.nextasy.http.ResourceLookup
				.getResourceId(this, "title", "id"));
		titleEdit.setText(title);
		locationEdit = (EditText) findViewById(com.velsator.nextasy.http.ResourceLookup
				.getResourceId(this, "location", "id"));
		locationEdit.setText(location);
		descriptionEdit = (EditText) findViewById(com.velsator.nextasy.http.ResourceLookup
				.getResourceId(this, "description", "id"));
		descriptionEdit.setText(description);
		calendarSpinner = (Spinner) findViewById(com.velsator.nextasy.http.ResourceLookup
				.getResourceId(this, "calendars", "id"));

		startDateButton
				.setOnClickListener(new DateButtonClickListener(this, startTime));
		endDateButton
				.setOnClickListener(new DateButtonClickListener(this, endTime));
		startTimeButton
				.setOnClickListener(new TimeButtonClickListener(this, startTime));
		endTimeButton
				.setOnClickListener(new TimeButtonClickListener(this, endTime));

		setDateText(startDateButton, beginMillis);
		setTimeText(startTimeButton, beginMillis);
		setDateText(endDateButton, endMillis);
		setTimeText(endTimeButton, endMillis);

		// Attached before setChecked, so setting it to true here fires the listener, hiding the
		// time buttons and pulling a midnight end back a day.
		allDayCheckBox
				.setOnCheckedChangeListener(new AllDayCheckedListener(this));
		if (allDay) {
			allDayCheckBox.setChecked(true);
		} else {
			allDayCheckBox.setChecked(false);
		}

		Uri calendarsUri;
		String[] calendarProjection;
		String calendarDisplayName = Calendars.CALENDAR_DISPLAY_NAME;
		// Before Ice Cream Sandwich the display-name column is queried as displayName; uriPrefix
		// follows the authority picked here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			// Froyo and over
			calendarsUri = Uri.parse("content://com.android.calendar/calendars");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				calendarDisplayName = Calendars.CALENDAR_DISPLAY_NAME;
			} else {
				calendarDisplayName = "displayName";
			}
			uriPrefix = "content://com.android.calendar/";
		} else {
			// Eclair only configuration
			calendarsUri = Uri.parse("content://calendar/calendars");
			uriPrefix = "content://calendar/";
			calendarDisplayName = "displayName";
		}

		calendarProjection = new String[] { Calendars._ID, calendarDisplayName,
				Calendars.NAME };

		// If the query returns null, moveToFirst throws and the catch logs it, leaving the list
		// empty; otherwise finally closes the cursor.
		Cursor calendarCursor = getContentResolver().query(calendarsUri,
				calendarProjection, null, null, null);

		List calendars = new ArrayList();
		try {
			if (calendarCursor.moveToFirst()) {
				final int idColumn = calendarCursor
						.getColumnIndexOrThrow(Calendars._ID);
				final int displayNameColumn = calendarCursor
						.getColumnIndexOrThrow(calendarDisplayName);
				do {
					String id = calendarCursor.getString(idColumn);
					String displayName = calendarCursor
							.getString(displayNameColumn);
					calendars.add(new CalendarInfo(displayName, id));
				} while (calendarCursor.moveToNext());
			}
		} catch (Exception ex) {
			LOG.d(TAG, "Exception: " + ex.getMessage(), ex);
		} finally {
			if (calendarCursor != null) {
				calendarCursor.close();
			}
		}

		ArrayAdapter adapter = new ArrayAdapter(this,
				android.R.layout.simple_spinner_item, calendars);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		calendarSpinner.setAdapter(adapter);
		calendarSpinner.setOnItemSelectedListener(new CalendarSelectedListener(
				this));

		// Lets the listener copy the first calendar's id; with no calendars calendarId stays 1.
		calendarSpinner.setSelection(0);

		// Setup the reminder value spinner
		Resources r = getResources();

		// Each entry must parse as an int.
		String[] minuteStrings = r
				.getStringArray(com.velsator.nextasy.http.ResourceLookup
						.getResourceId(this, "reminder_minutes_values", "array"));
		int len = minuteStrings.length;
		reminderMinuteValues = new ArrayList();
		for (int i = 0; i < len; i++) {
			reminderMinuteValues.add(Integer.parseInt(minuteStrings[i]));
		}

		minuteStrings = r
				.getStringArray(com.velsator.nextasy.http.ResourceLookup
						.getResourceId(this, "reminder_minutes_labels", "array"));
		// Must have the same length and order as the values, since rows match labels to values by
		// position.
		reminderMinuteLabels = new ArrayList(Arrays.asList(minuteStrings));

		TextView reminderAddButton = (TextView) findViewById(com.velsator.nextasy.http.ResourceLookup
				.getResourceId(this, "reminder_add", "id"));
		reminderAddButton.setOnClickListener(new AddReminderClickListener(this));

		// Set up the reminder spinner
		if (reminders != null) {
			for (String reminder : (ArrayList<String>) reminders) {
				String minutesStr;
				String label = null;

				// Splits at the first pair of char 167 characters: minutes before it, label after
				// it.
				int i = reminder.indexOf("" + (char) 167 + (char) 167);
				if (i != -1) {
					minutesStr = reminder.substring(0, i);
					label = reminder.substring(i + 2);
				} else {
					minutesStr = reminder;
				}

				// A minutes string that does not parse falls back to defaultReminderMinutes, and
				// the fallback is logged.
				int minutes = defaultReminderMinutes;
				try {
					minutes = Integer.parseInt(minutesStr);
				} catch (Exception ex) {
					LOG.d(TAG, "Exception: " + ex.getMessage()
							+ " - Use default minutes value: 1", ex);
				}

				if (label == null) {
					// A known value reuses the shared lists; an unknown one such as 45 gets its
					// own extended lists with a label of 45, a space and the localized minutes
					// text.
					if (reminderMinuteValues.contains(minutes)) {
						addReminderRow(this, this, reminderViews,
								reminderMinuteValues, reminderMinuteLabels,
								minutes);
					} else {
						addReminder(minutesStr,
								minutesStr
										+ " "
										+ getString(com.velsator.nextasy.http.ResourceLookup
												.getResourceId(this,
														"eventActivity_reminder_minutes_label",
														"string")), minutes);
					}
				} else {
					// An explicit label always goes through addReminder, even when the minutes
					// value is already listed.
					addReminder(minutesStr, label, minutes);
				}
			}
		}

		// Save and Discard both route to onClick.
		saveButton = (Button) findViewById(com.velsator.nextasy.http.ResourceLookup
				.getResourceId(this, "save", "id"));
		saveButton.setOnClickListener(this);

		discardButton = (Button) findViewById(com.velsator.nextasy.http.ResourceLookup
				.getResourceId(this, "discard", "id"));
		discardButton.setOnClickListener(this);
	}
}
