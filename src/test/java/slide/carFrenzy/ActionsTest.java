/*
 * Tests tap actions, task runs, sharing, link opening and app listing, all against Robolectric
 * shadows of the application, its package manager and the started activity. Each test calls the
 * code under test and then reads what it left behind: the next started activity, the latest toast,
 * the list of sent broadcasts or the last engine call. The helpers below set up that state.
 * install registers package names, activity builds launcher and shortcut entries, and TaskerTasks
 * supplies the task names that a query returns.
 */
package slide.carFrenzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Tap actions, Tasker tasks, sharing and opening, other apps. */
public class ActionsTest extends Harness {
	/** Tasker's task list. */
	public static class TaskerTasks extends HostProvider {
		/**
		 * Ignores the URI, projection, selection and sort order, and always returns the same two
		 * rows in one "name" column; the test expects them joined with "|" in row order.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "name" });
			cursor.addRow(new Object[] { "Wash" });
			cursor.addRow(new Object[] { "Park" });
			return cursor;
		}
	}

	/**
	 * Adds a bare PackageInfo with no activities to the shadow package manager, so lookups by
	 * package name find it from then on.
	 */
	void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/**
	 * Every broadcast sent through the application so far, in send order; tests read the last
	 * entry or compare the list's size before and after a call.
	 */
	List<Intent> broadcasts() {
		return shadowOf(app).getBroadcastIntents();
	}

	/**
	 * Sets the package name on both the activity and its ApplicationInfo, and uses
	 * nonLocalizedLabel so the label needs no resources.
	 */
	static ResolveInfo activity(String label, String packageName, String className) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.name = className;
		info.activityInfo.packageName = packageName;
		info.activityInfo.nonLocalizedLabel = label;
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = packageName;
		return info;
	}

	@Test
	public void tapActionsFromAnyThreadOpenWhatTheyName() {
		DashActivity activity = startDash();
		// idle runs the main looper's queued work before the started activity is read.
		DisplayManager.TapActionMobileLooper("m_calendar_5");
		idle();
		assertEquals("content://com.android.calendar/events/5", shadowOf(activity).getNextStartedActivity().getDataString());

		// Even with an unknown package listed first, the launch is expected to reach this app's
		// CheckPermissionsActivity and to show a toast naming Dash.
		DisplayManager.TapActionMobile("m_app:Dash`no.such," + app.getPackageName());
		Intent launched = shadowOf(activity).getNextStartedActivity();
		assertEquals(CheckPermissionsActivity.class.getName(), launched.getComponent().getClassName());
		assertEquals("Launching Dash", ShadowToast.getTextOfLatestToast());

		// Label, package and class are separated by backticks; the test expects a CREATE_SHORTCUT
		// start for a result, with request code 1.
		DisplayManager.TapActionMobile("m_sc:Clock`com.clock`com.clock.Shortcut");
		ShadowActivity.IntentForResult shortcut = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("android.intent.action.CREATE_SHORTCUT", shortcut.intent.getAction());
		assertEquals("com.clock/com.clock.Shortcut", shortcut.intent.getComponent().flattenToString());
		assertEquals(1, shortcut.requestCode);

		// The test expects only an error toast here, not a started activity.
		DisplayManager.TapActionMobile("m_email");
		assertEquals("Error Launching Email", ShadowToast.getTextOfLatestToast());

		// A manual weather location is set before the action, and the expected outcome is one
		// WeatherRequestFromPhone engine call.
		SlideUtil.SetPrefString("weather_manual_location", "Oslo");
		DisplayManager.TapActionMobile("m_update_weather");
		assertEquals("WeatherRequestFromPhone()", lastCall());
		install("net.dinglisch.android.taskerm");
		DisplayManager.TapActionMobile("m_task:Wash");
		assertEquals("Wash", broadcasts().get(broadcasts().size() - 1).getStringExtra(TaskerIntent.EXTRA_TASK_NAME));
	}

	@Test
	public void taskerTasksAreListedAndRunOnlyWithTasker() {
		startDash();
		Robolectric.setupContentProvider(TaskerTasks.class, "net.dinglisch.android.tasker");
		assertEquals("Wash|Park", TaskerManager.GetTasks());

		// RunTask is expected to send nothing until the task app's package is installed, and
		// afterwards to send ACTION_TASK carrying the task name.
		int sent = broadcasts().size();
		TaskerManager.RunTask("Wash");
		assertEquals(sent, broadcasts().size());
		install("net.dinglisch.android.tasker");
		TaskerManager.RunTask("Wash");
		Intent task = broadcasts().get(broadcasts().size() - 1);
		assertEquals(TaskerIntent.ACTION_TASK, task.getAction());
		assertEquals("Wash", task.getStringExtra(TaskerIntent.EXTRA_TASK_NAME));
	}

	@Test
	public void itemsAreSharedAndLinksOpened() throws Exception {
		DashActivity activity = startDash();
		// Each file is created first; the share is expected to wrap its intent in EXTRA_INTENT,
		// with image/gif for .gif and image/jpeg otherwise.
		for (String name : new String[] { "gifs/lap.gif", "previews/lap.jpg" }) {
			new File(path(name)).createNewFile();
			SlideUtil.ShareItem("My dash", "Look at this lap", path(name));
			Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(name.endsWith(".gif") ? "image/gif" : "image/jpeg", share.getType());
			assertEquals("My dash", share.getStringExtra(Intent.EXTRA_SUBJECT));
			assertEquals("Look at this lap", share.getStringExtra(Intent.EXTRA_TEXT));
			assertEquals(Uri.fromFile(new File(path(name))), share.getParcelableExtra(Intent.EXTRA_STREAM));
		}
		// Once a media provider knows this path, the stream is expected to be its content URI with
		// id 5 instead of a file URI.
		PhotoTest.MediaProvider.path = path("gifs/run.gif");
		Robolectric.setupContentProvider(PhotoTest.MediaProvider.class, "media");
		SlideUtil.ShareItem("Trip", "My run", path("gifs/run.gif"));
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/gif", share.getType());
		assertEquals("My run", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.parse("content://media/external/images/media/5"), share.getParcelableExtra(Intent.EXTRA_STREAM));
		// An empty path gives a share with no stream that still carries the image/jpeg type.
		SlideUtil.ShareItem("Trip", "Text only", "");
		share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", share.getType());
		assertNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

		SlideUtil.OpenURL("https://example.org/a");
		assertEquals("https://example.org/a", shadowOf(activity).getNextStartedActivity().getDataString());
		// This host is expected to be rewritten from https to http.
		SlideUtil.OpenURL("https://instagram.com/sampledashapp");
		assertEquals("http://instagram.com/sampledashapp", shadowOf(activity).getNextStartedActivity().getDataString());
		SlideUtil.GoToGooglePlayLink("");
		assertEquals("market://details?id=slide.carFrenzyFree", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void otherAppsAndShortcutsAreListedByLabel() {
		startDash();
		// Launcher entries are expected as label`package joined by "~", with this app itself
		// included; shortcut entries are expected as label`package`class.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), activity("atlas", "com.maps", "com.maps.Main"));
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.CREATE_SHORTCUT"), activity("Clock", "com.clock", "com.clock.Shortcut"));
		assertEquals("atlas`com.maps~Car Dashboard`slide.carFrenzyFree", SlideUtil.GetActivities(true));
		assertEquals("Clock`com.clock`com.clock.Shortcut", SlideUtil.GetActivities(false));
	}
}
