/*
 * Starts and stops one SensorEventListener for six sensor types, so a type is listened to only
 * while the app is awake and the type is both present and wanted. OnCreate fills m_sensorStates
 * and marks which types exist. SetNeedsSensors, OnResume and OnPause change the wanted and awake
 * flags, then call CheckSensor to register or unregister per type. The listener smooths
 * accelerometer, magnetometer and gyroscope readings into static fields and derives a compass
 * heading once the first two have reported. It forwards step, heart-rate and pressure readings to
 * DisplayManager as tagged strings, counting steps from a per-day stored baseline.
 */
package slide.carFrenzy;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

public class SensorsManager {                   
	
    static final float ALPHA = 0.15f; // if ALPHA = 1, no filter applies.
	private static SensorManager m_sensorManager;
    /**
     * Filtered state for lowPass. The arrays start at zero, so early readings rise gradually
     * toward the true value.
     */
    private static float[] m_lastAccelerometer = new float[3];
    private static float[] m_lastMagnetometer = new float[3];
    private static float[] m_lastGyroscope = new float[3];
    /**
     * Both must be true before the compass heading is computed.
     */
    private static boolean m_lastAccelerometerSet = false;
    private static boolean m_lastMagnetometerSet = false;
    
    //rotation matrix and orientation angles used for the compass heading
    private static float[] m_r = new float[9];
    private static float[] m_orientation = new float [3];
    
    /**
     * Set by OnResume and cleared by OnPause. While it is false, CheckSensor stops every running
     * listener.
     */
    private static boolean m_isAwake=false;

    /**
     * Keyed by sensor type. OnCreate must fill it before SetNeedsSensors; otherwise the lookups
     * there hit missing entries, and the exception is only logged.
     */
    public static Hashtable<Integer, SensorState> m_sensorStates=new Hashtable<Integer, SensorState>();
    
    /**
     * Used as map keys and passed to getDefaultSensor exactly like the Sensor type constants.
     */
    public static int Sensor_TYPE_STEP_COUNTER=19;
    public static int Sensor_TYPE_HEART_RATE=21;
    
    //Pedometer work
  	public static long PedometerOffset=-2;
  	
    /**
     * Latest filtered accelerometer axes, updated on each accelerometer event.
     */
    public static float m_propSensorAccelerometerX=0f;
    public static float m_propSensorAccelerometerY=0f;
    public static float m_propSensorAccelerometerZ=0f;

    public static float m_propSensorGyroscopeX=0f;
    public static float m_propSensorGyroscopeY=0f;
    public static float m_propSensorGyroscopeZ=0f;
    
    /**
     * Heading in degrees from 0 up to 360, updated on any event once both accelerometer and
     * magnetometer have reported.
     */
    public static float m_propSensorCompass=0f;
    
    public static void OnCreate(){
        try{
	        //get the list of sensors available on this hardware
	        m_sensorManager = (SensorManager)SlideUtil.m_context.getSystemService(Context.SENSOR_SERVICE);
	
	        //prepare to store the available and needed sensor statuses
	        m_sensorStates.clear();
	        
	        //initialize sensor state array
	        m_sensorStates.put(Sensor.TYPE_ACCELEROMETER, new SensorState());
	        m_sensorStates.put(Sensor.TYPE_MAGNETIC_FIELD, new SensorState());
	        m_sensorStates.put(Sensor.TYPE_GYROSCOPE, new SensorState());

	        m_sensorStates.put(Sensor_TYPE_STEP_COUNTER, new SensorState());
	        m_sensorStates.put(Sensor_TYPE_HEART_RATE, new SensorState());
	        
	        // Each entry is a fresh SensorState, so IsNeeded and IsRunning start false. Calling
	        // OnCreate while listeners run loses track of them.
	        m_sensorStates.put(Sensor.TYPE_PRESSURE, new SensorState());
	        //copy the list to a hash for quick lookups
	        Hashtable<Integer, Integer> hshAllSensors=new Hashtable<Integer, Integer>();
	        hshAllSensors.clear();
	        //iterate through all the sensors 
	        List<Sensor> lstAllSensors=m_sensorManager.getSensorList(Sensor.TYPE_ALL);
	        for (Sensor thisSensor:lstAllSensors){
	            // Only the keys matter: the table serves as a set of the sensor types present on
	            // the device.
	            hshAllSensors.put(thisSensor.getType(), 0);
	        }

	        //iterate through sensor states array and check if the sensor is supported
	        for (int intKey : m_sensorStates.keySet()){
	            //check if this sensor type is contained in the hashtable
	            m_sensorStates.get(intKey).IsAvailable=hshAllSensors.containsKey(intKey);
	        }
        }
        catch (Exception ex){
        	Log.d("dd","cp1 SensorsManager OnCreate exception "+ex);
        }
    }
    
