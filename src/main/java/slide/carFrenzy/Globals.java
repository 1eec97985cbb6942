/*
 * Process-wide mutable state shared by the app's classes: startup and version flags, request
 * codes, storage paths under the DashMaker folder, location and API client status, and the
 * package-to-item map used when importing item packages.
 */
package slide.carFrenzy;

import android.os.Environment;
import android.util.DisplayMetrics;

import java.util.Hashtable;

public class Globals {
    public static boolean IsInitializedApp = false;
    public static boolean IsFullVersion = false;

    public static final int REQUEST_ALBUM = 1;
    public static final int REQUEST_CAMERA = 2;
    public static String VersionName = "(unknown)";
    /**
     * These paths are resolved once, when the class first loads, through SlideUtil.GetPath.
     */
    public static String MainFolder = SlideUtil.GetPath("/DashMaker");
    public static String TempFolder = SlideUtil.GetPath("/DashMaker/.temp");
    public static String TempGifFolder = SlideUtil.GetPath("/DashMaker/.temp/.temp_gif");
    public static String TempCameraRawPath = SlideUtil.GetPath("/DashMaker/.temp/img_camera_raw.jpg");
    public static String GetPhotoFolder, ImageType;
    public static String PkgName;
    public static DisplayMetrics DisplayMetrics;
    public static String DownloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "";

    public static boolean IsGooglePlay = true;
    public static boolean NeedsLocation = false;
    public static boolean IsGoogleAPIClientConnected = false;

    /**
     * Hashtable methods are synchronized, so threads can read and fill the map concurrently.
     */
    public static Hashtable<String, String> PkgNamesToItemIds = new Hashtable<String, String>();
    public static long LastRequestLocation;
}
