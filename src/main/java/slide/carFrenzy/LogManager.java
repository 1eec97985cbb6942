/*
 * Logs engine data to a file. StartLogTimer runs the native LogData at a fixed rate taken from the
 * "log_interval" preference. CreateLogFile opens a file for appending and writes a first line,
 * AppendLogFile adds lines through that same writer, and StopLogTimer cancels the timer and closes
 * the writer. An AppendLogFile call before any CreateLogFile fails and is only logged.
 */
package slide.carFrenzy;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Timer;
import java.util.TimerTask;

public class LogManager {
    private static Timer m_timer;
    private static BufferedWriter m_bufferedWriter;

    public static void StartLogTimer() {
        m_timer = new Timer();

        // The interval is in seconds: unparsable text keeps 1, and "0.5" gives a 500 ms period. A
        // value that gives a period of 0 or less makes scheduleAtFixedRate throw
        // IllegalArgumentException.
        String strInterval = SlideUtil.GetPrefString("log_interval", "1");
        float interval = 1;
        try { interval = Float.parseFloat(strInterval); }
        catch (Exception ex) { }

        // The first run is immediate, with a delay of 0, and every run happens on the Timer's own
        // thread.
        m_timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                LogData();
            }
        }, 0, (long)(1000f * interval));
    }

    public static void StopLogTimer() {
        try {
            if (m_timer != null) {
                m_timer.cancel();
                m_timer.purge();
                m_timer = null;
            }
        }
        catch (Exception ex) { Log.d("dd","cp1 close error " + SlideUtil.Stack2String(ex)); }

        try {
            if (m_bufferedWriter != null)
                m_bufferedWriter.close();
        }
        catch (Exception ex) { Log.d("dd","cp1 close error " + SlideUtil.Stack2String(ex)); }
    }

    // create a new log file
    public static void CreateLogFile(String filePath_, String text_) {
        try {
            Log.d("dd", "cp1 CreateLogFile " + filePath_);
            // true opens the file in append mode, so an existing file keeps its earlier lines.
            FileWriter fileWriter = new FileWriter(filePath_, true);
            m_bufferedWriter = new BufferedWriter(fileWriter);
            m_bufferedWriter.append(text_);
            m_bufferedWriter.newLine();
            // Every write is flushed, so each line reaches the file as soon as it is written.
            m_bufferedWriter.flush();
        }
        catch (Exception e) { Log.d("dd", "cp1 CreateLogFile error " + e); }
    }

    public static void AppendLogFile(String text_) {
        try {
            m_bufferedWriter.append(text_);
            m_bufferedWriter.newLine();
            m_bufferedWriter.flush();
        } catch (Exception e) { Log.d("dd", "cp1 AppendLogFile error " + e); }
    }

    public static native void LogData();
}
