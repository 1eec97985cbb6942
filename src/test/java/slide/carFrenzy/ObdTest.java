/*
 * Drives ObdManager's command queue and checks the state changes, sends and responses the engine
 * receives. Most tests use a Wi-Fi link to a local ObdAdapter, which is opened before each test
 * and closed after it. States reach the engine as "obd`X`" lines; in these tests C comes first,
 * then S or F, and D comes last. The obd_disconnect preference decides when an idle link is
 * dropped: "0.05" minutes is three seconds, and "never" keeps the link open. The Bluetooth tests
 * use Robolectric's shadow adapter and system broadcasts of radio state.
 */
package slide.carFrenzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;

import obd.ObdAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The OBD link, and Bluetooth. */
public class ObdTest extends Harness {
	ObdAdapter adapter;

	@Before
	public void adapter() throws Exception {
		adapter = new ObdAdapter();
	}

	@After
	public void unplug() throws Exception {
		adapter.close();
	}

	void wifiLink(int port, String disconnectMinutes) {
		SlideUtil.SetPrefString("conn_type", "wifi");
		SlideUtil.SetPrefString("wifi_address", "127.0.0.1");
		SlideUtil.SetPrefInt("wifi_port", port);
		SlideUtil.SetPrefString("obd_disconnect", disconnectMinutes);
	}

	/**
	 * Runs the main looper after the broadcast so receivers handle it before the next check.
	 */
	void bluetoothState(int state) {
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
		idle();
	}

	/**
	 * Number of times the engine got exactly this call.
	 */
	static int count(String call) {
		return Collections.frequency(engine(), call);
	}

	@Test
	public void queueOverWifiSendsEachCommandAndDisconnects() {
		startDash();
		wifiLink(adapter.getPort(), "0.05");
		// Commands are one backtick-separated string and are sent in order.
		ObdManager.ObdQueue("ATZ`ATE0`010C`010D");
		awaitEngine("ObdSend(\"010D\")");
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification with the connecting title shows while the link opens, and it is gone once
		// the link drops.
		assertEquals(app.getString(R.string.notification_title_connecting), shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentTitle());
		awaitEngine("ObdStateChanged(\"obd`D`\")");

		// Counting from C: index 1 is S, indices 2 to 9 are the send and response pairs for ATZ,
		// ATE0, 010C and 010D, and index 10 is D. The 010C reply carries four hex digits and the
		// 010D reply two.
		List<String> calls = engine().subList(engine().indexOf("ObdStateChanged(\"obd`C`\")"), engine().size());
		assertEquals("ObdStateChanged(\"obd`S`\")", calls.get(1));
		assertEquals("[ObdSend(\"ATZ\"), ObdResponse(\"ATZ`ELM327V1.5\"), ObdSend(\"ATE0\"), ObdResponse(\"ATE0`OK\"), ObdSend(\"010C\")]",
				calls.subList(2, 7).toString());
		assertTrue(calls.get(7), calls.get(7).matches("ObdResponse\\(\"010C`410C[0-9A-F]{4}\"\\)"));
		assertTrue(calls.get(9), calls.get(9).matches("ObdResponse\\(\"010D`410D[0-9A-F]{2}\"\\)"));
		assertEquals("ObdStateChanged(\"obd`D`\")", calls.get(10));
		assertEquals(0, shadowOf(manager).getAllNotifications().size());
	}

	@Test
	public void neverDisconnectKeepsTheLinkForTheNextCommand() {
		startDash();
		wifiLink(adapter.getPort(), "never");
		ObdManager.ObdQueue("010D");
		awaitEngine("ObdSend(\"010D\")");
		// With "never", no D arrives within two seconds. With "0", the next command reuses the
		// open link, so C appears only once.
		SlideUtil.Sleep(2000);
		assertFalse(engine().contains("ObdStateChanged(\"obd`D`\")"));

		SlideUtil.SetPrefString("obd_disconnect", "0");
		ObdManager.ObdQueue("010C");
		awaitEngine("ObdStateChanged(\"obd`D`\")");
		assertTrue(engine().toString(), engine().toString().matches(".*ObdResponse\\(\"010C`410C.*"));
		assertEquals(1, count("ObdStateChanged(\"obd`C`\")"));
	}

	@Test
	public void noAdapterListeningFailsThenDisconnects() throws Exception {
		startDash();
		// The closed-port trick again: the link reports C, then F, then D, with nothing in
		// between.
		ServerSocket unused = new ServerSocket(0);
		unused.close();
		wifiLink(unused.getLocalPort(), "0.05");
		ObdManager.ObdQueue("010C");
		awaitEngine("ObdStateChanged(\"obd`D`\")");
		List<String> calls = engine().subList(engine().indexOf("ObdStateChanged(\"obd`C`\")"), engine().size());
		assertEquals("[ObdStateChanged(\"obd`C`\"), ObdStateChanged(\"obd`F`\"), ObdStateChanged(\"obd`D`\")]", calls.toString());
	}

