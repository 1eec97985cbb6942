/*
 * Plays a pattern of equal vibration pulses and gaps through a Vibrator that is fetched on first
 * use and then cached.
 */
package slide.carFrenzy;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

public class VibrateManager 
{
	private static Vibrator m_vibrator;
	
	public static void Vibrate(int p_iDuration, int p_iRepeat)
	{
		try {
			if (m_vibrator == null)
				m_vibrator = (Vibrator) SlideUtil.m_context.getSystemService(Context.VIBRATOR_SERVICE);
			
			if (p_iRepeat >= 1)
			{
			    // first entry is the initial delay (0), then alternating on/off durations
			    long[] pattern = new long[p_iRepeat * 2];
			    
			    // With duration 100 and repeat 2, the pattern is {0,100,100,100}: two 100 ms
			    // pulses split by a 100 ms gap. A repeat below 1 plays nothing.
			    for (int x = 1; x < pattern.length; x++)
			    {
			    	pattern[x] = p_iDuration;
			    }
			    
			    m_vibrator.vibrate(pattern, -1);
			}
		} catch (Exception ex) {
		  	Log.d("dd", "cp1 ex: " + ex);
		}
	}
}
