/*
 * Tests the broadcast receivers and calendar readers against a content provider registered as
 * "com.android.calendar". Each test fills that provider's rows through static lists. Outcomes are
 * read from the shared preferences the code writes and from the engine calls the harness records.
 * The @Before method clears both lists before each test, since static rows would otherwise carry
 * over from one test to the next.
 */
package slide.carFrenzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

/** The receivers, and the calendars they and the engine read. */
public class ReceiversTest extends Harness {
	static final long HOUR = 3600000;

	/** The phone's calendar provider, holding the rows a test gives it. */
	public static class CalendarProvider extends HostProvider {
		/**
		 * Static so the provider instance Robolectric builds sees the test's rows. Rows go in by
		 * position, so each array needs exactly one entry per projection column, or
		 * MatrixCursor.addRow throws.
		 */
		static final List<Object[]> CALENDARS = new ArrayList<Object[]>();
		static final List<Object[]> INSTANCES = new ArrayList<Object[]>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// Path segments 2 and 3 hold the window's start and end. A row is returned when it
			// overlaps the window, so an event that ends exactly at the start is left out.
			if (uri.getPath().startsWith("/instances/when/")) {
				long from = Long.parseLong(uri.getPathSegments().get(2)), to = Long.parseLong(uri.getPathSegments().get(3));
				for (Object[] row : INSTANCES)
					if ((Long) row[3] < to && (Long) row[4] > from)
						cursor.addRow(row);
			} else {
				for (Object[] row : CALENDARS)
					cursor.addRow(row);
			}
			return cursor;
		}
	}

	@Before
	public void calendar() {
		CalendarProvider.CALENDARS.clear();
		CalendarProvider.INSTANCES.clear();
		Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
	}

	/**
	 * Returns the StripTime form of now, moved on by the given number of hours; today(48) lands
	 * two days later.
	 */
	static long today(int hour) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(SlideUtil.StripTime(cal.getTime()));
		cal.add(Calendar.MINUTE, hour * 60);
		return cal.getTimeInMillis();
	}

	/**
	 * Columns are calendar id, event id, title, begin, end, all-day flag, location, calendar
	 * colour and event colour. The calendar colour is always opaque red, so an event colour of 0
	 * leaves red showing.
	 */
	static void event(int calendarId, int eventId, String title, long begin, long end, boolean allDay, int eventColor) {
		CalendarProvider.INSTANCES.add(new Object[] { calendarId, eventId, title, begin, end, allDay ? "1" : "0", "Cafe", 0xFFFF0000, eventColor });
	}

	static String format(long time) {
		return new SimpleDateFormat("yyyy:MM:dd:HH:mm").format(time);
	}

	@Test
	public void reminderAlarmShowsItsNotificationAndOpensDashboard() throws Exception {
		startDash();
		// Fires the alarm that startDash scheduled for notification 12; idle then runs the main
		// looper so the receiver handles it.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("notification_no", 0) == 12)
				alarm.operation.send();
		idle();

		List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals(app.getString(R.string.notification_title_12), shadowOf(shown.get(0)).getContentTitle());
		assertEquals(app.getString(R.string.notification_text_12), shadowOf(shown.get(0)).getContentText());
		assertEquals(DashActivity.class.getName(), shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void alarmWithoutNumberShowsNothing() {
		// With no notification_no extra, the receiver must post nothing.
		app.sendBroadcast(new Intent(app, MyAlarm.class));
		idle();
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
	}

	@Test
	public void calendarChangeStoresNextDaysEventsAndTellsEngine() {
		startDash();
		event(1, 10, "Lunch", today(12), today(13), false, 0);
		event(1, 11, "Trip", today(24), today(48), true, 0);
		event(2, 12, "Hidden", today(14), today(15), false, 0);
		event(1, 13, "Later", today(24 * 5), today(24 * 5 + 1), false, 0);
		// Only Lunch should survive. Hidden is in calendar 2, which the list still excludes
		// despite its junk and empty entries. Trip is all-day while calendar_all_day is unset.
		// Later, five days out, lies past the queried window.
		SlideUtil.SetPrefString("calendars_exclude", "x,,2");

		// Robolectric matches no data in manifest filters: the package manager resolves the receiver
		Intent changed = new Intent("android.intent.action.PROVIDER_CHANGED", Uri.parse("content://com.android.calendar"));
		String receiver = app.getPackageManager().queryBroadcastReceivers(changed, 0).get(0).activityInfo.name;
		// Made explicit with the resolved receiver class so that it is delivered.
		app.sendBroadcast(changed.setClassName(app, receiver));
		idle();

		assertEquals("10`Lunch`" + format(today(12)) + "`" + format(today(13)) + "`n`Cafe`ff0000", SlideUtil.GetPrefString("cal_data", null));
		assertEquals("PhoneCalEventsChanged()", lastCall());
	}

	@Test
	public void calendarDataRules() {
		startDash();
		SlideUtil.SetPrefBool("calendar_all_day", true);
		// Its event colour 0xFF00FF00 overrides the calendar red, giving 00ff00.
		event(1, 1, "Trip`~", today(24), today(48), true, 0xFF00FF00);
		for (int i = 2; i <= 11; i++)
			event(1, i, "E" + i, today(i), today(i) + HOUR, false, 0);
		// Places an untitled row with no location between E4 and E5.
		CalendarProvider.INSTANCES.add(4, new Object[] { 1, 99, "", today(1), today(2), "0", null, 0, 0 });

		// Twelve rows give nine entries: Trip, then E2 to E9. The untitled row is dropped and the
		// list stops before E10. The split yields nine only because the "`" and "~" in the title
		// were removed.
		String[] events = CalendarManager.GetCalData().split("~");
		assertEquals(9, events.length);
		String day = new SimpleDateFormat("yyyy:MM:dd").format(today(24)), next = new SimpleDateFormat("yyyy:MM:dd").format(today(48));
		assertEquals("1`Trip`" + day + ":00:00`" + next + ":00:00`y`Cafe`00ff00", events[0]);
		assertEquals("2`E2`" + format(today(2)) + "`" + format(today(2) + HOUR) + "`n`Cafe`ff0000", events[1]);
		assertEquals("9`E9`", events[8].substring(0, 5));
	}

	@Test
	public void calendarsAreListedByNameAndEventsOpen() {
		DashActivity activity = startDash();
		CalendarProvider.CALENDARS.add(new Object[] { "3", "work", 0xFF0000FF });
		CalendarProvider.CALENDARS.add(new Object[] { "1", "Home", 0x12345678 });
		// Calendars come back sorted by name, not by insertion order, with each colour cut to its
		// low 24 bits in lowercase hex: 0x12345678 gives 345678.
		assertEquals("1`Home`345678~3`work`0000ff", CalendarManager.GetCalendars());

		SlideUtil.LaunchCalendarEvent(5);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("content://com.android.calendar/events/5", view.getDataString());
	}

	@Test
	public void taskerFireSetsTagAndTellsEngine() {
		startDash();
		Bundle bundle = new Bundle();
		bundle.putString("tasker_var_name", "%Speed");
		bundle.putString("tasker_var", "88");
		// Sends variable "%Speed" with value "88". The tag name drops the "%", is lowercased and
		// is prefixed with t, so the pref becomes tag_tspeed.
		app.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING").putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle));
		idle();

		assertEquals("88", SlideUtil.GetPrefString("tag_tspeed", null));
		assertEquals("TagsChanged(\"{tspeed}\")", lastCall());
	}

	@Test
	public void taskerFireWithoutBundleOnlyLogs() {
		startDash();
		int calls = engine().size();
		app.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING"));
		idle();
		assertEquals(calls, engine().size());
		// Reads the "carFrenzy" prefs file directly to look for any tag_t key.
		assertFalse(app.getSharedPreferences("carFrenzy", 0).getAll().keySet().toString().contains("tag_t"));
	}
}