    public static void OnResume(){
        m_isAwake=true;
        CheckSensor();
    }

    public static void OnPause(){
    	m_isAwake=false;
        CheckSensor();
    }
    
    public static void SetNeedsSensors(boolean acc_, boolean mag_, boolean gyro_, boolean step_, boolean hr_, boolean prs_){
    	try{
	   		m_sensorStates.get(Sensor.TYPE_ACCELEROMETER).IsNeeded=acc_;
	   		m_sensorStates.get(Sensor.TYPE_MAGNETIC_FIELD).IsNeeded=mag_;
	   		m_sensorStates.get(Sensor.TYPE_GYROSCOPE).IsNeeded=gyro_;
	   		m_sensorStates.get(Sensor_TYPE_STEP_COUNTER).IsNeeded=step_;
	   		m_sensorStates.get(Sensor_TYPE_HEART_RATE).IsNeeded=hr_;
	   		m_sensorStates.get(Sensor.TYPE_PRESSURE).IsNeeded=prs_;
	
	        CheckSensor();
    	}
        catch (Exception ex){
        	Log.d("dd","cp1 SetNeedsSensors exception "+ex);
        }
    }
     
    public static void CheckSensor(){
    	try{
	   		// Does nothing until OnCreate has set the manager. Any later call re-evaluates every
	   		// type.
	   		if (m_sensorManager !=null){
	   			boolean blnNeeded;
		        //iterate through sensor states array and check if the sensor is needed and stop if it's not needed
		        for (int intKey : m_sensorStates.keySet()){
		        	SensorState currState=m_sensorStates.get(intKey);
		
		            //check if this sensor type is available and needed
		            blnNeeded=m_isAwake && currState.IsAvailable==true && currState.IsNeeded==true;
		            // Acts only on transitions, so calling CheckSensor repeatedly does not
		            // register a listener twice for one type.
		            if (blnNeeded==true && currState.IsRunning==false){
		                //start
	                    //initialize the pedometer
	    	   			if (intKey==Sensor_TYPE_STEP_COUNTER){
			        		// Forces the baseline to be read again from preferences on the first
			        		// step event after starting.
			        		PedometerOffset=-2;
			        	}
		   				m_sensorManager.registerListener(m_sensorListener, m_sensorManager.getDefaultSensor(intKey), SensorManager.SENSOR_DELAY_UI);
		                currState.IsRunning=true;
		            }
		            else if (blnNeeded==false && currState.IsRunning==true){
		                //stop
		           		m_sensorManager.unregisterListener(m_sensorListener, m_sensorManager.getDefaultSensor(intKey));
		                currState.IsRunning=false;
		            }
		        }
		    }
	   	}
        catch (Exception ex){
        	Log.d("dd","cp1 CheckSensor exception "+ex);
        }
    }
    
