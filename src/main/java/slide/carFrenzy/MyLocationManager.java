/*
 * Switches fused location updates on or off and forwards each changed position to preferences and
 * the display. CheckListener is the one place that starts or stops updates; lifecycle calls,
 * SetNeedsLocation, RequestLocation and a watcher thread all call it. Updates run while the Google
 * API client is connected and either the phone is awake and location is wanted, or a request came
 * in during the last 15 seconds. All state is static and shared by the caller's thread, the
 * watcher thread and listener callbacks on the main looper. OnCreate has to run first, because
 * m_listener is what gets registered.
 */
package slide.carFrenzy;

import android.location.Location;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyLocationManager
{
	/**
	 * Watcher started by RequestLocation; it calls CheckListener once the last request is old
	 * enough, so updates can stop.
	 */
	public static Thread m_threadNeedStop;
	public static boolean m_isPhoneAwake = false;
	public static boolean m_isRunning = false;
	public static MyLocationListener m_listener;//Listener that gets callback
	
	/**
	 * Longitude and latitude joined by a backtick. It starts empty, so the first fix always counts
	 * as changed.
	 */
	private static String m_lastLocation = "";
	public static long m_lastSendLocation;
	public static long m_lastRequestLocation;
	/**
	 * Interval in milliseconds, cached by GetLocUpdateInterval; -1 until the preference is first
	 * read.
	 */
	private static long m_locUpdateInterval = -1;
	/**
	 * When true, the next GetLocUpdateInterval call reads the preference again. A new value
	 * reaches the fused request only when updates are next started.
	 */
	private static boolean m_needCheckLocUpdateInterval = true;
	
	private static SimpleDateFormat m_dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy");
	/**
	 * How long a RequestLocation keeps updates on after its call, even while the phone is not
	 * awake.
	 */
	private static final int MILLISECS_AWAKE = 15000;
	
	//----------------LIFECYCLE-------------------
	
	public static void OnCreate()
	{
		if(m_listener == null)
			m_listener = new MyLocationListener();
	}

	public static void OnResume()
	{
		m_isPhoneAwake = true;
		CheckListener();
	}

	public static void OnPause()
	{
		m_isPhoneAwake = false;
		CheckListener();
	}
	
	public static void SetNeedsLocation(boolean needsLocation_)
	{
		Globals.NeedsLocation = needsLocation_;
		CheckListener();
	}
	
	public static void SetNeedCheckLocUpdateInterval()
	{
		m_needCheckLocUpdateInterval = true;
	}
	
	public static void RequestLocation()
	{
		// The timestamp is set before CheckListener so that this same check already sees the
		// request and starts updates.
		m_lastRequestLocation = System.currentTimeMillis();
		CheckListener();
		
		// Only one watcher runs at a time; one that has finished is replaced.
		if(m_threadNeedStop == null)
		{
			CreateThreadNeedStop();
		}
		else if(!m_threadNeedStop.isAlive())
		{
			m_threadNeedStop = null;
			CreateThreadNeedStop();
		}
		
	}
	
	public static void CreateThreadNeedStop()
	{
		m_threadNeedStop = new Thread()
		{
			@Override
			public void run()
			{
				do
				{
					// The 500 ms margin means the loop exits only after needRun's window has
					// passed. For a request at t=0, the loop ends at the first check after 15500
					// ms, and CheckListener then stops updates unless the phone is awake and needs
					// location.
					SlideUtil.Sleep(1000);
				}
				while((System.currentTimeMillis() - m_lastRequestLocation) <= (MILLISECS_AWAKE+500));
				
				//Stop listening if no longer needed
				MyLocationManager.CheckListener();
			}
		};
		m_threadNeedStop.start();
	}
	
	public static void CheckListener()
	{
		try
		{
			// Example: with the client connected and the phone paused, a request made 10000 ms ago
			// gives true (10000 < 15000), and one made 16000 ms ago gives false.
			boolean needRun = Globals.IsGoogleAPIClientConnected && ((m_isPhoneAwake && Globals.NeedsLocation) || ((System.currentTimeMillis() - m_lastRequestLocation) < MILLISECS_AWAKE));
			
			// Determine if we need to start or stop loc measuring
			if(needRun && !m_isRunning)
			{
				Log.d("dd", "cp1 start gps");

				//Create the location request
				LocationRequest locationRequest = LocationRequest.create();
				
				//Get loc update priority
				String locUpdatePriority = SlideUtil.GetPrefString("loc_update_priority", "high");
				int locUpdatePriorityInt = LocationRequest.PRIORITY_HIGH_ACCURACY;
				if(locUpdatePriority.equals("balanced"))
					locUpdatePriorityInt = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
				else if(locUpdatePriority.equals("low"))
					locUpdatePriorityInt = LocationRequest.PRIORITY_LOW_POWER;

				//Set the priority and the update interval from prefs
				locationRequest.setPriority(locUpdatePriorityInt)
			    	.setInterval(GetLocUpdateInterval());
			    
				//Request location updates
				LocationServices.FusedLocationApi.requestLocationUpdates(DisplayManager.MyGoogleApiClient(), locationRequest, m_listener, Looper.getMainLooper());                
				// Set only after the request call returns. If it throws, the flag stays false and
				// a later check tries again.
				m_isRunning = true;
			}
			else if(!needRun && m_isRunning)
			{
				//Remove location updates
				Log.d("dd", "cp1 stop gps");
				LocationServices.FusedLocationApi.removeLocationUpdates(DisplayManager.MyGoogleApiClient(), m_listener);
				m_isRunning = false;
			}
		}
		catch(Exception ex_)
		{
			// Failures to start or stop updates are only logged
			Log.d("dd", "cp1 CheckListener exception " + ex_);
		}
	}
	
	/**
	 * Example: the default "5" becomes 5000 ms. A value that is not numeric throws
	 * NumberFormatException; CheckListener only logs it.
	 */
	private static long GetLocUpdateInterval()
	{
		if(m_needCheckLocUpdateInterval)
		{
			// Get the loc update interval from prefs
			String locUpdateInterval = SlideUtil.GetPrefString("loc_update_interval", "5");
			
			m_locUpdateInterval = Long.parseLong(locUpdateInterval) * 1000;//Convert to millis
			
			m_needCheckLocUpdateInterval = false;
		}
		
		return m_locUpdateInterval;
	}
	
	//----------------INNER CLASS-------------------
	
	//Receives location updates
	public static class MyLocationListener implements LocationListener
	{
	    @Override
	    public void onLocationChanged(Location location_)
	    {
	    	//Make string for location so we can easily tell if it's changed
	    	String newLocation = location_.getLongitude() + "`" + location_.getLatitude();
				
	    	// A fix with the same coordinates is dropped, even if its speed or altitude changed.
	    	if(!newLocation.equals(m_lastLocation))
	    	{
	    		//Location has changed (we don't care about accuracy)
	    		
	    		long timeSincePrevLoc = System.currentTimeMillis() - m_lastSendLocation;
	    		// Example: with a 5000 ms interval, a new position 3000 ms after the last send is
	    		// dropped. m_lastLocation keeps its old value, so the same position can still be
	    		// sent later.
	    		if(timeSincePrevLoc >= GetLocUpdateInterval())
	    		{
		    		//Store this latest gps data
		    		SlideUtil.SetPrefString("location_lat", "" + location_.getLatitude());
		    		SlideUtil.SetPrefString("location_lon", "" + location_.getLongitude());
		    		
		    		//Send to the display
		    	    DisplayManager.ReceiveDataSafe("{glat}`" + location_.getLatitude() + "~" +
		    	    		"{glon}`" + location_.getLongitude() + "~" +
		    	    		"{galt}`" + location_.getAltitude() + "~" +
		    	    		"{gacc}`" + location_.getAccuracy() + "~" +
		    	    		"{gspd}`" + location_.getSpeed() + "~" +
		    	    		"{gtim}`" + m_dateFormat.format(new Date(location_.getTime())) + "~" +
		    	    		"{gbrg}`" + location_.getBearing());
		    	    
	    	    	// Both values are updated only when a fix is actually sent.
	    	    	m_lastLocation = newLocation;
	    	    	m_lastSendLocation = System.currentTimeMillis();
	    		}
	    	}
	    }
	}
}
