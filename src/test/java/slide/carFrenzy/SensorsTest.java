/*
 * Checks that location fixes, sensor readings, battery and Wi-Fi broadcasts reach the engine while
 * the dashboard runs. They arrive as ReceiveData strings of "{tag}`value" pairs joined by "~".
 * Tests turn inputs on through the managers' static SetNeeds methods and feed values through
 * Robolectric shadows. They then read the engine log, the prefs or the manager fields, and several
 * check that pausing the dashboard stops the flow.
 */
package slide.carFrenzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;

/** Location, sensors, battery and Wi-Fi, weather. */
public class SensorsTest extends Harness {
	ShadowLocationManager locations() {
		return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
	}

	/**
	 * Builds a fix with fixed altitude, accuracy, speed, bearing and time, so only the coordinates
	 * change between calls.
	 */
	static Location location(String provider, double lat, double lon) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAltitude(30);
		location.setAccuracy(5);
		location.setSpeed(12.5f);
		location.setBearing(90);
		location.setTime(1700000000000L);
		return location;
	}

	@Test
	public void neededLocationReachesEngineAndPrefs() {
		// A stale stored latitude that the first fix must overwrite.
		app.getSharedPreferences("carFrenzy", 0).edit().putString("location_lat", "1").commit();
		startDash();
		// Start-up alone leaves no location update listener registered.
		assertTrue(locations().getLocationUpdateListeners().isEmpty());

		MyLocationManager.SetNeedsLocation(true);
		locations().simulateLocation(location(LocationManager.GPS_PROVIDER, 51.5, -0.125));
		idle();
		// The fix time is expected in Date.toString layout, in the default time zone.
		String time = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy").format(new Date(1700000000000L));
		assertEquals("ReceiveData(\"{glat}`51.5~{glon}`-0.125~{galt}`30.0~{gacc}`5.0~{gspd}`12.5~{gtim}`" + time + "~{gbrg}`90.0\")", lastCall());
		assertEquals("51.5", SlideUtil.GetPrefString("location_lat", ""));
		assertEquals("-0.125", SlideUtil.GetPrefString("location_lon", ""));

		// a new fix inside the update interval is dropped
		locations().simulateLocation(location(LocationManager.GPS_PROVIDER, 51.6, -0.125));
		idle();
		assertFalse(lastCall().contains("51.6"));

		// With location no longer needed, pausing leaves no update listener.
		MyLocationManager.SetNeedsLocation(false);
		dash.pause();
		assertTrue(locations().getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void locationRequestTakesPriorityAndIntervalFromPrefs() {
		app.getSharedPreferences("carFrenzy", 0).edit().putString("loc_update_priority", "balanced").putString("loc_update_interval", "2").commit();
		startDash();
		// The interval pref "2" is read as seconds, giving 2000 ms. The "balanced" priority asks
		// the network provider and leaves GPS without a request.
		assertEquals(2000, locations().getLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getIntervalMillis());
		assertTrue(locations().getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}

	@Test
	public void weatherIsRequestedAtOnceOrAfterALocationRequest() {
		startDash();
		SlideUtil.SetPrefString("weather_last", "sunny");
		SlideUtil.SetPrefString("weather_manual_location", "Paris");
		// With a manual location set, "request_weather_now" sends the request at once and clears
		// the last weather to an empty string.
		DisplayManager.RequestWeather("request_weather_now");
		assertEquals("WeatherRequestFromPhone()", lastCall());
		assertEquals("", SlideUtil.GetPrefString("weather_last", null));

		SlideUtil.SetPrefString("weather_manual_location", "");
		// Without a manual location, "request_weather" asks for a location first. After one second
		// no weather request has been sent yet. The request that follows comes at least 15 s after
		// the location request, so this test runs at least that long.
		MyLocationManager.m_lastRequestLocation = 0;
		int requests = Collections.frequency(engine(), "WeatherRequestFromPhone()");
		DisplayManager.RequestWeather("request_weather");
		assertTrue(MyLocationManager.m_lastRequestLocation > 0);
		SlideUtil.Sleep(1000);
		assertEquals(requests, Collections.frequency(engine(), "WeatherRequestFromPhone()"));
		awaitEngine("WeatherRequestFromPhone()", requests + 1);
		assertTrue(System.currentTimeMillis() - MyLocationManager.m_lastRequestLocation >= 15000);
	}

	@Test
	public void sensorsReachEngineWhileNeeded() {
		SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// All six sensors are registered before start-up, so the manager finds a default sensor
		// for each type.
		int[] types = { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE, 19, 21, Sensor.TYPE_PRESSURE };
		for (int type : types)
			shadowOf(manager).addSensor(ShadowSensor.newInstance(type));
		startDash();
		SensorsManager.SetNeedsSensors(true, true, true, true, true, true);

		// Sends one reading each. An accelerometer Z of 10 leaves the stored Z at 1.5, and a
		// gyroscope X of 2 leaves 0.3. A magnetic field along X, with gravity on Z, gives a
		// compass heading of 270.
		send(manager, Sensor.TYPE_ACCELEROMETER, 0, 0, 10);
		send(manager, Sensor.TYPE_GYROSCOPE, 2, 0, 0);
		send(manager, Sensor.TYPE_MAGNETIC_FIELD, 30, 0, 0);
		assertEquals(1.5f, SensorsManager.m_propSensorAccelerometerZ, 0.001f);
		assertEquals(0.3f, SensorsManager.m_propSensorGyroscopeX, 0.001f);
		assertEquals(270f, SensorsManager.m_propSensorCompass, 0.5f);

		// The first type-19 count, 10200, becomes the day's baseline, so the engine gets 0 and
		// then 300. A type-21 value of 0 sends nothing, and a pressure of 1013 is sent as 101.3.
		send(manager, 19, 10200);
		send(manager, 19, 10500);
		send(manager, 21, 72);
		send(manager, 21, 0);
		send(manager, Sensor.TYPE_PRESSURE, 1013);
		assertEquals("[ReceiveData(\"{asc}`0.0\"), ReceiveData(\"{asc}`300.0\"), ReceiveData(\"{ahr}`72.0\"), ReceiveData(\"{aprs}`101.3\")]", lastCalls(4).toString());
		// The baseline is stored as the day of year and the count, separated by a comma.
		assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR) + ",10200", SlideUtil.GetPrefString("pedometer", ""));

		dash.pause();
		assertTrue(shadowOf(manager).getListeners().isEmpty());
	}

	/**
	 * Delivers one event with the given values to the listeners of that type's default sensor.
	 */
	static void send(SensorManager manager, int type, float... values) {
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(manager.getDefaultSensor(type)).setValues(values).setTimestamp(1).build());
	}

	@Test
	public void pedometerBaselineHoldsForItsDayOnly() {
		int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(manager).addSensor(ShadowSensor.newInstance(19));
		// Sets a baseline of 10000 for today.
		app.getSharedPreferences("carFrenzy", 0).edit().putString("pedometer", today + ",10000").commit();
		startDash();
		SensorsManager.SetNeedsSensors(false, false, false, true, false, false);

		send(manager, 19, 10500);
		send(manager, 19, 400); // the phone restarted: counting starts over
		// Readings are counted from the baseline, so 10500 gives 500, and 400, which is below the
		// baseline, gives 0.
		assertEquals("[ReceiveData(\"{asc}`500.0\"), ReceiveData(\"{asc}`0.0\")]", lastCalls(2).toString());

		SensorsManager.SetNeedsSensors(false, false, false, false, false, false);
		// Sets a baseline for another day. today % 365 + 1 never equals today; day 365 gives 1. A
		// reading of 700 then starts a new baseline and reports 0.
		SlideUtil.SetPrefString("pedometer", (today % 365 + 1) + ",100");
		SensorsManager.SetNeedsSensors(false, false, false, true, false, false);
		send(manager, 19, 700);
		assertEquals("ReceiveData(\"{asc}`0.0\")", lastCall());
	}

	@Test
	public void batteryAndWifiReachEngine() {
		startDash();
		// Level 45 of scale 50 is 90 percent. A temperature of 315 tenths is sent rounded as 32,
		// and the charging status is sent as "Charging".
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, 315).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		idle();
		assertEquals("[ReceiveData(\"{abl}`90\"), ReceiveData(\"{abt}`32\"), ReceiveData(\"{abc}`Charging\")]", lastCalls(3).toString());
		// With no scale, level 7 is sent as 7. With no temperature, no {abt} is sent, and the
		// unknown status 99 sends an empty status.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 7).putExtra(BatteryManager.EXTRA_STATUS, 99));
		idle();
		assertEquals("[ReceiveData(\"{abl}`7\"), ReceiveData(\"{abc}`\")]", lastCalls(2).toString());

		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
		shadowOf(info).setRssi(-40);
		shadowOf(wifi).setConnectionInfo(info);
		ScanResult scan = new ScanResult();
		scan.BSSID = "aa:bb:cc:dd:ee:ff";
		scan.level = -40;
		shadowOf(wifi).setScanResults(Collections.singletonList(scan));
		// An RSSI of -40 reports 1.0 to the engine and 100 from GetWifiSignalStrength.
		app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
		idle();
		assertEquals("ReceiveData(\"{aws}`1.0\")", lastCall());
		assertEquals(100, PhoneManager.GetWifiSignalStrength(app));

		NetworkInfo down = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
		// A disconnect reports "not connected" and a strength of 0 in a single call.
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, down));
		idle();
		assertEquals("ReceiveData(\"{awc}`N~{aws}`0\")", lastCall());
		// IsWifiConnected follows the connectivity manager's Wi-Fi network info, not the
		// broadcast.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, down);
		assertFalse(PhoneManager.IsWifiConnected(app));
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(PhoneManager.IsWifiConnected(app));

		dash.pause();
		// After pause, the battery receiver no longer forwards levels.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 8));
		idle();
		assertFalse(engine().contains("ReceiveData(\"{abl}`8\")"));
	}
}
