/*
 * Bridges phone-side events to a native engine. It lazily builds and connects a Google API client
 * for location, dispatches tap action strings to app, shortcut, task, calendar and weather
 * handlers, and forwards weather requests, incoming data and tag changes to native methods. The
 * ...Safe wrappers post the native call onto the GL view's event queue when SlideUtil.mGLView is
 * set. Otherwise they call it on the current thread, except TagsChangedSafe, which then does
 * nothing. CheckImportAPK scans installed packages for bundled items and hands each one to native
 * extraction.
 */
package slide.carFrenzy;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DisplayManager {

    /**
     * Created on the first MyGoogleApiClient call and then reused by every caller in the process.
     */
    private static GoogleApiClient m_googleApiClient;

    /**
     * Builds the client on first use with the location API and a connect callback that sets
     * Globals.IsGoogleAPIClientConnected and re-checks the location listener. Every call also
     * starts a connect if the client is not connected, so the returned client may still be
     * connecting when the caller gets it.
     */
    public static GoogleApiClient MyGoogleApiClient() {
        // lazy create google api client
        if (m_googleApiClient == null) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(SlideUtil.m_context)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {
                            Globals.IsGoogleAPIClientConnected = true;
                            MyLocationManager.CheckListener(); // re-check location manager listener
                        }

                        @Override
                        public void onConnectionSuspended(int cause) {
                        }
                    });
            builder.addApi(LocationServices.API);
            // Built only once; later calls skip straight to the connection check below.
            m_googleApiClient = builder.build();
        }

        // lazy connect google api client
        if (!m_googleApiClient.isConnected())
            m_googleApiClient.connect();
        return m_googleApiClient;
    }

    // enqueue a tap action from the phone on the main looper
    public static void TapActionMobileLooper(final String action_) {
        // A new Handler is made on each call, and the action runs later on the UI thread, after
        // this method has already returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                TapActionMobile(action_);
            }
        });
    }

    /**
     * Dispatches one action string by exact match or prefix; strings that match nothing are
     * ignored. Multi-part payloads are split on a backtick, e.g. "m_app:Name`pkg.name" gives arr =
     * {"Name", "pkg.name"}. A payload with fewer parts than the branch reads throws
     * ArrayIndexOutOfBoundsException, and nothing here catches it.
     */
    public static void TapActionMobile(String action_) {
        if (action_.equals("m_update_weather"))
            RequestWeather("request_weather_now"); // refresh weather
        else if (action_.startsWith("m_app:")) {  // launch app
            // substring(6) skips the six characters of "m_app:"; two fields are read.
            String[] arr = action_.substring(6).split("`");
            SlideUtil.LaunchActivity(arr[0], arr[1]);
        }
        else if (action_.startsWith("m_sc:")) { // launch shortcut
            // substring(5) skips "m_sc:"; three fields are read.
            String[] arr = action_.substring(5).split("`");
            SlideUtil.LaunchShortcut(arr[0], arr[1], arr[2]);
        }
        else if (action_.startsWith("m_task:"))
            TaskerManager.RunTask(action_.substring(7));
        else if (action_.equals("m_email"))
            SlideUtil.LaunchActivity("Email", "com.google.android.gm,com.android.email");
        else if (action_.equals("m_calendar"))
            SlideUtil.LaunchActivity("Calendar", "com.google.android.calendar,com.android.calendar");
        else if (action_.equals("m_android_wear"))
            SlideUtil.LaunchActivity("Android Wear", "com.google.android.wearable.app");
        else if (action_.startsWith("m_calendar_")) {
            // Reached only for suffixed ids such as "m_calendar_42", because the exact
            // "m_calendar" match is tested first; replace leaves "42". A non-numeric suffix throws
            // NumberFormatException.
            int id = Integer.parseInt(action_.replace("m_calendar_", ""));
            SlideUtil.LaunchCalendarEvent(id);
        }
    }

    // request weather
    public static void RequestWeather(String msg_) {
        // need a new weather
        if (msg_.equals("request_weather_now"))
            SlideUtil.SetPrefString("weather_last", "");

        // check if the user has specified a location?  else need to check location instead
        if (SlideUtil.GetPrefString("weather_manual_location", "").length() == 0) {
            // With no manual location, a fresh fix is requested and a background thread asks for
            // weather after the wait, whether or not a fix has arrived by then.
            MyLocationManager.RequestLocation(); // request for location
            new Thread() {
                @Override
                public void run() {
                    SlideUtil.Sleep(15000); // 15 seconds wait and move on
                    WeatherRequestFromPhoneSafe();
                }
            }.start();
        }
        else
            WeatherRequestFromPhoneSafe(); // this is so the gl thread calls WeatherRequestFromPhone
    }

    // request weather information from the phone on the gl thread
    public static void WeatherRequestFromPhoneSafe() {
        if (SlideUtil.mGLView != null) // necessary to call from another thread
            SlideUtil.mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    WeatherRequestFromPhone();
                }
            });
        else
            WeatherRequestFromPhone();
    }

    /**
     * Implemented natively; it runs on the GL thread whenever a GL view exists.
     */
    public static native void WeatherRequestFromPhone();

    // forward data to the engine on the gl thread
    static void ReceiveDataSafe(final String msg_) {
        if (SlideUtil.mGLView != null) // necessary to call from another thread
        {
            SlideUtil.mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    ReceiveData(msg_);
                }
            });
        }
        else
            ReceiveData(msg_);
    }

    /**
     * Implemented natively; receives the message text unchanged.
     */
    public static native void ReceiveData(String msg_);

    /**
     * Imports items from every installed app whose manifest metadata has the key "dashmaker.asset"
     * and whose package name is mapped in Globals.PkgNamesToItemIds. Each .dashb, .dashg or .dashp
     * entry in that app's APK is copied to MainFolder/.temp/<item_id>.zip and handed to
     * ExtractItem as dashboards, gauges or plugins. Items whose destination folder already exists
     * are skipped, so each item is extracted once. Any exception stops the whole scan and is only
     * logged.
     */
    public static void CheckImportAPK() {
        try {
            PackageManager pm = SlideUtil.m_context.getPackageManager();

            // Return a List of all packages that are installed on the device.
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo packageInfo : packages) {
                // check if the app declares itself as containing an item
                if (packageInfo.metaData != null && packageInfo.metaData.containsKey("dashmaker.asset")) {
                    // Only packages listed in PkgNamesToItemIds are imported.
                    String pkgName = packageInfo.packageName;
                    if (!Globals.PkgNamesToItemIds.containsKey(pkgName))
                        continue;

                    String item_id = Globals.PkgNamesToItemIds.get(pkgName);

                    // copy asset over...
                    String apkPath = pm.getApplicationInfo(pkgName, 0).sourceDir;

                    // The installed APK is read directly as a zip archive from its source path.
                    ZipFile zip = new ZipFile (apkPath);
                    Enumeration<? extends ZipEntry> en = zip.entries();
                    while(en.hasMoreElements()){
                        ZipEntry ze = en.nextElement();
                        // Only the base name, lower-cased, is matched, so an entry like
                        // "assets/Foo.DASHB" counts as a dashboard.
                        String filepath = new File(ze.getName()).getName().toLowerCase();
                        if (filepath.endsWith(".dashb") || filepath.endsWith(".dashg") || filepath.endsWith(".dashp")) {
                            // Every entry of one package shares this temp path; each copy is
                            // extracted and deleted before the next entry is written.
                            String pathDst = Globals.MainFolder + "/.temp/" + item_id + ".zip";
                            String type = "";
                            if (filepath.endsWith(".dashb")) type = "dashboards";
                            else if (filepath.endsWith(".dashg")) type = "gauges";
                            else if (filepath.endsWith(".dashp")) type = "plugins";

                            // check if item has previously been extracted (don't extract again...)
                            if (SlideUtil.CheckFileExists(Globals.MainFolder + "/" + type + "/" + item_id))
                                continue;// already extracted for item

                            File tempFile = new File(pathDst);
                            InputStream stream = zip.getInputStream(ze);
                            try {
                                // The whole entry is copied to the temp file before native
                                // extraction reads it; the finally block closes the stream even if
                                // the copy or the extraction throws.
                                SlideUtil.copy(stream, tempFile);
                                Log.d("dd", "cp1 extracted to " + pathDst);
                                DisplayManager.ExtractItem(type, item_id, pathDst);
                                SlideUtil.DeleteFile(pathDst); // remove temp file once extracted
                            } finally {
                                stream.close();
                            }
                        }
                    }
                    zip.close();
                }
            }
        }
        catch (Exception ex) {
            Log.d("dd", "cp1 ex " + SlideUtil.Stack2String(ex));
        }
    }


    /**
     * Implemented natively; receives the category folder name, the mapped item id and the temp zip
     * path.
     */
    public static native void ExtractItem(String type, String item_id, String pathTemp);

    /**
     * Posts the tag change to the GL thread. Unlike ReceiveDataSafe, it does nothing when no GL
     * view exists.
     */
    public static void TagsChangedSafe(final String tagsChanged_) {
        if (SlideUtil.mGLView != null) {
            SlideUtil.mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    TagsChanged(tagsChanged_);
                }
            });
        }
    }

    /**
     * Implemented natively; runs only from the GL queue.
     */
    public static native void TagsChanged(String tagsChanged);
}
