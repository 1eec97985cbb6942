/*
 * Reads the phone's calendar provider into backtick- and tilde-delimited strings for native code.
 * GetCalendars lists every calendar as id, name and colour, sorted by name. GetCalData queries
 * event instances from today to four days ahead, skips excluded calendars and, unless a preference
 * allows them, all-day events, keeps at most nine titled events, saves the result in the cal_data
 * preference and returns it. UpdateSendCalData pairs that refresh with a native notice queued on
 * the GL thread.
 */
package slide.carFrenzy;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;

public class CalendarManager {

	public static void UpdateSendCalData(Context context_)
	{
		// The data is saved before the notice is queued, so anything reading cal_data after the
		// notice sees the new events.
		GetCalData(context_);
		PhoneCalEventsChangedSafe();
	}

	// ==============================================================================
	/// - get calendars from phone
	// ==============================================================================
	public static String GetCalendars()
	{
		String output="";
		try {
			// Needs SlideUtil.m_context to be set; if it is not, the exception is logged and an
			// empty string returned.
			ContentResolver contentResolver = SlideUtil.m_context.getContentResolver();
			String[] calNames;
			// From Ice Cream Sandwich the calendars table uses calendar_displayName and
			// calendar_color; older providers used displayName and color.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) calNames = new String[] { "_id", "calendar_displayName", "calendar_color" };
			else calNames = new String[] { "_id", "displayName", "color", "ownerAccount" };
			Cursor cur = contentResolver.query(Uri.parse("content://com.android.calendar/calendars"), calNames, null, null, null);

			ArrayList<MyCalendar> cals = new ArrayList<MyCalendar>();

			if (cur != null) {
				while (cur.moveToNext()) {
					// Column 2 is the colour on either API level; the extra ownerAccount column on
					// older devices is not read.
					cals.add(new MyCalendar(cur.getString(0), cur.getString(1), SlideUtil.ColorToHex(cur.getInt(2))));
				}
				cur.close();
			}

			// sort alphabetically
			Collections.sort(cals, new Comparator<MyCalendar>(){
				public int compare(MyCalendar c1, MyCalendar c2) {
					// Case-insensitive, so "work" sorts after "Home" rather than before it.
					return c1.DisplayName.compareToIgnoreCase(c2.DisplayName);
				}
			});

			for (MyCalendar c : cals)
			{
				output+= c.ID+"`"+c.DisplayName+"`"+c.Color+"~";
			}
			output = SlideUtil.TextRemoveChars(output, 1);
		} catch (Exception exception) {
			Log.d("dd", "cp1 GetCalendars "+SlideUtil.Stack2String(exception));
		}

		return output;
	}

	// ==============================================================================
	/// - get calendar events
	// ==============================================================================
	public static String GetCalData()
	{ return GetCalData(SlideUtil.m_context); }

