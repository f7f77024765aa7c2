/*
 * Handles the JavaScript "add" action by validating an event object, turning it into extras for
 * EventActivity and launching that activity. The reply is sent later, from onActivityResult, once
 * the activity closes. execute stores the callback in a field so the result handler can answer the
 * same call. Both methods share one date format, so input dates and returned dates use the same
 * "dd/MM/yyyy HH:mm" layout. Request code 104 links the launch to its result.
 */
package com.velsator.nextasy.plugins;

import android.app.Activity;
import android.content.Intent;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.velsator.nextasy.http.ResourceLookup;
import com.velsator.nextasy.model.ResourceInfo;
import com.velsator.nextasy.ui.EventActivity;

public class Calendar extends CordovaPlugin {
	public static String logTag = "Calendar";
	
	/**
	 * Overwritten on every execute call, so the result handler answers the most recent request.
	 */
	private CallbackContext callbackContext = null;
	/**
	 * Parses the incoming startdate and enddate, and formats the dates returned in
	 * onActivityResult.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	
	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
		boolean result = false;
		this.callbackContext = callbackContext;
		
		if (action.equals("add")) {
			result = true;
			
			LOG.d(logTag, "Add event to calendar");
			if (data.isNull(0)) {
				String paramName = "event";
		        LOG.e(logTag, "Event parameter is mandatory");
		        // The localized message resource is a MessageFormat pattern, and the parameter
		        // name is substituted as its first argument.
		        callbackContext.error(MessageFormat.format(
		        		cordova.getActivity().getString(
		        				ResourceLookup.getResourceId(cordova.getActivity(),
		        						"mandatory_parameter_message", "string")), paramName));
			}
			else {
				try {
					// Extract the event from parameter
					JSONObject event = data.getJSONObject(0);
					String title = (event.isNull("title") ? null : event.getString("title"));
					String description = (event.isNull("description") ? "" : event.getString("description"));
					String location = (event.isNull("location") ? "" : event.getString("location"));
					boolean allday = (event.isNull("allday") ? false : event.getBoolean("allday"));
					String startDateText = (event.isNull("startdate") ? null : event.getString("startdate"));
					String endDateText = (event.isNull("enddate") ? null : event.getString("enddate"));
					JSONArray reminders = (event.isNull("reminders") ? null : event.getJSONArray("reminders"));
					
					// Parse dates
					Date startDate = null;
					Date endDate = null;
					if (startDateText != null) {
						try {
							// A text that fails to parse is only logged. The date stays null, so
							// the mandatory-parameter check below rejects it.
							startDate = dateFormat.parse(startDateText);
						}
						catch (ParseException e) {
							LOG.d(logTag, "Exception parsing event startdate: " + e.getMessage(), e);
						}
					}
					if (endDateText != null) {
						try {
							endDate = dateFormat.parse(endDateText);
						}
						catch (ParseException e) {
							LOG.d(logTag, "Exception parsing event enddate: " + e.getMessage(), e);
						}
					}
					
					// Validate parameters
					if (title == null) {
						String paramName = "event title";
				        LOG.e(logTag, "Event title parameter is mandatory");
				        callbackContext.error(MessageFormat.format(
				        		cordova.getActivity().getString(
				        				ResourceLookup.getResourceId(cordova.getActivity(),
				        						"mandatory_parameter_message", "string")), paramName));
					}
					else if (startDate == null) {
						String paramName = "event startdate";
				        LOG.e(logTag, "Event startdate parameter is mandatory");
				        callbackContext.error(MessageFormat.format(
				        		cordova.getActivity().getString(
				        				ResourceLookup.getResourceId(cordova.getActivity(),
				        						"mandatory_parameter_message", "string")), paramName));
					}
					else if (endDate == null && !allday) {
						String paramName = "event enddate";
				        LOG.e(logTag, "Event enddate parameter is mandatory");
				        callbackContext.error(MessageFormat.format(
				        		cordova.getActivity().getString(
				        				ResourceLookup.getResourceId(cordova.getActivity(),
				        						"mandatory_parameter_message", "string")), paramName));
					}
					else if (startDate != null && endDate != null && startDate.getTime() > endDate.getTime()) {
						LOG.e(logTag, "Event startdate is after enddate");
				        callbackContext.error(cordova.getActivity().getString(
				        		ResourceLookup.getResourceId(cordova.getActivity(),
				        				"event_dates_error_message", "string")));
					}
					else {
						// Automatically set allday to true when startdate is the first hour of the day 
						// and enddate is the last hour of the same day
						if (endDateText != null && endDate != null && !allday) {
							String startHour = startDateText.substring(0, 10);
							String endHour = endDateText.substring(0, 10);
							if (startHour.equals(endHour)) {
								startHour = startDateText.substring(11);
								endHour = endDateText.substring(11);
								if (startHour.equals("00:00") && endHour.equals("23:59")) {
									allday = true;
								}
							}
						}
						
						// Add reminders
						ArrayList<String> addReminders = new ArrayList<String>();
						// Each valid reminder becomes one string in the list sent as
						// REMINDERS_EXTRA.
						if (reminders != null && reminders.length() != 0) {
							for (int i = 0 ; i < reminders.length() ; i++) {
								JSONObject reminder = reminders.getJSONObject(i);
								// A reminder without a value is logged and dropped rather than
								// failing the whole event. getString also turns a numeric value
								// into its text.
								if (!reminder.isNull("value")) {
									// "minutes§§label", or "minutes" alone when there is no label
									StringBuilder r = new StringBuilder()
										.append(reminder.getString("value"));
									if (!reminder.isNull("label")) {
										r.append("\u00a7\u00a7").append(reminder.getString("label"));
									}
									addReminders.add(r.toString());
								}
								else {
									LOG.e(logTag, "Reminder value is mandatory: " + reminder.toString());
								}
							}
						}
						
						// Start event activity
						Intent intent = new Intent(cordova.getActivity(), EventActivity.class);
						intent.putExtra("TITLE_EXTRA", title);
						intent.putExtra("DESCRIPTION_EXTRA", description);
						intent.putExtra("LOCATION_EXTRA", location);
						intent.putExtra("ALLDAY_EXTRA", allday);
						intent.putExtra("START_EXTRA", startDate.getTime());
						// Only an allday event can reach here without an end date, and in that
						// case END_EXTRA is left out.
						if (endDate != null) {
							intent.putExtra("END_EXTRA", endDate.getTime());
						}
						intent.putExtra("REMINDERS_EXTRA", addReminders);
						// The result arrives in onActivityResult with this same request code.
						cordova.startActivityForResult(this, intent, 104);
					}
				}
				catch (JSONException e) {
					LOG.d(logTag, "Exception parsing event: " + e.getMessage(), e);
					callbackContext.error(cordova.getActivity().getString(
							ResourceLookup.getResourceId(cordova.getActivity(),
									"event_add_exception", "string")));
				}
			}
		}
		
		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 104) {
			LOG.d(logTag, "Event activity closed");
			// A returned intent means the event was created, whatever the result code. No intent
			// together with RESULT_CANCELED means the user cancelled, and any other code is
			// reported as an error.
			if (intent != null) {
				// Event created
				ResourceInfo event = (ResourceInfo) intent.getSerializableExtra("EVENT_EXTRA");
				try {
					// Builds the reply from the returned ResourceInfo and formats its two dates
					// with the same pattern used for input.
					JSONObject jsonEvent = new JSONObject();
					jsonEvent.put("title", event.getUrl());
					jsonEvent.put("description", event.getMimeType());
					jsonEvent.put("startdate", dateFormat.format(event.getLastModified()));
					jsonEvent.put("enddate", dateFormat.format(event.getExpires()));
					jsonEvent.put("status", "OK");
					LOG.d(logTag, "Event created: " + jsonEvent.toString());
					callbackContext.success(jsonEvent);
				}
				catch (Exception e) {
					LOG.e(logTag, "Exception parsing JSON response: " + e.getMessage());
				}
			}
			else {
				if (resultCode == Activity.RESULT_CANCELED) {
					LOG.d(logTag, "Event creation canceled");
					try {
						// org.json parses this text leniently, accepting the unquoted key and the
						// single-quoted value, so JavaScript receives status CANCELED as a
						// success.
						callbackContext.success(new JSONObject("{status: 'CANCELED'}"));
					}
					catch (JSONException e) {
						LOG.e(logTag, "Exception parsing JSON response: " + e.getMessage());
					}
				}
				else {
					LOG.d(logTag, "Event creation error");
					callbackContext.error(cordova.getActivity().getString(
							ResourceLookup.getResourceId(cordova.getActivity(),
									"event_add_exception", "string")));
				}
			}
		}
	}
}
