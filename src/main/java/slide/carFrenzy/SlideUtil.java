/*
 * Static helpers that the Android side of a Cocos2d-x app uses for startup, text drawing, files,
 * preferences, images, sharing and launching other apps, plus background network work whose
 * results go back to native code. InitApp must run first, normally with an Activity: it stores the
 * shared m_context, fills Globals.DisplayMetrics, builds the storage folder tree, indexes the APK
 * fonts and passes device and locale data to native code through jniInit. Most other methods read
 * m_context or Globals and throw if those are still null. ExecuteUrl and DownloadFile work on new
 * threads and report back through the *Safe wrappers, which queue the native callbacks on
 * mGLView's GL thread. Lists handed to native code are plain strings joined with backtick, tilde
 * or pipe.
 */
package slide.carFrenzy;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class SlideUtil {
	/**
	 * Chunk size in bytes for the file, asset and zip copy loops.
	 */
	private static final int BUFFER = 1024;

	/**
	 * Context that every helper here shares, set once by InitApp or QuickInitIfMissing; several
	 * methods cast it to Activity, so those need it to be one.
	 */
	public static Context m_context;
	/**
	 * GL view whose queue receives the native callbacks; while it is null, ExecuteUrlResultSafe
	 * and PostNotificationSafe drop their results.
	 */
	public static Cocos2dxGLSurfaceView mGLView;

	/**
	 * Created on the first StartWakeLock call and reused afterwards, so acquire and release always
	 * act on the same lock.
	 */
	private static PowerManager.WakeLock m_wakeLock;
	/**
	 * Used as a set: keys are asset paths such as "fonts/x.ttf" filled by CheckAssetList, and the
	 * values are always empty strings.
	 */
	private static Hashtable< String , String > m_assetList = new Hashtable< String , String >();
	private static NotificationCompat.Builder m_notificationBuilder;
	/**
	 * Id of the ongoing notification; MyAlarm's reminders use 1.
	 */
	private static final int NOTIFICATION_ID = 2;

	//For drawing text
	private static Layout.Alignment m_alignment;
	/**
	 * Static scratch values for DrawText; they keep the offsets from the most recent call only.
	 */
	private static float m_offsetX;
	private static float m_offsetY;

	/**
	 * Lighter start-up for entry points that may run before InitApp; it only acts while m_context
	 * is null, and it does not fill Globals.DisplayMetrics, so DPtoPX and GetDeviceSizeInches
	 * still need InitApp.
	 */
	public static void QuickInitIfMissing(Context contextA) {
		if (m_context == null) {
			m_context = contextA;
			if (DashActivity.m_activity != null) {
			}
			DisplayManager.MyGoogleApiClient();
			MyLocationManager.OnCreate();
		}
	}

	public static int DPtoPX(int dpA) {
		// Reads Globals.DisplayMetrics, so it needs InitApp first; at density 2.0, 10 dp becomes
		// 20 px, rounded to the nearest pixel.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpA, Globals.DisplayMetrics));
	}

	//Draw the specified string on the canvas at the specified location
	public static void DrawText(Canvas canvasA, Paint paintA, String textA, RectF rectDrawA, int alignHA, int alignVA) {
		// Passes zero offsets, so the text sits exactly where the alignment puts it.
		DrawText(canvasA, paintA, textA, rectDrawA, alignHA, alignVA, 0, 0);
	}

	public static void DrawText(Canvas canvasA, Paint paintA, String textA, RectF rectDrawA, int alignHA, int alignVA, float offsetXA, float offsetYA) {
		// The float edges are cast to int, which truncates them: a left edge of 10.9 becomes 10.
		DrawText(canvasA, paintA, textA, new Rect((int) rectDrawA.left, (int) rectDrawA.top, (int) rectDrawA.right, (int) rectDrawA.bottom), alignHA, alignVA, offsetXA, offsetYA);
	}

	public static void DrawText(Canvas canvasA, Paint paintA, String textA, Rect rectDrawA, int alignHA, int alignVA) {
		DrawText(canvasA, paintA, textA, rectDrawA, alignHA, alignVA, 0, 0);
	}

	/**
	 * Text is only drawn when it is not null and the box is wider than 4 px; otherwise the call
	 * draws nothing.
	 */
	public static void DrawText(Canvas canvasA, Paint paintA, String textA, Rect rectDrawA, int alignHA, int alignVA, float offsetXA, float offsetYA) {
		if (rectDrawA.width() > 4 && textA != null) {
			// Any horizontal gravity other than CENTER or RIGHT leaves the text left-aligned
			// inside the layout.
			m_alignment = Layout.Alignment.ALIGN_NORMAL;
			if (alignHA == Gravity.CENTER) m_alignment = Layout.Alignment.ALIGN_CENTER;
			else if (alignHA == Gravity.RIGHT) m_alignment = Layout.Alignment.ALIGN_OPPOSITE;

			// The layout wraps the text to the box width with no extra line spacing, so long text
			// grows downwards and getHeight() is the height of all the wrapped lines.
			StaticLayout staticLayout = new StaticLayout(textA, new TextPaint(paintA), rectDrawA.width(), m_alignment, 1, 0, false);

			//Get x value, based on horizontal alignment
			m_offsetX = offsetXA;
			// The layout is exactly the box width, so each branch lands on the box's left edge
			// (box 100..300: 200 - 200/2 = 100); the text moves inside the box through the layout
			// alignment. A horizontal value that matches no branch adds nothing.
			if (alignHA == Gravity.LEFT) m_offsetX += rectDrawA.left;
			else if (alignHA == Gravity.CENTER) m_offsetX += (rectDrawA.centerX() - (staticLayout.getWidth() / 2));
			else if (alignHA == Gravity.RIGHT) m_offsetX += (rectDrawA.right - staticLayout.getWidth());

			//Get y value, based on vertical alignment
			m_offsetY = offsetYA;
			// Vertical centring example: box top 0, bottom 100, layout height 40 gives 50 - 20 =
			// 30. Gravity values other than TOP, CENTER or BOTTOM leave only the given offset.
			if (alignVA == Gravity.TOP) m_offsetY += rectDrawA.top;
			else if (alignVA == Gravity.CENTER) m_offsetY += (rectDrawA.centerY() - (staticLayout.getHeight() / 2));
			else if (alignVA == Gravity.BOTTOM) m_offsetY += (rectDrawA.bottom - staticLayout.getHeight());

			// Save and restore keep the translate from leaking into the caller's later drawing on
			// the same canvas.
			canvasA.save();
			canvasA.translate(m_offsetX, m_offsetY);
			staticLayout.draw(canvasA);
			canvasA.restore();
		}
	}

	/**
	 * Returns the numerator unchanged when the denominator is zero, so SafeDivide(5, 0) is 5 and
	 * not Infinity or NaN.
	 */
	public static float SafeDivide(float numeratorA, float denominatorA) {
		if (denominatorA != 0) return numeratorA / denominatorA;
		else return numeratorA;
	}

	/**
	 * An interrupt is swallowed, so the sleep may end early and the thread's interrupt status is
	 * not set again.
	 */
	public static void Sleep(int millisecondsA) {
		try {
			Thread.sleep(millisecondsA);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Builds four groups split by "~": short weekday names, long weekday names, short month names
	 * and long month names, each group joined by backticks, all formatted in the default locale.
	 */
	public static String GetI18NData() {
		String resultsT = "";
		SimpleDateFormat dateFormatT;

		//Get weekday (short) data
		GregorianCalendar calendarT = new GregorianCalendar(2014, 10, 9);
		// Seven consecutive days starting at a fixed calendar day give each weekday name exactly
		// once.
		dateFormatT = new SimpleDateFormat("EEE");
		for (int dayNoT = 0; dayNoT <= 6; dayNoT++) {
			resultsT += dateFormatT.format(calendarT.getTime()) + "`";
			calendarT.add(Calendar.DATE, 1);
		}
		// TextRemoveChars drops the trailing backtick before the group separator is added:
		// "Mon`Tue`" becomes "Mon`Tue".
		resultsT = TextRemoveChars(resultsT, 1) + "~";

		//Get weekday (long) data
		dateFormatT = new SimpleDateFormat("EEEE");
		// The calendar has already moved seven days, so this loop starts on the same weekday as
		// the first loop and both lists share one order.
		for (int dayNoT = 0; dayNoT <= 6; dayNoT++) {
			resultsT += dateFormatT.format(calendarT.getTime()) + "`";
			calendarT.add(Calendar.DATE, 1);
		}
		resultsT = TextRemoveChars(resultsT, 1) + "~";

		//Get month (short) data
		dateFormatT = new SimpleDateFormat("MMM");
		for (int monthNoT = 0; monthNoT <= 11; monthNoT++) {
			// GregorianCalendar months count from 0, so 0..11 covers all twelve months; day 1
			// avoids any month-length overflow.
			resultsT += dateFormatT.format(new GregorianCalendar(2014, monthNoT, 1).getTime()) + "`";
		}
		resultsT = TextRemoveChars(resultsT, 1) + "~";

		//Get month (long) data
		dateFormatT = new SimpleDateFormat("MMMM");
		for (int monthNoT = 0; monthNoT <= 11; monthNoT++) {
			resultsT += dateFormatT.format(new GregorianCalendar(2014, monthNoT, 1).getTime()) + "`";
		}
		// The last group gets no "~" after it, so the string ends on the final month name.
		resultsT = TextRemoveChars(resultsT, 1);

		return resultsT;
	}

	/**
	 * Runs only once per process because of Globals.IsInitializedApp; the flag is set at the very
	 * end, so an exception part-way through lets a later call run it all again.
	 */
	public static void InitApp(Context contextA) {
		if (Globals.IsInitializedApp == false) {
			m_context = contextA;
			Globals.DisplayMetrics = contextA.getResources().getDisplayMetrics();
			Globals.PkgName = contextA.getApplicationContext().getPackageName();
			// Full-version mode is chosen only when the package name is exactly this string; any
			// other package id counts as the limited build.
			Globals.IsFullVersion = Globals.PkgName.equals("slide.carFrenzy");
			Log.d("dd", "cp1 IsFullVersion = " + Globals.IsFullVersion);
			// EnsureDirectory uses mkdir, which creates one level only, so MainFolder has to be
			// created before its subfolders and its own parent must already exist.
			EnsureDirectory(Globals.MainFolder);
			EnsureDirectory(Globals.MainFolder + "/config");
			EnsureDirectory(Globals.MainFolder + "/tripLogs");
			EnsureDirectory(Globals.MainFolder + "/previews");
			EnsureDirectory(Globals.MainFolder + "/previewsLarge");
			EnsureDirectory(Globals.MainFolder + "/dashboards");
			EnsureDirectory(Globals.MainFolder + "/gauges");
			EnsureDirectory(Globals.MainFolder + "/plugins");
			EnsureDirectory(Globals.MainFolder + "/rdashboards");
			EnsureDirectory(Globals.MainFolder + "/vehicles");
			EnsureDirectory(Globals.MainFolder + "/users");
			EnsureDirectory(Globals.MainFolder + "/gifs");
			EnsureDirectory(Globals.MainFolder + "/data");
			EnsureDirectory(Globals.MainFolder + "/maps");
			EnsureDirectory(Globals.MainFolder + "/fonts");
			EnsureDirectory(Globals.TempFolder);
			EnsureDirectory(Globals.TempGifFolder);
			// A .nomedia file stops the media scanner from adding these image folders to the
			// device gallery.
			EnsureNoMedia(Globals.MainFolder + "/previews");
			EnsureNoMedia(Globals.MainFolder + "/previewsLarge");
			EnsureNoMedia(Globals.MainFolder + "/gifs");
			EnsureNoMedia(Globals.MainFolder + "/maps");
			EnsureNoMedia(Globals.TempFolder);

			// Must follow the assignment of m_context, because it reads the APK assets through it.
			CheckAssetList();
			// Fills Globals.VersionName before jniInit reads it; if the lookup fails, the earlier
			// value is passed on.
			GetVersionName(contextA);
			// Native code gets its settings here: the API level, a locale such as "en_US", the
			// version, screen density, diagonal size in inches, "Y"/"N" for full version, the two
			// storage folders and the date-name data from GetI18NData.
			jniInit(Build.VERSION.SDK_INT,
					Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry(),
					Globals.VersionName,
					Globals.DisplayMetrics.density,
					GetDeviceSizeInches(),
					(Globals.IsFullVersion ? "Y" : "N"),
					Globals.MainFolder,
					Globals.DownloadFolder,
					GetI18NData());
			// The cast needs contextA to be an Activity whenever the limited build runs.
			if (Globals.IsFullVersion == false) InAppBillingManager.Init((Activity)m_context);

			DisplayManager.MyGoogleApiClient();
			Globals.IsInitializedApp = true;
		}
	}

	public static void GetVersionName(Context contextA) {
		try {
			// Any lookup failure is swallowed, leaving Globals.VersionName as it was.
			Globals.VersionName = contextA.getPackageManager().getPackageInfo(contextA.getPackageName(), 0).versionName;
		} catch (Exception ex) {
		}
	}

	public static void EnsureDirectory(String directoryA) {
		File fileT = new File(directoryA);
		// Creates only the last path segment, and a failed mkdir is silently ignored.
		if (fileT.isDirectory() == false) fileT.mkdir();
	}

	public static void EnsureNoMedia(String directoryA) {
		directoryA += "/.nomedia";
		File fileT = new File(directoryA);
		// Writes an empty file only if none exists yet, so repeated start-ups leave the marker
		// alone.
		if (fileT.exists() == false) {
			WriteFile(directoryA, "");
		}
	}

	public static float GetDeviceSizeInches() {
		// Inches per side are pixels divided by the physical dpi on each axis; the result is the
		// diagonal from Pythagoras.
		float screenWidthInches = Globals.DisplayMetrics.widthPixels / Globals.DisplayMetrics.xdpi;
		float screenHeightInches = Globals.DisplayMetrics.heightPixels / Globals.DisplayMetrics.ydpi;
		// Example: 1080 px / 400 dpi = 2.7 and 1920 px / 400 dpi = 4.8, so sqrt(7.29 + 23.04) is
		// about 5.51 inches.
		return (float)Math.sqrt(Math.pow(screenWidthInches, 2.0) + Math.pow(screenHeightInches, 2.0));
	}

	public static void GoToGooglePlayLink(String pkgNameA) {
		// An empty package name opens this app's own store page.
		if (pkgNameA.equals("")) pkgNameA = Globals.PkgName;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + pkgNameA));
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		m_context.startActivity(intent);
	}

	public static void OpenURL(String urlA) {
		// A link to this one profile first tries the Instagram app through an explicit package and
		// falls back to the web page when no activity can handle it; every other URL opens with a
		// plain view intent.
		if (urlA.contains("instagram.com/sampledashapp")) {
			Uri uri = Uri.parse("http://instagram.com/_u/sampledashapp");
			Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
			likeIng.setPackage("com.instagram.android");
			if (isIntentAvailable(m_context, likeIng)) {
				m_context.startActivity(likeIng);
			} else {
				m_context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/sampledashapp")));
			}
		} else {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlA));
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			m_context.startActivity(i);
		}
	}

	private static boolean isIntentAvailable(Context ctx, Intent intent) {
		final PackageManager packageManager = ctx.getPackageManager();
		// MATCH_DEFAULT_ONLY counts only activities that a plain startActivity could resolve, so a
		// true result means the explicit intent can be started.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return (list.size() > 0);
	}

	public static void GoToWebView() {
		Intent intent = new Intent();
		intent.setClass(m_context, WebViewActivity.class);
		m_context.startActivity(intent);
	}

	public static String GetProp(String propNameA) {
		String valueT = "";

		// Only the two tokens "{aname}" (device model) and "{aman}" (manufacturer) are known; any
		// other name gives an empty string.
		if (propNameA.equals("{aname}")) {
			valueT = Build.MODEL;
		} else if (propNameA.equals("{aman}")) {
			valueT = Build.MANUFACTURER;
		}

		return valueT;
	}

	public static String GetPrefString(String nameA, String defaultValueA) {
		// All getters and setters share one preferences file opened in multi-process mode; the
		// getters do not catch exceptions, so a null m_context or a value stored under another
		// type throws.
		SharedPreferences prefsT = m_context.getSharedPreferences("carFrenzy", Context.MODE_MULTI_PROCESS);
		return prefsT.getString(nameA, defaultValueA);
	}

	public static long GetPrefLong(String nameA, long defaultValueA) {
		SharedPreferences prefsT = m_context.getSharedPreferences("carFrenzy", Context.MODE_MULTI_PROCESS);
		return prefsT.getLong(nameA, defaultValueA);
	}

	public static float GetPrefFloat(String nameA, float defaultValueA) {
		SharedPreferences prefsT = m_context.getSharedPreferences("carFrenzy", Context.MODE_MULTI_PROCESS);
		return prefsT.getFloat(nameA, defaultValueA);
	}

	public static int GetPrefInt(String nameA, int defaultValueA) {
		SharedPreferences prefsT = m_context.getSharedPreferences("carFrenzy", Context.MODE_MULTI_PROCESS);
		return prefsT.getInt(nameA, defaultValueA);
	}

	public static boolean GetPrefBool(String nameA, boolean defaultValueA) {
		SharedPreferences prefsT = m_context.getSharedPreferences("carFrenzy", Context.MODE_MULTI_PROCESS);
		return prefsT.getBoolean(nameA, defaultValueA);
	}

	public static void SetPrefString(String nameA, String valueA) {
		// Uses m_context; the overload below accepts an explicit context for callers that run
		// before m_context is set.
		SetPrefString(m_context, nameA, valueA);
	}

	public static void SetPrefString(Context contextA, String nameA, String valueA) {
		try {
			SharedPreferences prefsT = contextA.getSharedPreferences("carFrenzy", Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editorT = prefsT.edit();
			editorT.putString(nameA, valueA);
			// commit() writes synchronously, so the value is on disk when the method returns; any
			// failure is swallowed without a log.
			editorT.commit();
		} catch (Exception ex) {
		}
	}

	public static void SetPrefLong(String nameA, long valueA) {
		try {
			SharedPreferences prefsT = m_context.getSharedPreferences("carFrenzy", Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editorT = prefsT.edit();
			editorT.putLong(nameA, valueA);
			editorT.commit();
		} catch (Exception ex) {
		}
	}

	public static void SetPrefFloat(String nameA, float valueA) {
		try {
			SharedPreferences prefsT = m_context.getSharedPreferences("carFrenzy", Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editorT = prefsT.edit();
			editorT.putFloat(nameA, valueA);
			editorT.commit();
		} catch (Exception ex) {
		}
	}

	public static void SetPrefInt(String nameA, int valueA) {
		try {
			SharedPreferences prefsT = m_context.getSharedPreferences("carFrenzy", Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editorT = prefsT.edit();
			editorT.putInt(nameA, valueA);
			editorT.commit();
		} catch (Exception ex) {
		}
	}

	public static void SetPrefBool(String nameA, boolean valueA) {
		try {
			SharedPreferences prefsT = m_context.getSharedPreferences("carFrenzy", Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editorT = prefsT.edit();
			editorT.putBoolean(nameA, valueA);
			editorT.commit();
		} catch (Exception ex) {
		}
	}

	//Remove the specified number of characters on the end
	public static String TextRemoveChars(String textA, int noCharsEndA) {
		// Strings no longer than the count come back unchanged: TextRemoveChars("a", 1) returns
		// "a", not "", while "" stays "".
		if (textA.length() > noCharsEndA) return textA.substring(0, textA.length() - noCharsEndA);
		else return textA;
	}

	public static void AnalyticsRecordView(String identifierA) {

	}

	public static void AnalyticsRecordEvent(String identifierA) {

	}

	public static String EscapeSimple2(String textA) {
		// Backtick and tilde serve as separators in the strings given to native code, so they are
		// replaced by four-character sequences rather than removed; EscapeSimple removes them
		// instead.
		return textA.replace("`", "$^*%").replace("~", "%&^$");
	}

	public static void LogException(String titleA, String infoA, Throwable throwableA) {
		if (throwableA != null) {
			// Logs at debug level with the filtered stack from Stack2String; a null throwable logs
			// only the info and a fixed message.
			Log.d(titleA, infoA + "\n" + Stack2String(throwableA));
		} else {
			Log.d(titleA, infoA + "\n" + "Exception occurred");
		}
	}

	/**
	 * Keeps only the first line of the trace (exception type and message) and frames that contain
	 * "at slide.", so library frames are left out of the logs.
	 */
	public static String Stack2String(Throwable e) {
		String slideStack = "";

		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			String stack = sw.toString();

			int lineNoT = 0;

			for (String lineT : stack.split("\n")) {
				if (lineNoT == 0 || lineT.contains("at slide.")) {
					slideStack += lineT + "\n";
				}
				lineNoT++;
			}
		} catch (Exception ex) {
			// Any failure while formatting replaces the partial result with a fixed marker string.
			slideStack = "bad stack2string";
		}

		return slideStack;
	}

	//=================
	//File Processor
	//=================

	public static String GetPath(String pathA) {
		// Plain concatenation, so pathA should start with "/"; "/x" becomes the external storage
		// root followed by "/x".
		return Environment.getExternalStorageDirectory() + pathA;
	}

	/**
	 * file: URIs give their path directly; other URIs are resolved through the MediaStore DATA
	 * column. The result is null when the cursor is null, the query has no rows, or anything
	 * throws.
	 */
	public static String GetPathFromUri(Context contextA, Uri uriA) {
		String resultsT = null;
		try {
			if (uriA.toString().startsWith("file:")) {
				resultsT = uriA.getPath();
			} else {
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = contextA.getContentResolver().query(uriA, filePathColumn, null, null, null);
				if (cursor != null) {
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					// Requires at least one row before reading; otherwise resultsT stays null.
					if (cursor.getCount() >= 1 && cursor.getColumnCount() >= columnIndex + 1) {
						resultsT = cursor.getString(columnIndex);
					}
					cursor.close();
				}
			}
		} catch (Exception ex) {
			resultsT = null;
		}
		return resultsT;
	}

	public static void GetPhoto(boolean usePhotoAlbumA, String imageTypeA, String getPhotoFolderA) {
		// Stored in Globals so the activity-result handler and DecodeAnimatedGif know the image
		// type and target folder once the picker returns.
		Globals.ImageType = imageTypeA;
		Globals.GetPhotoFolder = getPhotoFolderA;

		if (usePhotoAlbumA) {
			try {
				// Both request codes need m_context to be an Activity.
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				((Activity)m_context).startActivityForResult(photoPickerIntent, Globals.REQUEST_ALBUM);
			} catch (Exception ex) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				((Activity)m_context).startActivityForResult(intent, Globals.REQUEST_ALBUM);
			}
		} else {
			try {
				Intent intent = new Intent();
				intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes its full-size image to Globals.TempCameraRawPath instead of
				// returning a thumbnail.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Globals.TempCameraRawPath)));
				((Activity)m_context).startActivityForResult(intent, Globals.REQUEST_CAMERA);
			} catch (Exception ex) {
				Log.d("dd" , "cp1 ex " + Stack2String(ex));
			}
		}
	}

	/**
	 * Returns the MediaStore orientation column for the photo, -1 when the query has not exactly
	 * one row, and 0 when the cursor is null or the query throws.
	 */
	public static int getOrientation(Context contextA, Uri photoUriA) {
		int resultT = 0;

		try {
			Cursor cursor = contextA.getContentResolver().query(photoUriA, new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);

			if (cursor != null) {
				if (cursor.getCount() != 1) {
					resultT = -1;
				} else {
					cursor.moveToFirst();
					resultT = cursor.getInt(0);
				}
				cursor.close();
			} else {
				resultT = 0;
			}
		} catch (Exception ex) {

		}

		return resultT;
	}

	/**
	 * Rewrites the file with its own contents, which updates its modification time; the scratch
	 * copy TempFolder/temp.xml is overwritten on every call.
	 */
	public static void TouchFile(String pathA) {
		//Copy the file away and back again
		try {
			File fileT = new File(pathA);
			if (fileT.exists()) {
				String tempPathT = Globals.TempFolder + "/temp.xml";
				CopyFile(pathA, tempPathT);
				CopyFile(tempPathT, pathA);
			}
		} catch (Exception ex) {
			Log.d("dd", "cp1 ex " + ex);
		}
	}

	public static void CopyFile(String srcA, String dstA) {
		//Handle getting file from APK
		if (srcA.startsWith("/offline")) {
			ExtractAsset(srcA.substring(1), dstA);
		} else {
			try {
				InputStream in = new FileInputStream(new File(srcA));        
				OutputStream out = new FileOutputStream(new File(dstA));
				byte[] buf = new byte[BUFFER];
				int len;
				while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
				in.close();
				out.close();
			} catch (Exception ex) {
				// Failures are logged only; the destination may be left partly written.
				Log.d("dd", "cp1 CopyFile error " + srcA + "," + dstA + "," + ex);
			}
		}
	}

	public static void ExtractAsset(String assetPathA, String filePathA) {
		try {
			InputStream in = m_context.getAssets().open(assetPathA);
			OutputStream out = new FileOutputStream(filePathA); // open the output stream
			byte[] buffer = new byte[BUFFER];
			int read;
			while ((read=in.read(buffer)) != -1){
				out.write(buffer, 0, read);
			}
			in.close();
			// Flush before close so buffered bytes reach the file; errors are logged with the
			// filtered stack.
			out.flush();
			out.close();
			Log.d("dd", "cp1 extracted " + filePathA);
		} catch (Exception ex) {
			Log.d("dd", "cp1 ex " + Stack2String(ex));
		}
	}

	/**
	 * Copies only the files directly inside srcA; subfolders are skipped, and dstA must already
	 * exist.
	 */
	public static void CopyFolder(String srcA, String dstA) {
		try {
			File[] filesT = new File(srcA).listFiles();

			if (filesT != null) {
				for (File fileT : filesT) {
					if (fileT.isDirectory() == false) {
						CopyFile(fileT.getAbsolutePath(), dstA + "/" + fileT.getName());
					}
				}
			}
		} catch (Exception ex) {
			Log.d("dd" , "cp1 CopyFolder error " + srcA + "," + dstA + "," + ex);
		}
	}

	public static void SavePicture(Bitmap bitmapA, String filePathA, Bitmap.CompressFormat formatA) {
		// JPEG defaults to quality 85 and every other format to 100.
		SavePicture(bitmapA, filePathA, formatA, (formatA == Bitmap.CompressFormat.JPEG ? 85 : 100));
	}

	public static void SavePicture(Bitmap bitmapA, String filePathA, Bitmap.CompressFormat formatA, int qualityA) {
		try {
			FileOutputStream out = new FileOutputStream(filePathA);
			// Images under 250000 pixels are always saved at quality 100: 400x600 = 240000 counts
			// as small, 500x500 = 250000 does not.
			boolean isSmall = (bitmapA.getWidth() * bitmapA.getHeight() < 250000);
			bitmapA.compress(formatA, (isSmall ? 100 : qualityA), out);
			out.flush();
			out.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Each line is rejoined with the system line separator, so CRLF files come back with the
	 * device separator and a separator is always appended after the last line.
	 */
	public static String ReadFile(String filePathA) {
		StringBuilder contents = new StringBuilder();

		try {
			BufferedReader input =  new BufferedReader(new FileReader(new File(filePathA)));

			try {
				String line = null; //not declared within while loop
				while ((line = input.readLine()) != null){
					contents.append(line);
					contents.append(System.getProperty("line.separator"));
				}
			} finally {
				input.close();
			}
		} catch (Exception ex) {
			
		}

		// A missing or unreadable file gives "" or whatever was read before the error, never an
		// exception.
		return contents.toString();
	}

	public static void WriteFile(String filePathA, String textA) {
		try {
			// FileWriter without the append flag replaces any existing contents.
			FileWriter fstream = new FileWriter(filePathA);
			BufferedWriter out = new BufferedWriter(fstream);
			out.write(textA);
			out.close();
		} catch (Exception ex) {
			Log.d("dd", "cp1 WriteFile error " + ex);
		}
	}

	public static void DeleteFile(String filePathA) {
		try {
			File fileT = new File(filePathA);
			// delete() reports failure by returning false instead of throwing; the result is only
			// logged.
			boolean fileDeletedT = fileT.delete();
			Log.d("dd", "cp1 deleted " + filePathA + "," + fileDeletedT);
		} catch (Exception ex) {
			Log.d("dd", "cp1 DeleteFile error " + ex);
		}
	}

	/**
	 * Deletes the files directly inside folderA; subfolders and their contents stay.
	 */
	public static void DeleteFilesInFolder(String folderA) {
		if ((new File(folderA)).exists()) {
			File[] filesT = (new File(folderA)).listFiles();

			if (filesT != null) {
				for (File fileT : filesT) {
					if (fileT.isDirectory() == false) {
						fileT.delete();
					}
				}
			}
		}
	}

	public static boolean CheckFileExists(String pathA) {
		return (new File(pathA)).exists();
	}

	public static String GetFileLengthRaw(String pathA) {
		try {
			File fileT = new File(pathA);
			// The length is returned as a decimal string; a missing file or an error gives "0".
			if (fileT.exists()) return "" + fileT.length();
		} catch (Exception ex) {

		}

		return "0";
	}

	//Remove files from folder, under max size
	public static void SetMaxFolderSize(String pathA, int maxBytesA) {
		// Sums the sizes of the folder's entries and, when over maxBytesA, deletes oldest-modified
		// first until the total is at or below the limit.
		File[] filesT = (new File(pathA)).listFiles();
		if (filesT != null) {
			long bytesCurrentT = 0;
			for (File fileT : filesT) {
				bytesCurrentT += fileT.length();
			}

			//If over max size, then remove oldest files
			if (bytesCurrentT > maxBytesA) {
				//Fill myFiles
				ArrayList< MyFile > myFiles = new ArrayList< MyFile >();

				//Add files to list
				for (File f : filesT) myFiles.add(new MyFile(f.getName(), f.lastModified()));

				//Sort files by last modified date
				Collections.sort(myFiles, new Comparator<MyFile>() {
					// Ascending lastModified order puts the oldest file first.
					public int compare(MyFile p1, MyFile p2) {
						return p1.LastModified.compareTo(p2.LastModified);
					}
				});

				// Example: files of 40, 30 and 50 bytes from oldest to newest with max 100 total
				// 120; removing the 40-byte file leaves 80, so the loop stops there.
				for (MyFile myFile : myFiles) {
					String pathT = pathA + "/" + myFile.FileName;
					bytesCurrentT -= (new File(pathT)).length();
					DeleteFile(pathT);
					if (bytesCurrentT <= maxBytesA) break;
				}
			}
		}
	}

	/**
	 * Zips every file under folderA recursively into zipPathA; errors are only logged and may
	 * leave a partial archive.
	 */
	public static void ZipFolder(String folderA, String zipPathA) {
		File sourceFile = new File(folderA);
		try {
			FileOutputStream dest = new FileOutputStream(zipPathA);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
			ZipSubFolder(out, sourceFile, folderA);
			out.close();
		} catch (Exception e) {
			Log.d("dd", "cp1 ZipFolder error " + e);
		}
	}

	private static void ZipSubFolder(ZipOutputStream out, File folder, String rootPathA) throws IOException {
		File[] fileList = folder.listFiles();
		BufferedInputStream origin = null;
		for (File file : fileList) {
			if (file.isDirectory()) {
				ZipSubFolder(out, file, rootPathA);
			} else {
				byte data[] = new byte[BUFFER];
				FileInputStream fi = new FileInputStream(file.getPath());
				origin = new BufferedInputStream(fi, BUFFER);
				// Entry names are relative to the root: root "/a/x" and file "/a/x/img/p.png" give
				// "img/p.png". Folders get no entries of their own; they appear only as parts of
				// file names.
				String relativePath = file.getPath().replace(rootPathA + "/", "");
				ZipEntry entry = new ZipEntry(relativePath);
				out.putNextEntry(entry);
				int count;
				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
			} 
		}
	}

	/**
	 * Extracts zipPathA into folderA in two passes: the first finds a common leading folder to
	 * strip, the second writes the entries.
	 */
	public static void UnzipFile(String zipPathA, String folderA) {
		try {
			ZipFile zfile = new ZipFile(new File(zipPathA));

			String prefixRemove = "";
			String testStrs[] = {
				"/effect.xml"
			};

			for (Enumeration<? extends ZipEntry> entries = zfile.entries(); entries.hasMoreElements(); ) {
				ZipEntry entry = entries.nextElement();
				File file = new File(folderA, entry.getName());

				//Determine bad level(s)
				if (prefixRemove.length() == 0) {
					for (String testStr : testStrs) {
						int posBad = entry.getName().indexOf(testStr);
						if (posBad != -1) {
							prefixRemove = entry.getName().substring(0, posBad + 1);
							Log.d("dd", "cp1 bad prefix = " + prefixRemove);
						}
					}
				}
			}

			String basePath = new File(folderA).getCanonicalPath();

			for (Enumeration<? extends ZipEntry> entries = zfile.entries(); entries.hasMoreElements(); ) {
				ZipEntry entry = entries.nextElement();
				// replace() removes every occurrence of the prefix in the name, not only the
				// leading one.
				File file = new File(folderA, entry.getName().replace(prefixRemove, ""));
				String filePath = file.getCanonicalPath();
				// Any entry whose resolved path is outside folderA, for example one containing
				// "../", is logged and skipped, so writes stay inside the target folder.
				if (filePath.equals(basePath) == false && filePath.startsWith(basePath + File.separator) == false) {
					Log.d("dd", "cp1 UnzipFile skipped " + entry.getName());
					continue;
				}
				if (entry.isDirectory()) {
					// if its a directory, create it
					file.mkdirs();
					continue;
				}
				// Parent folders are created because archives may list files without separate
				// directory entries.
				file.getParentFile().mkdirs();
				InputStream in = zfile.getInputStream(entry);
				try {
					copy(in, file);
				} finally {
					// copy(InputStream, File) closes only its output, so the entry stream is
					// closed here.
					in.close();
				}
			}
			zfile.close();
		} catch (Exception e) {
			Log.d("dd", "cp1 UnzipFile error " + e);
		}
	}

	/**
	 * Copies until end of stream and closes neither stream; callers own both.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER];
		while (true) {
			int readCount = in.read(buffer);
			if (readCount < 0) break;
			out.write(buffer, 0, readCount);
		}
	}

	public static void copy(InputStream in, File file) throws IOException {
		// Creates or truncates the file and always closes it, even when the copy throws.
		OutputStream out = new FileOutputStream(file);
		try {
			copy(in, out);
		} finally {
			out.close();
		}
	}

	//=================
	//End: File Processor
	//=================

	//Get New ID for the specified folder
	public static String GetNewItemId(String folderA, String itemTypeA) {
		//Find next folder id available
		int folderIdT = 0;

		// The counter starts at 0 and is incremented before each check, so the first candidate is
		// 1: if my<type>1 and my<type>2 exist under the folder, the result is my<type>3.
		do {
			folderIdT += 1;
		} while ((new File(Globals.MainFolder + "/" + folderA + "/my" + itemTypeA + folderIdT)).exists());

		return "my" + itemTypeA + folderIdT;
	} 

	public static String GetImagePathExt(String folderA, String extensionA) {
		//Find next image id available
		int imageIdT = 0;

		// Same search as GetNewItemId but returns a full path: with img1.jpg present, it gives
		// folderA + "/img2.jpg". Gaps are reused, since the search stops at the first free number.
		do {
			imageIdT += 1;
		} while ((new File(folderA + "/img" + imageIdT + extensionA)).exists());

		return folderA + "/img" + imageIdT + extensionA;
	}

	//Save all the individual frames of a GIF, return frame delays
	public static String DecodeAnimatedGif(String pathA) {
		String framesT = "";
		int totalDelayT = 0;
		int noFramesAddedT = 0;

		//Decode the GIF 
		try {
			GifDecoder d = new GifDecoder();
			InputStream is = new FileInputStream(new File(pathA));
			Bitmap b;

			try {
				// Running out of memory while reading is caught, and the method goes on with
				// whatever frame count the decoder then reports.
				d.read(is);
			} catch (OutOfMemoryError e) {
				Log.d("dd", "cp1 oom error");
			}

			//Resize and save each frame
			int noFrames = d.getFrameCount();
			Log.d("dd", "cp1 b " + noFrames + "," + d.getLoopCount());

	    for (int i = 0; i < noFrames; i++) {
				try {
					b = d.getFrame(i);

					//If GIF image is greater than 512px, resize it
					float maxDimension = Math.max(b.getWidth(), b.getHeight());
					// Frames whose longest side exceeds 512 px are scaled to fit: 1024x768 uses
					// factor 0.5 and becomes 512x384.
					float resizeTo = 512;
					Bitmap finalBitmapT = b;
					if (maxDimension > resizeTo) {
						float factorT = resizeTo / maxDimension;
						Log.d("dd", "cp1 RESIZE " + factorT);
						finalBitmapT = Bitmap.createScaledBitmap(b, (int)(b.getWidth() * factorT), (int)(b.getHeight() * factorT), true);
					}

					//Save as full size object
					String imagePathT = GetImagePathExt(Globals.GetPhotoFolder, ".jpg");
					FileOutputStream outT = new FileOutputStream(imagePathT);
					// Every frame is saved as JPEG at quality 70, whatever the source format.
					finalBitmapT.compress(Bitmap.CompressFormat.JPEG, 70, outT);
					outT.flush();
					outT.close();

					if (i < 5) Log.d("dd", "cp1 c" + b.getWidth() + "," + b.getHeight() + "," + d.getDelay(i) + "," + imagePathT);

					try {
						finalBitmapT.recycle();
					} catch (Exception ex) {

					}

					if (b != null) {
						try {
							b.recycle();
						} catch (Exception ex) {

						}
					}

					//Build new frames list
					try {
						// Only the file name joins the list; a frame that threw earlier adds
						// nothing, and its delay is left out of the average.
						framesT += imagePathT.substring(imagePathT.lastIndexOf("/") + 1) + "`";
						totalDelayT += d.getDelay(i);
						noFramesAddedT += 1;
					} catch (Exception ex) {

					}
				} catch (Exception ex) {
					//Don't add frame
				}
		  }

		  try {
				is.close();
			} catch (Exception ex) {
			}
		} catch (Exception ex) {

		}

		Log.d("dd", "cp1 d");
		if (framesT.length() >= 1) framesT = framesT.substring(0, framesT.length() - 1);	
		// Average delay per saved frame: delays of 100, 100 and 100 over 3 frames give 100; when
		// the total is 0 or nothing was saved, 100 is used.
		int delayT = (totalDelayT > 0 ? (int)((float)totalDelayT / noFramesAddedT) : 100);
		framesT = delayT + "|" + framesT;
		Log.d("dd", "cp1 e " + totalDelayT + "," + framesT);
		return framesT;
	}

	//Create animated GIF given frames and delays
	public static void CreateAnimatedGif(String framesA, String filePathA) {
		try {
	  	ByteArrayOutputStream bos = new ByteArrayOutputStream();
			AnimatedGifEncoder encoder = new AnimatedGifEncoder();
			String[] frameDelays = framesA.split(",");

			int noFrames = frameDelays.length;
			encoder.start(bos);
			encoder.setRepeat(0);

			for (int frameNo = 1; frameNo <= noFrames; frameNo++) {
				// If a frame file is missing or a delay is not a number, the exception ends the
				// method in the outer catch and no GIF is written.
				Bitmap bitmap = BitmapFactory.decodeFile(Globals.TempGifFolder + "/frame" + frameNo + ".png", null);
				encoder.setDelay(Integer.parseInt(frameDelays[frameNo - 1]));
				encoder.addFrame(bitmap);
				bitmap.recycle();
			}

			// The whole animation is built in memory and written to disk in one step once encoding
			// has finished.
			encoder.finish();

			try {
				FileOutputStream outStream = new FileOutputStream(filePathA);
				outStream.write(bos.toByteArray());
				outStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
	  } catch (Exception ex) {
			
	  }
	}

	public static String GetExtension(String pathA) {
		// Case-sensitive, unlike GetMimeType: "A.GIF" counts as "jpg" here.
		return (pathA.contains(".gif") ? "gif" : "jpg");
	}

	public static String GetMimeType(String pathA) {
		// Anything without ".gif" counts as JPEG, including an empty path.
		return (pathA.toLowerCase().contains(".gif") ? "image/gif" : "image/jpeg");
	}

	public static void ShareItem(String subjectA, String textA, String pathA) {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectA);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, textA);

		//Attach
		if (pathA.length() >= 1) {
			Uri uriT = getImageContentUri(m_context, pathA);
			Uri fileUriT = Uri.fromFile(new File(pathA));

			// Prefers a MediaStore content URI and uses a file URI only when the lookup and insert
			// both give null.
			if (uriT == null) uriT = fileUriT;

			Log.d("dd", "cp1 got " + uriT);
			intent.putExtra(android.content.Intent.EXTRA_STREAM, uriT);
		}

		// NEW_TASK allows starting the chooser from a context that is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setType(GetMimeType(pathA));
		m_context.startActivity(Intent.createChooser(intent, "Share ..."));
	}

	//Convert file:// Uri to content:// Uri. If not in MediaStore, then add it.
	public static Uri getImageContentUri(Context contextA, String pathA) {
		Uri resultT = null;
		Cursor cursor = contextA.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=?", new String[] { pathA }, null);

		//Found matching image using ContentResolver
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			// The row id is appended to the images table URI to form the content URI for that
			// image.
			resultT = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(id));
		} else if ((new File(pathA)).exists()) {
			ContentValues values = new ContentValues(2);
			values.put(MediaStore.Images.Media.MIME_TYPE, GetMimeType(pathA));
			values.put(MediaStore.Images.Media.DATA, pathA);
			// Newer media stores refuse to be given _data; the caller then attaches the file itself.
			try {
				resultT = contextA.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			} catch (IllegalArgumentException ex) {
				Log.d("dd", "cp1 getImageContentUri error " + ex);
			}
		}
		if (cursor != null) cursor.close();

		return resultT;
	} 

	//=================
	//Misc Utilities
	//=================

	public static String SecondsSinceEpoch() {
		// Integer division drops the milliseconds, so 1234567 ms gives "1234".
		return System.currentTimeMillis() / 1000 + "";
	}

	/**
	 * Sets the time to midnight at the start of the same day, in the default time zone.
	 */
	public static Date StripTime(Date dateA) {
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTime(dateA);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE , 0);
		cal.set(Calendar.SECOND , 0);
		cal.set(Calendar.MILLISECOND , 0);
		return cal.getTime();
	}

	public static String ColorToHex(int colorA) {
		// The mask drops the alpha byte: 0xFF336699 gives "336699", always six lowercase hex
		// digits.
		return String.format("%06X", 0xFFFFFF & colorA).toLowerCase();
	}

	public static String EscapeSimple(String textA) {
		// Unlike EscapeSimple2, the separator characters are removed outright, and null becomes
		// "".
		return (textA != null ? textA.replace("`", "").replace("~", "") : "");
	}

	public static boolean CheckAppInstalled(String pkgNameA) {
		return CheckAppInstalled(m_context, pkgNameA);
	}

	public static boolean CheckAppInstalled(Context contextA, String pkgNameA) {
		boolean isAppInstalled = false;
		PackageManager pm = contextA.getPackageManager();
		try {
			// A missing package throws NameNotFoundException, which becomes false.
			PackageInfo info = pm.getPackageInfo(pkgNameA, 0);

			if (info != null) {
				isAppInstalled = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			
		}

		return isAppInstalled;
	}

	public static void ExecuteUrl(String cmdA, String urlA, boolean useCacheA) {
		// Each call starts its own thread; the result reaches native code later through
		// ExecuteUrlResultSafe.
		new Thread(new ExecuteUrlRunnable(cmdA, urlA, useCacheA)).start();
	}

	//Run ExecuteUrlResult on the GL thread (safer with Cocos2d-x)
	public static void ExecuteUrlResultSafe(final String cmdA, final String urlA, final boolean useCacheA, final String resultA) {
		// Without a GL view the result is dropped, not delivered on the calling thread.
		if (SlideUtil.mGLView != null) {
			SlideUtil.mGLView.queueEvent(new Runnable() {
				@Override
				public void run() {
					SlideUtil.ExecuteUrlResult(cmdA, urlA, useCacheA, resultA);
				}
			});
		}
	}

	public static void DownloadFile(String urlA, String saveToA) {
		new Thread(new DownloadFileRunnable(urlA, saveToA)).start();
	}

	//Run DownloadFileResult on the GL thread (safer with Cocos2d-x)
	public static void DownloadFileResultSafe(final String urlA, final String saveToA, final boolean successA, final String dataA) {
		// Unlike the other *Safe wrappers, this one falls back to calling the native callback
		// directly on the current thread when no GL view exists.
		if (SlideUtil.mGLView != null) {
			SlideUtil.mGLView.queueEvent(new Runnable() {
				@Override
				public void run() {
					SlideUtil.DownloadFileResult(urlA, saveToA, successA, dataA);
				}
			});
		} else {
			SlideUtil.DownloadFileResult(urlA, saveToA, successA, dataA);
		}
	}

	//List files in folder, newest first, delimited by |
	public static String ListFolder(String pathA) {
		String namesT = "";

		try {
			File f = new File(pathA);
			File file[] = f.listFiles();

			if (file != null) {
				//Sort by Date Last Modified
				Arrays.sort(file, new Comparator<File>() {
					public int compare(File f1, File f2) {
						// Arguments are compared in reverse, so newer timestamps sort first.
						return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
					}
				});

				for (int i = 0; i < file.length; i++) {
					if (file[i].getName().toLowerCase().equals(".nomedia") == false) {
						namesT += (file[i].getName() + "|");
					}
				}
			}
		} catch (Exception ex) {

		}

		return TextRemoveChars(namesT, 1);
	}

	//Post notification on the GL thread (safer with Cocos2d-x)
	public static void PostNotificationSafe(final String nameA, final String dataA, final boolean forceMainThreadA) {
		if (SlideUtil.mGLView != null) {
			SlideUtil.mGLView.queueEvent(new Runnable() {
				@Override
				public void run() {
					SlideUtil.PostNotification(nameA, dataA, forceMainThreadA);
				}
			});
		}
	}

	//Get list of files in folder
	public static String GetFileList(String folderA, String extensionsA) {
		File folder = new File(folderA);
		File[] files = folder.listFiles();

		ArrayList< String > folders = new ArrayList< String >();

		//If not at top level, then add
		if (folderA.length() >= 2) folders.add("...");

		//Add folders and files with a matching extension
		if (files != null) {
			for (File file : files) {
				// Folders are always listed; files only when TestExtensions matches.
				if (file.isDirectory() == true || (file.isDirectory() == false && TestExtensions(file.getName() , extensionsA) == true)) {
					folders.add(file.getName());
				}
			}
		}

		//Sort alphabetically
		Collections.sort(folders, String.CASE_INSENSITIVE_ORDER);

		String results = "";

		for (String strFolder : folders) {
			results += (strFolder + "`");
		}

		if (results.length() >= 1) results = results.substring(0, results.length() - 1);
		return results;
	}

	//Return true if name ends with one of the extensions
	public static boolean TestExtensions(String nameA, String extensionsA) {
		boolean isExtension = false;

		// An empty extensionsA splits to one empty string, and every name ends with "", so all
		// files match.
		for (String extension : extensionsA.split("`")) {
			if (nameA.toLowerCase().endsWith(extension) == true) {
				isExtension = true;
				break;
			}
		}

		return isExtension;
	}

	/**
	 * Stretches the image to exactly widthA by heightA with bitmap filtering, without keeping the
	 * aspect ratio, and writes JPEG 85 when the destination contains ".jpg", PNG otherwise.
	 */
	public static void SavePhotoNewSize(String pathSrcA, String pathDestA, int widthA, int heightA) {
		try {
			//Read image data
			Bitmap photoDataSmall = BitmapFactory.decodeFile(pathSrcA);

			Log.d("dd", "cp1 SavePhotoNewSize " + widthA + "," + heightA);

			//Resize image
			Bitmap photoDataProcessed = Bitmap.createBitmap(widthA, heightA, Bitmap.Config.ARGB_8888);
			Canvas canvasT = new Canvas(photoDataProcessed);
			canvasT.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG));
			Rect sourceRect = new Rect(0, 0, photoDataSmall.getWidth(), photoDataSmall.getHeight());
			canvasT.drawBitmap(photoDataSmall, sourceRect, new Rect(0, 0, widthA, heightA), null);
			FileOutputStream photoStream = new FileOutputStream(pathDestA);

			if (pathDestA.toLowerCase().contains(".jpg")) {
				photoDataProcessed.compress(Bitmap.CompressFormat.JPEG, 85, photoStream);
			} else {
				photoDataProcessed.compress(Bitmap.CompressFormat.PNG, 100, photoStream);
			}

			photoStream.flush();
			photoStream.close();

			//Recycle bitmaps
			photoDataSmall.recycle();
			photoDataProcessed.recycle();
			Log.d("dd", "cp1 improved " + pathSrcA);
		} catch (Exception ex) {

		}
	}

	//Return path from best location: offline (APK), docs
	public static String GetBestAssetPath(String pathA) {
		String results = pathA;
		if (AssetExists(results) == false) {
			if (AssetExistsStorage(results)) {
				results = Globals.MainFolder + "/" + pathA;
			} else {
				results = "";
			}
		}
		return results;
	}

	/**
	 * Only the listed asset folders are indexed, so AssetExists is false for any asset outside
	 * them.
	 */
	public static void CheckAssetList() {
		//Get arrays of assets (/Android/src/main/assets) that have files
		String[] folders = {
			"fonts"
		};

		for (String folder : folders) {
			try {
				// list() names only the direct children of the folder, so asset subfolders are
				// added as plain keys.
				String[] files = m_context.getAssets().list(folder);
				if (files != null) {
					if (files.length > 0) {
						for (String file: files) {
							m_assetList.put(folder + "/" + file, "");
						}
					}
				}
			} catch (IOException e) {

			}
		}
	}

	/**
	 * Lists font names from MainFolder/fonts without extensions, joined by "|": ".ttf" files for
	 * vector fonts, ".fnt" files for bitmap fonts.
	 */
	public static String GetMyFonts(boolean isVector) {
		String results = "";
		File[] files = (new File(Globals.MainFolder + "/fonts")).listFiles();

		String fontExt = (isVector ? ".ttf" : ".fnt");

		if (files != null) {
			for (File file : files) {
				if (file.getName().toLowerCase().endsWith(fontExt)) {
					//If bitmap font, then make sure .png exists
					boolean ok = true;
					if (isVector == false) {
						// A bitmap font counts only when a same-named .png exists; it is then
						// prefixed "bm:", so "Title.fnt" with "Title.png" gives "bm:Title".
						if ((new File(file.getPath().replace(".fnt", ".png"))).exists() == false) {
							ok = false;
						} else {
							results += "bm:";
						}
					}

					// Cutting 4 characters removes the ".ttf" or ".fnt" extension.
					if (ok == true) results += file.getName().substring(0, file.getName().length() - 4) + "|";
				}
			}
		}

		return TextRemoveChars(results, 1);
	}

	public static boolean AssetExists(String pathA) {
		return m_assetList.containsKey(pathA);
	}

	public static boolean AssetExistsStorage(String pathA) {
		boolean resultT = false;

		try {
			File fileT = new File(Globals.MainFolder + "/" + pathA);
			resultT = fileT.exists();
		} catch (Exception ex) {

		}

		return resultT;
	}

	/**
	 * Lists either launcher apps or activities that can create shortcuts, as
	 * "Label`package~Label`package" sorted by label without regard to case; shortcut entries carry
	 * "`activityClass" after the package.
	 */
	public static String GetActivities(boolean getApplicationsA) {
		String results = "";
		final PackageManager pm = m_context.getPackageManager();

		Intent mainIntent;

		if (getApplicationsA) {
			mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		} else {
			// The CREATE_SHORTCUT action finds activities that offer shortcuts; LaunchShortcut
			// opens one using the package and class given here.
			mainIntent = new Intent("android.intent.action.CREATE_SHORTCUT", null);
		}

		List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent, 0);

		//Fill applist
		ArrayList< MyActivity > myActivities = new ArrayList< MyActivity >();

		for (ResolveInfo ri : pkgAppsList) {
			String packageName = ri.activityInfo.applicationInfo.packageName;
			if (getApplicationsA == false) packageName += "`" + ri.activityInfo.name;
			myActivities.add(new MyActivity(ri.activityInfo.loadLabel(pm).toString(), packageName));
		}

		//Sort applications alphabetically
		Collections.sort(myActivities, new Comparator<MyActivity>() {
			public int compare(MyActivity p1, MyActivity p2) {
				return p1.Name.compareToIgnoreCase(p2.Name);
			}
		});

		for (MyActivity myActivity : myActivities) {
			results += (myActivity.Name + "`" + myActivity.PackageName + "~");
		}

		return TextRemoveChars(results, 1);
	}

	public static void LaunchActivity(String appNameA, String pkgNamesCommaDelimitedA) {
		// The first package in the comma list that has a launch intent is started; a toast reports
		// failure when none has one or starting throws.
		if (m_context != null && pkgNamesCommaDelimitedA.length() > 0) {
			try {
				Toast.makeText(m_context , "Launching " + appNameA, Toast.LENGTH_SHORT).show();
				for (String pkgName : pkgNamesCommaDelimitedA.split(",")) {
					Intent launchIntent = m_context.getPackageManager().getLaunchIntentForPackage(pkgName);
					if (launchIntent != null) {
						launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						m_context.startActivity(launchIntent);
						return;
					}
				}
				Toast.makeText(m_context , "Error Launching " + appNameA, Toast.LENGTH_SHORT).show();
			} catch (Exception ex) {
				Toast.makeText(m_context , "Error Launching " + appNameA, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * packageNameA is the package and classNameA the activity class, as returned by
	 * GetActivities; the result comes back under request code 1, the same code GetPhoto uses for
	 * gallery picks.
	 */
	public static void LaunchShortcut(String shortcutNameA, String packageNameA, String classNameA) {
		if (m_context != null && packageNameA.length() > 0 && classNameA.length() > 0) {
			try {
				Toast.makeText(m_context , "Launching " + shortcutNameA, Toast.LENGTH_SHORT).show();
				Intent intentShortcut = new Intent("android.intent.action.CREATE_SHORTCUT");
				intentShortcut.addCategory("android.intent.category.DEFAULT");
				intentShortcut.setComponent(new ComponentName(packageNameA, classNameA));
				intentShortcut.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
				// Starting for a result needs m_context to be an Activity; a failed cast or start
				// lands in the catch and shows the error toast.
				if (intentShortcut != null) ((Activity)m_context).startActivityForResult(intentShortcut, 1);
				else Toast.makeText(m_context , "Error Launching " + shortcutNameA, Toast.LENGTH_SHORT).show();
			} catch (Exception ex) {
				Toast.makeText(m_context , "Error Launching " + shortcutNameA, Toast.LENGTH_SHORT).show();
			}
		}
	}

	public static void LaunchCalendarEvent(int eventIdA) {
		if (m_context != null) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Opens the event through the calendar provider's events URI using the numeric
				// event id.
				intent.setData(Uri.parse("content://com.android.calendar/events/" + eventIdA));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				m_context.startActivity(intent);
			} catch (Exception ex) {
				Toast.makeText(m_context , "Error Launching Calendar Event", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public static void ScheduleNotification(int secondsFromNowA, int notificationNoA) {
		try {
			AlarmManager am =(AlarmManager)m_context.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(m_context, MyAlarm.class);
			intent.putExtra("notification_no", notificationNoA);
			// The notification number doubles as the request code, so each number has its own
			// PendingIntent and scheduling the same number again replaces its earlier alarm.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(m_context, notificationNoA, intent, 0);
			// The delay is computed in int milliseconds before being added, so secondsFromNowA
			// must stay at or below 2147483 seconds to avoid wrapping around.
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + secondsFromNowA * 1000, pendingIntent);
		} catch (Exception ex) {
			Log.d("dd", "cp1 schedule exception " + ex);
		}
	}

	/**
	 * Shows the ongoing notification with the given strings; a tap opens DashActivity and its
	 * "Exit" action starts DashActivity with action "close", which CheckIntent handles.
	 */
	public static void ShowNotification(int titleIdA, int textIdA) {
		try {
			NotificationManager notifyMgrT = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (m_notificationBuilder == null) {
				Intent intentStart = new Intent(m_context, DashActivity.class);
				PendingIntent pendingIntentStart = PendingIntent.getActivity(m_context, 2, intentStart, 0);
				Intent intentClose = new Intent(m_context, DashActivity.class);
				intentClose.setAction("close");
				PendingIntent pendingIntentClose = PendingIntent.getActivity(m_context, 3, intentClose, 0);

				m_notificationBuilder = new NotificationCompat.Builder(m_context)
						.setSmallIcon(R.drawable.notification)
						.setContentIntent(pendingIntentStart)
						.setOngoing(true)
						.addAction(0, "Exit", pendingIntentClose);
			}
			m_notificationBuilder.setContentTitle(m_context.getString(titleIdA));
			m_notificationBuilder.setContentText(m_context.getString(textIdA));
			m_notificationBuilder.setWhen(System.currentTimeMillis());
			notifyMgrT.notify(NOTIFICATION_ID, m_notificationBuilder.build());
		} catch (Exception ex) {
			Log.d("dd", "cp1 ShowNotification error " + ex);
		}
	}

	public static void CancelNotification() {
		try {
			NotificationManager notifyMgrT = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
			notifyMgrT.cancel(NOTIFICATION_ID);
		} catch (Exception ex) {
			Log.d("dd", "cp1 CancelNotification error " + ex);
		}
	}

	//=====
	//Power Management
	//=====

	public static void StartWakeLock() {
  	try {
	  	// The lock is created once and acquired only when not already held, so repeated calls
	  	// leave one hold for StopWakeLock to release.
	  	if (m_wakeLock == null) {
	  		PowerManager powerManager = (PowerManager)m_context.getSystemService(Context.POWER_SERVICE);
    		m_wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "dm_wakelock");
	  	}
	  	if (m_wakeLock.isHeld() == false) m_wakeLock.acquire();
  	} catch (Exception ex) {
  		Log.d("dd", "StartWakeLock ex" + ex.getMessage());
  	}
  }

	public static void StopWakeLock() {
  	try {
	  	if (m_wakeLock != null) {
	  		// Releasing only while held means StopWakeLock can run any number of times, even
	  		// before StartWakeLock.
	  		if (m_wakeLock.isHeld() == true) m_wakeLock.release();
	  	}
  	} catch (Exception ex) {
  		Log.d("dd", "StopWakeLock ex" + ex.getMessage());
  	}
  }

	//=====
	//End: Power Management
	//=====

	//Return a string array of the specified list of String
	public static String[] ToStringArray(List< String > valuesA, boolean capitalizeFirstA) {
		String[] resultsT = new String[valuesA.size()];

		// Copies the list in order and can capitalize the first letter of each entry.
		for (int valueNoT = 0; valueNoT <= valuesA.size() - 1; valueNoT++) {
			resultsT[valueNoT] = (capitalizeFirstA ? CapitalizeFirst(valuesA.get(valueNoT)) : valuesA.get(valueNoT));
		}

		return resultsT;
	}

	//Capitalize first character in the text
	public static String CapitalizeFirst(String textA) {
		// Empty strings and any text containing "yyyy" are returned unchanged; otherwise only the
		// first character is upper-cased.
		return (textA.length() == 0 || textA.contains("yyyy") ? textA : textA.substring(0, 1).toUpperCase() + textA.substring(1));
	}

	//=====
	//Native callbacks (called through the *Safe wrappers on the GL thread)
	//=====

	public static native void ExecuteUrlResult(String cmdA, String urlA, boolean useCacheA, String resultA);
	/**
	 * Gets the same URL and save path that were passed to DownloadFile, with the success flag and
	 * any string data.
	 */
	public static native void DownloadFileResult(String urlA, String savePathA, boolean successA, String dataA);
	public static native void PostNotification(String nameA, String dataA, boolean forceMainThreadA);

	//Initialize native side
	public static native void jniInit(int apiVersionA, String languageA, String versionNameA, float densityA, float deviceSizeInchesA, String isFullVersionA, String mainFolderA, String downloadFolderA, String i18nDataA);

	//====
	//Threads
	//====

	static class ExecuteUrlRunnable implements Runnable {
		/**
		 * Command name returned unchanged with the result; "home" also triggers the
		 * package-to-item parsing.
		 */
		private String m_cmd;
		private String m_url;
		private boolean m_useCache;

		public ExecuteUrlRunnable(String cmdA, String urlA, boolean useCacheA) {
			m_cmd = cmdA;
			m_url = urlA;
			m_useCache = useCacheA;
		}

		@Override
		public void run() {
			try {
				// Backticks are percent-encoded as %60 before the URL is parsed.
				URL url = new URL(m_url.replace("`", "%60"));
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				InputStream inputStream = connection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				StringBuilder stringBuilder = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					// Lines are joined without line breaks, so the response reaches native code as
					// one line.
					stringBuilder.append(line);
				}
				reader.close();
				inputStream.close();

				//Return result
				ExecuteUrlResultSafe(m_cmd, m_url, m_useCache, stringBuilder.toString());

				// The result is handed over before this parsing; it reaches native code through
				// the GL queue, so the callback may run before the map below is filled.
				if (m_cmd.equals("home") == true) {
					String[] linesT = stringBuilder.toString().split("\\^");

					for (int lineNo = 0; lineNo < linesT.length; lineNo++) {
						if (linesT[lineNo].startsWith("pkg~") == true) {
							// Sections are split by "^"; a "pkg~" section holds "~"-separated
							// "itemId`packageName" pairs, so "pkg~12`a.b~13`c.d" maps a.b to 12
							// and c.d to 13.
							String[] pairsT = linesT[lineNo].substring(4).split("~");
							for (int pairNo = 0; pairNo < pairsT.length; pairNo++) {
								String[] tokensT = pairsT[pairNo].split("`");
								if (tokensT.length >= 2) {
									Globals.PkgNamesToItemIds.put(tokensT[1], tokensT[0]);
								}
							}

							//Now check for import
							DisplayManager.CheckImportAPK();
						}
					}
				}
			} catch (Exception ex) {
				// Any failure in the request or reading sends "error" as the result so native code
				// is not left waiting.
				Log.d("dd", "cp1 ExecuteURL error " + ex);
				//If error, return error data
				ExecuteUrlResultSafe(m_cmd, m_url, m_useCache, "error");
			}
		}
	}

	static class DownloadFileRunnable implements Runnable {
		private String m_url;
		private String m_savePath;

		public DownloadFileRunnable(String urlA, String savePathA) {
			m_url = urlA;
			m_savePath = savePathA;
		}

		@Override
		public void run() {
			try {
				//Handle reverse geocode
				if (m_url.startsWith("reverse_geocode`") == true) {
					String[] tokens = m_url.split("`");
					if (tokens.length >= 3) {
						Geocoder geocoder = new Geocoder(m_context, Locale.getDefault());
						Location locT = new Location("");
						locT.setLatitude(Double.parseDouble(tokens[1]));
						locT.setLongitude(Double.parseDouble(tokens[2]));
						List< Address > addresses = geocoder.getFromLocation(locT.getLatitude(), locT.getLongitude(), 1);
						if (addresses != null) {
							if (addresses.size() > 0) {
								Address address = addresses.get(0);
								String geoLookup = "";
								for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
									geoLookup += address.getAddressLine(i) + " ";
								}
								// Example: lines "a, b" and "c" give "a, b c " → "a, b c" → "a  b
								// c" → "a b c" → "a%20b%20c". Only one pass collapses double
								// spaces.
								geoLookup = SlideUtil.TextRemoveChars(geoLookup, 1).replace(",", " ").replace("  ", " ").replace(" ", "%20");
								DownloadFileResultSafe(m_url, m_savePath, true, "reverse_geocoded`" + geoLookup);
							}
							else DownloadFileResultSafe(m_url, m_savePath, false, "");
						}
						else DownloadFileResultSafe(m_url, m_savePath, false, "");
					}
				} else {
					HttpClient client = new DefaultHttpClient();  
					HttpGet request = new HttpGet(m_url);
					HttpResponse response = client.execute(request);

					int statusCode = response.getStatusLine().getStatusCode();
					// Only status 200 counts as success; any other status sends a failure callback
					// with empty data.
					if(statusCode == 200){
						HttpEntity entity = response.getEntity();
				  
						//If save path starts with "S:", return content as string instead of saving to file
						if (m_savePath.startsWith("S:")) {
							DownloadFileResultSafe(m_url, m_savePath, true, EntityUtils.toString(entity));
						} else {
							BufferedInputStream bis = new BufferedInputStream(entity.getContent());
							BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(m_savePath)));
							int inByte;
							while((inByte = bis.read()) != -1) bos.write(inByte);
							bis.close();
							bos.close();
							DownloadFileResultSafe(m_url, m_savePath, true, "");
						}
					} else {
						DownloadFileResultSafe(m_url, m_savePath, false, "");
					}
				}
			} catch (Exception ex) {
				// Exceptions send the same failure callback as the non-200 case.
				Log.d("dd", "cp1 DownloadFile error " + ex);
				DownloadFileResultSafe(m_url, m_savePath, false, "");
			}
		}
	}

	//============
	//End: Threads
	//============
}
