package slide.carFrenzy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android would, under Robolectric: run with `mvn -q test -Dtest=StartApp`. It
 * grants the two permissions (the system dialog's part), opens the launcher activity, follows the
 * intent it starts to DashActivity, resumes and focuses it, and prints what the engine got.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION");

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		System.out.println("launcher: " + launch.getComponent().getClassName());
		ActivityController<CheckPermissionsActivity> gate = Robolectric.buildActivity(CheckPermissionsActivity.class, launch).setup();
		Intent next = shadowOf(gate.get()).getNextStartedActivity();
		System.out.println("it starts " + next.getComponent().getClassName() + (gate.get().isFinishing() ? " and finishes" : ""));

		ActivityController<DashActivity> dash = Robolectric.buildActivity(DashActivity.class, next).setup();
		dash.windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();

		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("game"))
			System.out.println("engine got " + item.msg);
		System.out.println("folders made in " + Globals.MainFolder + ":");
		String[] names = new File(Globals.MainFolder).list();
		Arrays.sort(names);
		System.out.println("  " + String.join(" ", names));
	}
}
