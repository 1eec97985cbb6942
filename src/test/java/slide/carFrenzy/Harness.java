package slide.carFrenzy;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * What every test starts from: a device with empty storage on which the app's process is new, and
 * ways to start the dashboard and read what the engine stand-in got (its "game" log lines).
 * All tests share one Robolectric sandbox, so libgame.so loads once.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
	static final File SDCARD = new File("target/sdcard").getAbsoluteFile();

	protected Application app;
	protected ActivityController<DashActivity> dash;

	@Before
	public void freshDevice() throws Exception {
		app = RuntimeEnvironment.getApplication();
		deleteTree(SDCARD);
		SDCARD.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());

		// DashActivity ends its process on destroy, so each start finds what a new process holds
		Globals.IsInitializedApp = false;
		Globals.IsGoogleAPIClientConnected = false;
		Globals.NeedsLocation = false;
		Globals.PkgNamesToItemIds.clear();
		SlideUtil.m_context = null;
		SlideUtil.mGLView = null;
		MyLocationManager.m_isRunning = false;
		MyLocationManager.m_lastRequestLocation = 0;
		MyLocationManager.m_lastSendLocation = 0;
		MyLocationManager.SetNeedCheckLocUpdateInterval();
		setStatic("MyLocationManager.m_lastLocation", "");
		for (String field : new String[] { "DisplayManager.m_googleApiClient", "SlideUtil.m_notificationBuilder",
				"SlideUtil.m_wakeLock", "VibrateManager.m_vibrator", "MyAlarm.m_notificationBuilder" })
			setStatic(field, null);
		setStatic("ObdManager.m_commands", new ArrayList<String>());
	}

	static void setStatic(String field, Object value) throws Exception {
		String[] parts = field.split("\\.");
		Field f = Class.forName("slide.carFrenzy." + parts[0]).getDeclaredField(parts[1]);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Grants what the launch gate asks for and starts DashActivity, resumed and focused. */
	protected DashActivity startDash(Intent intent) {
		shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION");
		dash = Robolectric.buildActivity(DashActivity.class, intent).setup();
		dash.windowFocusChanged(true);
		idle();
		return dash.get();
	}

	protected DashActivity startDash() {
		return startDash(new Intent(app, DashActivity.class));
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Every call the engine got, in order. */
	protected static List<String> engine() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("game"))
			calls.add(item.msg);
		return calls;
	}

	/** The last n calls the engine got. */
	protected static List<String> lastCalls(int n) {
		return engine().subList(engine().size() - n, engine().size());
	}

	protected static String lastCall() {
		return lastCalls(1).get(0);
	}

	/** Waits up to 20 s for the engine to get the call, for work done on other threads. */
	static void awaitEngine(String call) {
		awaitEngine(call, 1);
	}

	/** Waits up to 20 s for the engine to have got the call the given number of times. */
	static void awaitEngine(String call, int times) {
		for (int i = 0; i < 200; i++) {
			if (Collections.frequency(engine(), call) >= times)
				return;
			idle();
			SlideUtil.Sleep(100);
		}
		fail("engine got " + call + " fewer than " + times + " times; it got " + engine());
	}

	static String path(String relative) {
		return Globals.MainFolder + "/" + relative;
	}

	static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteTree(child);
		file.delete();
	}
}
