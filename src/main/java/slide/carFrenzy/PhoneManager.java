/*
 * Turns Android battery and Wi-Fi broadcasts into strings of the form {key}`value and passes each
 * one to DisplayManager.ReceiveDataSafe. ObserveBattery and ObserveWifi register receivers held in
 * static fields. The UnObserve methods unregister those receivers and clear the fields, so each
 * Observe call is paired with an UnObserve call on the same context. Signal strength comes from
 * WifiManager.calculateSignalLevel on newer platforms and from a linear RSSI map on older ones.
 * GetWifiSignalStrength and IsWifiConnected give the same facts on demand instead of by broadcast.
 */
package slide.carFrenzy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;

import java.util.ArrayList;
import java.util.List;

public class PhoneManager {

	private static ArrayList<String> TagsBattery = new ArrayList<String>();
	private static BroadcastReceiver m_receiverBattery;
	
	private static BroadcastReceiver m_receiverWifi;
	private static BroadcastReceiver m_receiverWifiNetwork;
	/**
	 * Bounds of the fallback RSSI map in dBm: readings at or below MIN_RSSI count as the lowest
	 * step, and readings at or above MAX_RSSI count as the highest.
	 */
	private static int MIN_RSSI=-100;
	private static int MAX_RSSI=-55;
	/**
	 * Number of signal steps, so levels run from 0 to 100 and levels - 1 is the divisor that turns
	 * a step into a percentage.
	 */
	private static int levels =100+1;
	
	static{
		TagsBattery.add("tag_abl");
		TagsBattery.add("tag_abt");
		TagsBattery.add("tag_abc");
	}
	
	public static void ObserveBattery(Context context_){
       	// The field holds one receiver, and UnObserveBattery can unregister only the one stored
       	// here, so pair every call with an unregister.
       	m_receiverBattery = new BroadcastReceiver() {
    		  @Override
    		  public void onReceive(Context context, Intent intent) {
    			  BatterySetFromIntent(intent);
    		  }
        };
        
    	IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    	// The battery broadcast is sticky, so the receiver also gets the current state right after
    	// registering, not only on the next change.
    	context_.registerReceiver(m_receiverBattery, batteryLevelFilter);
	}
	
	public static void UnObserveBattery(Context context_){
		try{
			if (context_!=null && m_receiverBattery!=null){
				// Exceptions, such as unregistering a receiver the context does not hold, are
				// swallowed. The field is cleared only when unregistering succeeds.
				context_.unregisterReceiver(m_receiverBattery);
				m_receiverBattery=null;
			}
		}
		catch(Exception ex){
		}
	}
	
	public static void BatterySetFromIntent(Intent intent_){
		float level = intent_.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		float scale = intent_.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		
		if (level != -1 && scale != -1){
			// Percentage from level and scale, e.g. level 45 of scale 50 gives 90. Without a
			// scale, the raw level is sent as is.
			int lvlPct=(int)SlideUtil.SafeDivide(100f*level, scale);
			DisplayManager.ReceiveDataSafe("{abl}`" + lvlPct);
		}
		else if (level != -1){
			int lvlPct=(int)level;
			DisplayManager.ReceiveDataSafe("{abl}`" + lvlPct);
		}

		// temperature is reported in tenths of a degree Celsius
		float temp = intent_.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);

		
		if (temp!=-1){
			// E.g. an extra of 315 gives 31.5 degrees Celsius, which is sent rounded as 32.
			float temp_c = temp/10f;
			float temp_f = 32+(1.8f)*temp_c;
			int temp_c_r=Math.round(temp_c);
			int temp_f_r=Math.round(temp_f);
			DisplayManager.ReceiveDataSafe("{abt}`" + temp_c_r);
		}
		
		
		int status = intent_.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		
		String strStatus="";
		// Any status not matched here, including a missing extra, leaves the string empty, and the
		// empty string is still sent.
		switch (status) {
	        case BatteryManager.BATTERY_STATUS_CHARGING:
	        	strStatus="Charging";
	        	break;
	        case BatteryManager.BATTERY_STATUS_DISCHARGING:
		        strStatus="Discharging";
		        break;
	        case BatteryManager.BATTERY_STATUS_FULL:
	            strStatus="Full";
	            break;
	        case BatteryManager.BATTERY_STATUS_UNKNOWN:
		        strStatus="Unknown";
		        break;
	        case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
		        strStatus="Not Charging";
		        break;
		}
		