	@Test
	public void repeaterRepeatsIsReplacedAndStopsOnClear() {
		startDash();
		wifiLink(adapter.getPort(), "0");
		// "--rpt--" starts a list that is sent again and again; three sends of 010C show it
		// looping.
		ObdManager.ObdQueue("--rpt--`010C");
		awaitEngine("ObdSend(\"010C\")", 3);

		// A new repeat list replaces the old one, and the empty entry between 010D and 0105 must
		// never go out as an empty command.
		ObdManager.ObdQueue("--rpt--`010D``0105");
		awaitEngine("ObdSend(\"0105\")", 2);
		int rpm = count("ObdSend(\"010C\")");
		// A plain command is sent once between rounds, and the repeat resumes afterwards, as one
		// more 0105 shows.
		ObdManager.ObdQueue("0100");
		awaitEngine("ObdSend(\"0100\")");
		awaitEngine("ObdSend(\"0105\")", count("ObdSend(\"0105\")") + 1);
		// "--clear--" ends the repeat, and with a zero idle time the link drops.
		ObdManager.ObdQueue("--clear--");
		awaitEngine("ObdStateChanged(\"obd`D`\")");

		// After the replacement, the 010C count grows by at most one.
		assertTrue(rpm <= count("ObdSend(\"010C\")") && count("ObdSend(\"010C\")") <= rpm + 1);
		assertTrue(count("ObdSend(\"010D\")") >= 2);
		assertEquals(1, count("ObdSend(\"0100\")"));
		assertFalse(engine().contains("ObdSend(\"\")"));
	}

	@Test
	public void debugLogIsMailed() {
		DashActivity activity = startDash();
		wifiLink(adapter.getPort(), "0");
		ObdManager.ObdQueue("ATI");
		awaitEngine("ObdStateChanged(\"obd`D`\")");
		// The started activity is a chooser whose inner intent is the mail. Its body holds the
		// adapter's replies as "Receive:" lines, including the reply to ATI.
		ObdManager.SendDebugInfo();
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("debug.log@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Receive: ELM327V1.5"));
	}

	@Test
	public void bluetoothDevicesAndAdapterState() {
		startDash();
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice paired = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		// The backtick in the name is escaped as in EscapeSimple2 so it cannot split the entry.
		// The found device has no name and is listed by its address twice, and two devices give
		// one "~" separator.
		shadowOf(paired).setName("OBD`II");
		shadowOf(bluetooth).setBondedDevices(Collections.singleton(paired));
		BluetoothDevice found = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		idle();
		String devices = BluetoothUtil.GetBluetoothDevices();
		assertTrue(devices, devices.contains("OBD$^*%II`00:11:22:33:44:55"));
		assertTrue(devices, devices.contains("66:77:88:99:AA:BB`66:77:88:99:AA:BB"));
		assertEquals(1, devices.split("~").length - 1);

		BluetoothUtil.TurnBluetoothOff();
		assertFalse(bluetooth.isEnabled());
		BluetoothUtil.TurnBluetoothOn();
		assertTrue(bluetooth.isEnabled());
		// Two OFF broadcasts, one sent while paused, yield a single bt F, and ON yields one bt S.
		dash.pause();
		bluetoothState(BluetoothAdapter.STATE_OFF);
		dash.resume();
		bluetoothState(BluetoothAdapter.STATE_OFF);
		bluetoothState(BluetoothAdapter.STATE_ON);
		assertEquals(1, count("ObdStateChanged(\"bt`F`\")"));
		assertEquals(1, count("ObdStateChanged(\"bt`S`\")"));
	}

	@Test
	public void bluetoothLinkTurnsRadioOnThenReportsNoDevice() {
		startDash();
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		// With the radio off and no Wi-Fi link set, queuing a command reports bt C at once and
		// turns the radio on.
		bluetooth.disable();
		SlideUtil.SetPrefString("obd_disconnect", "0");
		ObdManager.ObdQueue("010C");
		assertEquals("ObdStateChanged(\"bt`C`\")", lastCall());
		assertTrue(bluetooth.isEnabled());

		// the system reports the radio on; no adapter address is set
		bluetoothState(BluetoothAdapter.STATE_ON);
		// Without an adapter address the link fails with bt_no_device and ends with D, and the
		// radio is switched back off.
		awaitEngine("ObdStateChanged(\"obd`D`\")");
		assertTrue(engine().contains("ObdStateChanged(\"bt`F`bt_no_device\")"));
		assertFalse(bluetooth.isEnabled());
	}
}