	public static String GetCalData(Context context_)
	{
		// milli day = 86400000
		String output = "";

		// Both formats use the default time zone, so provider times in epoch milliseconds print as
		// local wall-clock time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd:HH:mm");
		SimpleDateFormat sdfAllDay = new SimpleDateFormat("yyyy:MM:dd");

		boolean prefAllDay = SlideUtil.GetPrefBool("calendar_all_day", false);

		try {

			String calIdsExclude = SlideUtil.GetPrefString("calendars_exclude","");
			Hashtable<Integer,Integer> exclude = new Hashtable<Integer,Integer>();

			// The preference is a comma list of calendar ids, e.g. "3,7," gives {3, 7}; empty
			// parts and non-numbers are skipped, so an empty preference excludes nothing.
			String[] parts = calIdsExclude.split(",");
			for (int i=0;i<parts.length;i++)
			{
				if (parts[i].length()>=1) {
					try {
						exclude.put(Integer.parseInt(parts[i]), 0);
					} catch (Exception exception) {}
				}
			}

			// list all the instances from the start of today to 4 days in the future
			ContentResolver contentResolver = context_.getContentResolver();

			Uri.Builder builder = Uri.parse("content://com.android.calendar/instances/when").buildUpon();
			Date startDate = Calendar.getInstance().getTime();
			Calendar end = Calendar.getInstance();
			end.add(Calendar.DATE, 4);

			// The instances/when URI takes the window's begin and end milliseconds as two path
			// segments, here both passed through StripTime.
			ContentUris.appendId(builder, SlideUtil.StripTime(startDate).getTime());
			ContentUris.appendId(builder, SlideUtil.StripTime(end.getTime()).getTime());
			// Ordering by begin, then all-day first, then longest first decides which events
			// survive the nine-event cap: the earliest ones.
			Cursor mEventCursor = contentResolver.query(builder.build(),
					new String[]{"calendar_id", "event_id", "title", "begin", "end", "allDay", "eventLocation", "calendar_color", "eventColor" },
					null,
					null,
					"begin ASC, allDay DESC, (end - begin) DESC, calendar_id ASC, title ASC");

			Calendar min1day = Calendar.getInstance();
			min1day.add(Calendar.DATE, 1); // add 1 day to min

			// string builder
			if (mEventCursor != null) {
				String eventId, txt;
				Date beginVal, endVal, dateMid, dateMidNext;
				int count = 1, calId;
				Boolean allDay;
				while (mEventCursor.moveToNext())
				{
					calId = mEventCursor.getInt(0);
					// Excluded calendars are skipped before counting, so they never use up a slot.
					if (exclude.containsKey(calId)) continue;

					eventId = mEventCursor.getString(1);
					txt = mEventCursor.getString(2);
					beginVal = new Date(mEventCursor.getLong(3));
					endVal = new Date(mEventCursor.getLong(4));
					// Any allDay value other than "0" counts as all-day.
					allDay = !(mEventCursor.getString(5).equals("0"));
					String location = mEventCursor.getString(6);
					String calendarColor = SlideUtil.ColorToHex(mEventCursor.getInt(7));
					String eventColor = SlideUtil.ColorToHex(mEventCursor.getInt(8));
					// An event colour of "000000" is treated as unset and replaced by the
					// calendar's colour.
					String color = (eventColor.equals("000000"))? calendarColor : eventColor ;

					// skip all day events
					if (!prefAllDay)
						if (allDay) continue;

					// Untitled events are dropped without counting toward the cap.
					if (txt != null && txt.length()>=1)
					{
						txt = SlideUtil.EscapeSimple(txt);
						if (allDay)
						{
							// Android stores all-day instances at UTC midnight, so noon is added
							// before formatting in local time to land on the right day; the end is
							// noon a day later, and both are printed as the date followed by
							// ":00:00" with the y flag.
							Calendar cal = Calendar.getInstance();
							cal.setTime(beginVal);
							cal.add(Calendar.HOUR_OF_DAY, 12);
							dateMid = cal.getTime();

							cal.add(Calendar.HOUR_OF_DAY, 24);
							dateMidNext = cal.getTime();

							output += eventId+"`"+txt+"`"+sdfAllDay.format(dateMid)+":00:00`"+
									sdfAllDay.format(dateMidNext)+":00:00`y`"+SlideUtil.EscapeSimple(location)+"`"+color+"~";
						}
						else
							output += eventId+"`"+txt+"`"+sdf.format(beginVal)+"`"+sdf.format(endVal)+"`n`"+SlideUtil.EscapeSimple(location)+"`"+color+"~";
						count++;
						// count starts at 1, so the loop stops after the ninth event is written.
						if (count >= 10) break;
					}
				}
				mEventCursor.close();
			}
		} catch (Exception exception) {
			Log.d("dd", "cp1 error "+SlideUtil.Stack2String(exception));
		}
		// Whatever was built, possibly nothing after an early exception, replaces cal_data.
		output = SlideUtil.TextRemoveChars(output, 1);

		SlideUtil.SetPrefString("cal_data", output);

		return output;
	}

	// ==============================================================================
	/// - notify the native side that the events changed
	// ==============================================================================
	public static void PhoneCalEventsChangedSafe()
	{
		// queueEvent runs the native call on the GL thread; with no GL view the notice is dropped,
		// not deferred.
		if (SlideUtil.mGLView != null)
			SlideUtil.mGLView.queueEvent(new Runnable() {
				public void run() {
					PhoneCalEventsChanged();
				}});
	}

	// ==============================================================================
	/// - native functions
	// ==============================================================================
	public static native void PhoneCalEventsChanged();
}
