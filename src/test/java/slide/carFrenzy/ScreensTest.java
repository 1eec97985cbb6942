/*
 * Drives the activities through Robolectric controllers: the permission gate that the launcher
 * opens, the dashboard's start-up, deep links, the notification exit, the variable setting screen
 * and the web page screen. Each test checks what a screen started or returned, and whether it
 * finished. Most also check the engine calls the harness records, and several assertions depend on
 * the exact order of those calls in the engine log.
 */
package slide.carFrenzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The screens Android starts. */
public class ScreensTest extends Harness {
	static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
	static final String LOCATION = "android.permission.ACCESS_FINE_LOCATION";

	/**
	 * Returns the launcher intent that the manifest declares for this package.
	 */
	private Intent launcher() {
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	@Test
	public void launchGateWithBothGrantedStartsDashboardAndFinishes() {
		shadowOf(app).grantPermissions(STORAGE, LOCATION);
		Activity gate = Robolectric.buildActivity(CheckPermissionsActivity.class, launcher()).setup().get();

		// The manifest's launcher is the gate, not the dashboard.
		assertEquals(CheckPermissionsActivity.class.getName(), launcher().getComponent().getClassName());
		assertEquals(DashActivity.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
		assertTrue(gate.isFinishing());
	}

	@Test
	public void launchGateAsksForWhatIsMissingUntilItIsGranted() {
		// Only storage is granted, so the gate must show its rationale and ask for location alone.
		shadowOf(app).grantPermissions(STORAGE);
		Activity gate = Robolectric.buildActivity(CheckPermissionsActivity.class, launcher()).setup().get();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The rationale string holds two paragraphs split by "|", and the dialog shows them joined
		// by a blank line.
		String[] parts = app.getString(R.string.permission_rationale).split("\\|");
		assertEquals(parts[0] + "\n\n" + parts[1], shadowOf(dialog).getMessage().toString());
		assertFalse(gate.isFinishing());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The positive button requests only the missing permission, with request code 1.
		ShadowActivity.PermissionsRequest request = shadowOf(gate).getLastRequestedPermission();
		assertEquals(1, request.requestCode);
		assertEquals(LOCATION, String.join(",", request.requestedPermissions));

		// a tap on the screen asks again
		dialog.dismiss();
		// With the dialog dismissed, tapping the main layout builds and shows a new dialog.
		gate.findViewById(R.id.m_rlMain).performClick();
		idle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != dialog && ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// a denial brings the dialog back; a grant goes on to the dashboard
		gate.onRequestPermissionsResult(1, new String[] { LOCATION }, new int[] { -1 });
		assertFalse(gate.isFinishing());
		// The grant is applied to the app as well as reported as 0 in the callback, so a fresh
		// permission check also passes.
		shadowOf(app).grantPermissions(LOCATION);
		gate.onRequestPermissionsResult(1, new String[] { LOCATION }, new int[] { 0 });
		assertTrue(gate.isFinishing());
		assertEquals(DashActivity.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void dashboardStartSetsUpAppAndEngine() {
		startDash();

		// Start-up makes three engine calls in order. First comes jniInit with locale, version,
		// the "N" flag, the main folder and a month-name list last. Then comes IABInfo with price
		// and owned flag, then CPlusOnResume.
		assertEquals(3, engine().size());
		assertTrue(engine().get(0).startsWith("jniInit(35, \"en_US\", \"1.0\", 1, "));
		assertTrue(engine().get(0).contains(", \"N\", \"" + Globals.MainFolder + "\", "));
		assertTrue(engine().get(0).endsWith("`November`December\")"));
		assertEquals("IABInfo(\"app_premium`$2.99`N\")", engine().get(1));
		assertEquals("CPlusOnResume()", engine().get(2));

		// Media folders must get a .nomedia file; the other folders only need to exist as
		// directories.
		for (String folder : new String[] { "previews", "previewsLarge", "gifs", "maps", ".temp" })
			assertTrue(folder, new File(path(folder + "/.nomedia")).exists());
		for (String folder : new String[] { "config", "tripLogs", "dashboards", "gauges", "plugins", "fonts", ".temp/.temp_gif" })
			assertTrue(folder, new File(path(folder)).isDirectory());
		assertTrue(SlideUtil.AssetExists("fonts/Digital.ttf"));

		// four reminders, 1 to 4 days out
		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		assertEquals(4, alarms.size());
		long lastDay = 0;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
			// The gap is rounded to whole days, so a trigger 1.98 days out counts as 2. The check
			// only rejects two equal neighbours, not every repeated value.
			long days = Math.round((alarm.getTriggerAtMs() - System.currentTimeMillis()) / 86400000.0);
			assertTrue(days >= 1 && days <= 4 && days != lastDay);
			lastDay = days;
		}
		// Start-up records a location request time and logs the ad load failure under "dd".
		assertTrue(MyLocationManager.m_lastRequestLocation > 0);
		assertTrue(logged("dd", "cp1 onAdFailedToLoad"));

		// Pausing adds CPlusOnPause as the fourth engine call.
		dash.pause();
		assertEquals("CPlusOnPause()", engine().get(3));
	}

	/**
	 * Returns true when some log entry under the tag has exactly this message.
	 */
	static boolean logged(String tag, String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.equals(message))
				return true;
		return false;
	}

	@Test
	public void deepLinksGoToTheirItemOnFocus() {
		// A link on the starting intent goes straight to its scene, so dashboard 42 becomes
		// "D`42".
		startDash(new Intent(app, DashActivity.class).setData(Uri.parse("https://example.org/dashboard/42")));
		assertEquals("GoToViewScene(\"D`42\")", lastCall());

		// Links that arrive in new intents wait for window focus. The item type is still found
		// past an extra leading segment, so /x/plugin/7 gives "P`7". The third focus has no
		// pending link and sends no scene.
		dash.newIntent(new Intent(app, DashActivity.class).setData(Uri.parse("https://example.org/x/plugin/7")));
		dash.windowFocusChanged(true);
		dash.newIntent(new Intent(app, DashActivity.class).setData(Uri.parse("https://example.org/gauge/9")));
		dash.windowFocusChanged(true);
		dash.windowFocusChanged(true);
		List<String> calls = lastCalls(3);
		assertEquals("[GoToViewScene(\"P`7\"), GoToViewScene(\"G`9\"), CPlusOnResume()]", calls.toString());
	}

	@Test
	public void notificationExitClosesDashboardAndRemovesIt() {
		DashActivity activity = startDash();
		// Posts the connecting notification, which carries an Exit action.
		SlideUtil.ShowNotification(R.string.notification_title_connecting, R.string.notification_text_connecting);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.notification_title_connecting), shadowOf(notification).getContentTitle());
		assertEquals(DashActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("Exit", notification.actions[0].title);

		Intent exit = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
		assertEquals("close", exit.getAction());
		// Delivering the "close" intent finishes the dashboard and cancels the notification.
		dash.newIntent(exit);
		assertTrue(activity.isFinishing());
		assertEquals(0, shadowOf(manager).getAllNotifications().size());

		// Exit tapped after the dashboard ended its process: a new process has no InitApp
		SlideUtil.ShowNotification(R.string.notification_title_connecting, R.string.notification_text_connecting);
		// Clearing the static context makes the next create run as a fresh process would, before
		// any app set-up.
		SlideUtil.m_context = null;
		assertTrue(Robolectric.buildActivity(DashActivity.class, exit).create().get().isFinishing());
		assertEquals(0, shadowOf(manager).getAllNotifications().size());
	}

	@Test
	public void taskerSettingScreenReturnsTheVariable() {
		Bundle saved = new Bundle();
		saved.putString("tasker_var", "%Speed");
		// Builds an edit request that carries the saved variable, from a host that supports
		// variable replacement.
		Intent edit = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")
				.setClass(app, TaskerSendVariableActivity.class)
				.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", saved)
				.putExtra(TaskerPlugin.EXTRA_HOST_CAPABILITIES, TaskerPlugin.CAPABILITY_SETTING_FIRE_VARIABLE_REPLACEMENT);
		Activity screen = Robolectric.buildActivity(TaskerSendVariableActivity.class, edit).setup().get();
		EditText field = screen.findViewById(R.id.m_etTaskerVar);
		assertEquals("%Speed", field.getText().toString());
		field.setText("%Rpm");

		// Done finishes with RESULT_OK. The result bundle holds the edited name under both keys,
		// names tasker_var for replacement, and uses the name as the blurb.
		screen.findViewById(R.id.m_btnDone).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Intent result = shadowOf(screen).getResultIntent();
		Bundle bundle = result.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		assertEquals("%Rpm", bundle.getString("tasker_var_name"));
		assertEquals("%Rpm", bundle.getString("tasker_var"));
		assertEquals("tasker_var", bundle.getString(TaskerPlugin.BUNDLE_KEY_VARIABLE_REPLACE_STRINGS));
		assertEquals("%Rpm", result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
	}

	@Test
	public void taskerHostWithoutReplacementGetsNoReplaceKeys() {
		// The intent has no host capabilities extra, so the result must not ask the host to
		// replace variables.
		Activity screen = Robolectric.buildActivity(TaskerSendVariableActivity.class, new Intent(app, TaskerSendVariableActivity.class)).setup().get();
		screen.findViewById(R.id.m_btnDone).performClick();
		Bundle bundle = shadowOf(screen).getResultIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		assertFalse(bundle.containsKey(TaskerPlugin.BUNDLE_KEY_VARIABLE_REPLACE_STRINGS));
	}

	@Test
	public void webViewOpensAndLoadsTheGivenPage() {
		DashActivity activity = startDash();
		SlideUtil.GoToWebView();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());

		// The page to open comes from the intent's data URI and is loaded into the WebView content
		// view.
		ActivityController<WebViewActivity> page = Robolectric.buildActivity(WebViewActivity.class, started.setData(Uri.parse("https://example.org/help"))).setup();
		WebView webView = (WebView) shadowOf(page.get()).getContentView();
		assertEquals("https://example.org/help", shadowOf(webView).getLastLoadedUrl());
	}
}