		DisplayManager.ReceiveDataSafe("{abc}`" + strStatus);
	}

	public static void ObserveWifi(final Context context_){
		m_receiverWifi = new BroadcastReceiver() {
  		  @Override
  		  public void onReceive(Context context, Intent intent) {
  				WifiManager wifiService=(WifiManager)context_.getSystemService(Context.WIFI_SERVICE);
  				int state = wifiService.getWifiState();
  				if (state == WifiManager.WIFI_STATE_ENABLED) {
  				    List<ScanResult> scanList = wifiService.getScanResults();
  				    for (ScanResult result : scanList) {
  				        // A value is sent only for scan results whose BSSID equals the connected
  				        // access point's, so nothing is sent if the connection is not among the
  				        // latest scan results.
  				        if (result.BSSID.equals(wifiService.getConnectionInfo().getBSSID())) {
  				            float level;
  				            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
  				                // A step from 0 to 100, as GetWifiSignalStrength gives, is turned
  				                // into a fraction between 0 and 1.
  				                level = WifiManager.calculateSignalLevel(wifiService.getConnectionInfo().getRssi(), levels);
  				                // E.g. a step of 73 gives 100 * 73 / 100 = 73, then 0.73.
  				                int pctLevel = (int)SlideUtil.SafeDivide(100f*level, levels - 1);
  				                level=pctLevel/100f;
  				            }
  				  		    else{
  							    int myRssi = wifiService.getConnectionInfo().getRssi();
  							    // Linear map of -100..-55 dBm onto 0..1 in steps of 0.01, e.g.
  							    // -77.5 dBm gives 0.5; the ends clamp to 0 and 1.
  							    if (myRssi <= MIN_RSSI)
  							        level=0;
  							    else if (myRssi >= MAX_RSSI) 
  							    	level=1;
  							    else{
  									float input_range = MAX_RSSI - MIN_RSSI;
  								    float output_range = (levels - 1);
  								    // The cast truncates before the final division, e.g. -70 dBm
  								    // gives 30 * 100 / 45 = 66.67, truncated to 66, then 0.66.
  								    level=(int)SlideUtil.SafeDivide((myRssi - MIN_RSSI) * output_range, input_range) / output_range;
  							    }
  						    }
  				            DisplayManager.ReceiveDataSafe("{aws}`" + level);
  				        }
  				    }
  				}
       	 }
		};
		
        context_.registerReceiver(m_receiverWifi, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));	
		
        m_receiverWifiNetwork = new BroadcastReceiver() {
        	@Override
        	public void onReceive(Context c, Intent intent) {
        		NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

        		// E.g. a lost connection sends {awc}`N~{aws}`0, two tagged entries joined by ~, so
        		// a zero strength goes out together with the disconnected state.
        		String receiveData ="{awc}`"+(networkInfo.isConnected()?"Y":"N");
        		if (!networkInfo.isConnected()){
        			receiveData += "~{aws}`0";
        		}
        		DisplayManager.ReceiveDataSafe(receiveData);
        	}
        };
    	context_.registerReceiver(m_receiverWifiNetwork, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));		
       	
	}
	
	public static void UnObserveWifi(Context context_){
		try{
			// Each receiver is unregistered in its own try, so a failure on the first does not
			// stop the second.
			if (context_!=null && m_receiverWifi!=null){
				context_.unregisterReceiver(m_receiverWifi);
				m_receiverWifi=null;
			}
		}
		catch(Exception ex){
		}
		try{
			if (context_!=null && m_receiverWifiNetwork!=null){
				context_.unregisterReceiver(m_receiverWifiNetwork);
				m_receiverWifiNetwork=null;
			}
		}
		catch(Exception ex){
		}
	}
	
	/**
	 * Returns a step from 0 to 100 from the system calculation, or from the fallback's linear map.
	 */
	public static int GetWifiSignalStrength(Context context_
								) {
		int level=0;	
		WifiManager wifiManager = (WifiManager) context_.getSystemService(Context.WIFI_SERVICE);
	    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	    int numberOfLevels = levels;
        int rssi = wifiInfo.getRssi();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
    	    level = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), numberOfLevels);
    	}
        else{				
		    // Same map as in ObserveWifi but without the final division, e.g. -70 dBm gives step
		    // 66, and -55 dBm or stronger gives 100.
		    if (rssi <= MIN_RSSI)
		        level=0;
		    else if (rssi >= MAX_RSSI) 
		    	level=numberOfLevels - 1;
		    else{
				float input_range = MAX_RSSI - MIN_RSSI;
			    float output_range = (numberOfLevels - 1);
			    level=(int)SlideUtil.SafeDivide((rssi - MIN_RSSI) * output_range, input_range);
		    }
	    }
	    return level;
	}
	
	public static boolean IsWifiConnected(Context context_){
		 ConnectivityManager connManager = (ConnectivityManager) context_.getSystemService(Context.CONNECTIVITY_SERVICE);
		 NetworkInfo wifiNetwork = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		 // True only when Wi-Fi network info exists and is both available and connected. A device
		 // without that info gives false.
		 return wifiNetwork != null && wifiNetwork.isAvailable() && wifiNetwork.isConnected();
	}
	
}