    static SensorEventListener m_sensorListener =
        new SensorEventListener(){

    			@Override
    			public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    			@Override
    			public void onSensorChanged(SensorEvent event_) {
    				if (event_.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
    					// lowPass writes the smoothed values into the last-value array, which then
    					// feeds the axis fields and the compass.
    					lowPass(event_.values.clone(), m_lastAccelerometer);
    					m_propSensorAccelerometerX=m_lastAccelerometer[0];
    					m_propSensorAccelerometerY=m_lastAccelerometer[1];
    					m_propSensorAccelerometerZ=m_lastAccelerometer[2];
    					m_lastAccelerometerSet = true;
    				} else if (event_.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
    					lowPass(event_.values.clone(), m_lastMagnetometer);
    					m_lastMagnetometerSet = true;
		            } else if (event_.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
    					lowPass(event_.values.clone(), m_lastGyroscope);
    					m_propSensorGyroscopeX=m_lastGyroscope[0];
    					m_propSensorGyroscopeY=m_lastGyroscope[1];
    					m_propSensorGyroscopeZ=m_lastGyroscope[2];
		            } else if (event_.sensor.getType() == Sensor_TYPE_STEP_COUNTER) {
		            	if (event_.values.length >= 1){
		            		// The step counter is cumulative since boot. The baseline is taken
		            		// from a same-day preference, read again once the day changes; without
		            		// one, or when the count falls below it, the current reading becomes the
		            		// new baseline.
		            		if (PedometerOffset==-2 || !SlideUtil.GetPrefString("pedometer", "").startsWith(Calendar.getInstance().get(Calendar.DAY_OF_YEAR)+",")){
		           				InitPedometer();
		           			}

		            		// E.g. with preference 120,5000 on day 120, a reading of 5230 sends
		            		// 230.0. A reading of 4000, as after a reboot, resets the baseline to
		            		// 4000 and sends 0.0.
		            		if (PedometerOffset==-1){
		              			ResetPedometer((long)event_.values[0]);
		                	}
		                	else if (event_.values[0]<PedometerOffset){
		                		ResetPedometer((long)event_.values[0]);
		                	}
		                	DisplayManager.ReceiveDataSafe("{asc}`" + (event_.values[0]-PedometerOffset));
		                }
		            }else if (event_.sensor.getType() == Sensor_TYPE_HEART_RATE) {
		            	 if (event_.values.length >= 1){
		              		// Readings below 1 are not forwarded.
		              		if (event_.values[0]>=1){
		              			DisplayManager.ReceiveDataSafe("{ahr}`" + event_.values[0]);
		              		}
		                }
		            } else if (event_.sensor.getType() == Sensor.TYPE_PRESSURE) {
		            	 if (event_.values.length >= 1){
		              		if (event_.values[0]>=1){
		              			// Pressure arrives in hPa and is sent divided by ten, e.g. 1013
		              			// becomes 101.3.
		              			DisplayManager.ReceiveDataSafe("{aprs}`" + (event_.values[0]/10f));
		              		}
		                }
		            } 
    	    
			        // If both the accelerometer and magnetomer values are set, get the rotation matrix
			        if(m_lastAccelerometerSet && m_lastMagnetometerSet){
			            SensorManager.getRotationMatrix(m_r, null, m_lastAccelerometer, m_lastMagnetometer);
			            SensorManager.getOrientation(m_r, m_orientation);
			            
			    	    if (m_orientation.length>=1){
			                 // Azimuth comes in radians from -pi to pi. After conversion to
			                 // degrees, adding 360 and taking the remainder maps e.g. -90 to 270.
			                 m_propSensorCompass=(float)(Math.toDegrees(m_orientation[0]) + 360) % 360;
			            }
		    	   }
			    }
    };
    
    
    
    
    /*COUNTER BEGIN*/
    
    public static void InitPedometer(){
    	 // Set to -1 first, so a missing, short or unparsable preference leaves no baseline, and
    	 // the next step reading becomes one.
    	 PedometerOffset=-1;
    	 try{
			String PedometerString=SlideUtil.GetPrefString("pedometer", "");
			// The preference has the form day,steps, as written by ResetPedometer.
			String[] arrPedometerString=PedometerString.split(",");
			if (arrPedometerString.length>=2){
			    int pedometerDay=Integer.parseInt(arrPedometerString[0]);
			    //the stored offset is only valid on the day it was saved
			    Calendar cal = Calendar.getInstance();
			    int thisDay=cal.get(Calendar.DAY_OF_YEAR);
			    // Only the day of the year is compared, so a stored baseline from another day is
			    // dropped.
			    if (pedometerDay==thisDay){
			       PedometerOffset=Long.parseLong(arrPedometerString[1]);
			    }
			    else{
			       PedometerOffset=-1;
			    }
			}
    	 }
    	 catch (Exception ex){
    		 Log.d("dd","cp1 ex: "+SlideUtil.Stack2String(ex));
    	 }
    }

    public static void ResetPedometer(long steps_){
        try
        {
            PedometerOffset=steps_;
            // E.g. on day 120 with 4000 steps, this stores 120,4000, which InitPedometer and the
            // listener's day check read back.
            SlideUtil.SetPrefString("pedometer", Calendar.getInstance().get(Calendar.DAY_OF_YEAR)+","+PedometerOffset);
        }
        catch (Exception ex){
    		Log.d("dd","cp1 ex: "+SlideUtil.Stack2String(ex));
    	}
    }
    
    
    /* COUNTER END*/


    
    
    
    // ================================================================================
    // Implementation
    // ================================================================================

  	/*
      * time smoothing constant for low-pass filter 
      * 0 <= alpha <= 1 ; a smaller value basically means more smoothing
      */
     protected static float[] lowPass( float[] input, float[] output ) {

         // Each component moves ALPHA of the way to the new reading, e.g. 0 and 10 give 1.5, then
         // another 10 gives 2.775. The loop runs over input.length, so input must not be longer
         // than output.
         if ( output != null ) {
             for ( int i=0; i<input.length; i++ ) {
            	 output[i] += ALPHA * (input[i] - output[i]);
             }
             // With an output array, the filtered array is returned; with null, the raw input is
             // returned unfiltered.
             input = output;
         }

         return input;
     }

    
}
