/*
 * Tracks Bluetooth adapter state and nearby devices for ObdManager. OnResume registers two
 * receivers and OnPause removes them, so they listen only between those calls: one turns adapter
 * on/off broadcasts into ObdManager calls, the other records each device found by discovery in a
 * name-to-address table. IsBluetoothOn restarts discovery, which feeds that table, and
 * GetBluetoothDevices adds paired devices to it and serialises it as name`address entries joined
 * by tildes.
 */
package slide.carFrenzy;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.Hashtable;
import java.util.Set;

public class BluetoothUtil {

	/**
	 * Keyed by friendly name, so two devices with the same name keep only the last address seen;
	 * nothing removes entries, so devices found earlier stay listed.
	 */
	private static Hashtable<String,String> m_discovered = new Hashtable<String,String>();

	// ==============================================================================
	/// lifecycle
	// ==============================================================================
	public static void OnCreate(Activity activity_)
	{

	}

	public static void OnResume(Activity activity_)
	{
		// Must be balanced by OnPause; Android throws IllegalArgumentException when unregistering
		// a receiver that is not registered.
		activity_.registerReceiver(m_receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		activity_.registerReceiver(m_receiverFound, new IntentFilter(BluetoothDevice.ACTION_FOUND));
	}

	public static void OnPause(Activity activity_)
	{
		// Removes what OnResume registered, so each resume adds one registration of each.
		activity_.unregisterReceiver(m_receiver);
		activity_.unregisterReceiver(m_receiverFound);
	}

	public static void OnDestroy(Activity activity_)
	{
		// Discovery runs adapter-wide, so this stops any scan IsBluetoothOn started once the
		// activity is destroyed.
		BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBtAdapter != null)
			mBtAdapter.cancelDiscovery();
	}

	// ==============================================================================
	/// receiver
	// ==============================================================================
	private static BroadcastReceiver m_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
				{
					// STATE_ON runs an OBD check before sending "bt`S`", STATE_OFF sends "bt`F`";
					// transitional states such as turning on are ignored, and -1 stands in when
					// the extra is absent.
					if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
						ObdManager.CheckObd(false);
						ObdManager.ObdStateChangedSafe("bt`S`");
					}
					else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF)
						ObdManager.ObdStateChangedSafe("bt`F`");
				}
			} catch (Exception exception) { 	}
		}
	};

	private static BroadcastReceiver m_receiverFound = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				// When discovery finds a device
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// Unnamed devices are stored under their address, keeping the key non-null,
					// which Hashtable requires.
					String friendlyName = (device.getName()!=null) ? device.getName() : device.getAddress();
					m_discovered.put(friendlyName, device.getAddress());
				}
			} catch (Exception exception) { 	}
		}
	};

	// --------------------------------------------------------------------------
	/// get bluetooth state
	// --------------------------------------------------------------------------
	public static boolean IsBluetoothOn()
	{
		// get bluetooth adapter
		BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// Stays false when there is no adapter, and then no discovery is started.
		boolean btOn = false;
		if (mBtAdapter != null)
		{
			btOn = mBtAdapter.isEnabled();

			// start discovery for the new devices
			if (mBtAdapter.isDiscovering())
				mBtAdapter.cancelDiscovery();
			// Cancelling first makes each call begin a fresh scan; devices it finds arrive later
			// through the ACTION_FOUND receiver, not in this return value.
			mBtAdapter.startDiscovery();
		}
		return btOn;
	}

	// --------------------------------------------------------------------------
	/// turn bluetooth on
	// --------------------------------------------------------------------------
	public static void TurnBluetoothOn()
	{
		try {
			// get bluetooth adapter
			BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();

			// There is no adapter null check, so on a device without Bluetooth the call throws
			// inside the try and nothing happens; enable() is asynchronous and its outcome arrives
			// through the state-change receiver.
			if (!mBtAdapter.isEnabled()) {
				Log.d("dd", "cp1 turn bluetooth on");
				mBtAdapter.enable();
			}
		} catch (Exception exception) { 	}
	}

	// --------------------------------------------------------------------------
	/// turn bluetooth off
	// --------------------------------------------------------------------------
	public static void TurnBluetoothOff()
	{
		try {
			// get bluetooth adapter
			BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();

			if (mBtAdapter.isEnabled()) {
				Log.d("dd", "cp1 turn bluetooth off");
				// Also asynchronous; the STATE_OFF broadcast later reports "bt`F`" if the receiver
				// is registered then.
				mBtAdapter.disable();
			}
		} catch (Exception exception) { 	}
	}

	// --------------------------------------------------------------------------
	/// get list of paired and discovered devices
	// --------------------------------------------------------------------------
	public static String GetBluetoothDevices()
	{
		// Built up entry by entry, so an exception partway returns whatever was appended before
		// it.
		String results = "";
		try {
			// Get the local Bluetooth adapter
			BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
			// Get a set of currently paired devices
			Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();

			if (pairedDevices.size() > 0)
			{
				// Loop through paired devices
				for (BluetoothDevice device : pairedDevices)
				{
					String friendlyName = (device.getName()!=null) ? device.getName() : device.getAddress();
					// Paired devices are merged into the shared table, so they stay in it for
					// later calls too.
					m_discovered.put(friendlyName, device.getAddress());
				}
			}

			// Each entry is escaped name, backtick, escaped address, tilde, e.g.
			// "Car`00:11~Phone`22:33~"; order follows Hashtable iteration, not insertion or name
			// order.
			for (String key : m_discovered.keySet())
				results += SlideUtil.EscapeSimple2(key)+"`"+SlideUtil.EscapeSimple2(m_discovered.get(key))+"~";
		} catch (Exception exception) { 	}

		return SlideUtil.TextRemoveChars(results, 1);
	}
}
