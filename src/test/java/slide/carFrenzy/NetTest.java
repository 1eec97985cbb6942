/*
 * Runs a local HTTP server and checks what the engine receives when SlideUtil fetches pages and
 * downloads files, when the geocoder is asked for an address, and when AWSManager uploads a file.
 * The server answers /home with an item list, /text with two lines, /missing with 404, and
 * anything else with an empty 200. Network results arrive from other threads, so each check waits
 * with awaitEngine for the engine call carrying the result. Uploads go to an S3Server that keeps
 * objects in a folder on the test storage.
 */
package slide.carFrenzy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import s3.S3Server;

/** Item import, web requests and S3 uploads. */
public class NetTest extends Harness {
	HttpServer web;
	String base;
	/**
	 * Raw query string of the latest request, so a test can see how the app encoded its URL.
	 */
	String lastQuery;

	@Before
	public void webServer() throws Exception {
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			lastQuery = exchange.getRequestURI().getRawQuery();
			// The /home body pairs item ids with package names after "pkg": 12 with a.b, which the
			// first test installs, and 13 with a package never installed.
			byte[] body = (path.equals("/home") ? "news^pkg~12`a.b~13`not.installed" : path.equals("/text") ? "line1\nline2" : "").getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer there is no body, and only /missing gets a 404.
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		web.start();
		base = "http://127.0.0.1:" + web.getAddress().getPort();
	}

	@After
	public void stopWebServer() {
		web.stop(0);
	}

	@Test
	public void homePageImportsItemFromInstalledPackageOnce() throws Exception {
		// The package's APK is a zip holding the item under assets/items, and its metadata names
		// the asset type "dashboard"; the extraction call below targets the "dashboards" folder.
		File apk = new File(SDCARD, "item.apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("assets/items/X.DASHB"));
			zip.write("dashboard".getBytes());
		}
		PackageInfo item = new PackageInfo();
		item.packageName = "a.b";
		item.applicationInfo = new ApplicationInfo();
		item.applicationInfo.packageName = "a.b";
		item.applicationInfo.processName = "a.b";
		item.applicationInfo.sourceDir = apk.getPath();
		item.applicationInfo.metaData = new Bundle();
		item.applicationInfo.metaData.putString("dashmaker.asset", "dashboard");
		shadowOf(app.getPackageManager()).installPackage(item);
		startDash();

		SlideUtil.ExecuteUrl("home", base + "/home", false);
		String extract = "ExtractItem(\"dashboards\", \"12\", \"" + path(".temp/12.zip") + "\")";
		awaitEngine(extract);
		// The page result must reach the engine before the extraction, and the temporary zip under
		// .temp must be gone once extraction is reported.
		assertTrue(engine().indexOf("ExecuteUrlResult(\"home\", \"" + base + "/home\", false, \"news^pkg~12`a.b~13`not.installed\")") < engine().indexOf(extract));
		assertFalse(new File(path(".temp/12.zip")).exists());

		// the engine unpacked it; later focus changes find it there
		new File(path("dashboards/12")).mkdir();
		dash.windowFocusChanged(true);
		// Exactly one extraction is expected, and the resume hook is the last call.
		assertEquals(1, Collections.frequency(engine(), extract));
		assertEquals("CPlusOnResume()", lastCall());
	}

	@Test
	public void urlResultReachesEngineOrError() throws Exception {
		startDash();
		// The backtick reaches the server percent-encoded as %60, and the two response lines reach
		// the engine joined without their newline.
		SlideUtil.ExecuteUrl("news", base + "/text?q=a`b", true);
		awaitEngine("ExecuteUrlResult(\"news\", \"" + base + "/text?q=a`b\", true, \"line1line2\")");
		assertEquals("q=a%60b", lastQuery);

		// Binding port 0 and then closing the socket leaves a port nothing listens on. The request
		// fails, and the engine gets "error".
		ServerSocket unused = new ServerSocket(0);
		unused.close();
		String down = "http://127.0.0.1:" + unused.getLocalPort() + "/text";
		SlideUtil.ExecuteUrl("news", down, false);
		awaitEngine("ExecuteUrlResult(\"news\", \"" + down + "\", false, \"error\")");
	}

	@Test
	public void downloadSavesFileOrReturnsTextOrFails() throws Exception {
		startDash();
		// A file path saves the body there and reports true with empty text.
		SlideUtil.DownloadFile(base + "/text", path("data/t.txt"));
		awaitEngine("DownloadFileResult(\"" + base + "/text\", \"" + path("data/t.txt") + "\", true, \"\")");
		assertArrayEquals("line1\nline2".getBytes(), Files.readAllBytes(new File(path("data/t.txt")).toPath()));

		// An "S:" target passes the body to the engine as text with its newline kept, unlike
		// ExecuteUrl.
		SlideUtil.DownloadFile(base + "/text", "S:news");
		awaitEngine("DownloadFileResult(\"" + base + "/text\", \"S:news\", true, \"line1\nline2\")");

		// A 404 reports false and leaves no file behind.
		SlideUtil.DownloadFile(base + "/missing", path("data/m.txt"));
		awaitEngine("DownloadFileResult(\"" + base + "/missing\", \"" + path("data/m.txt") + "\", false, \"\")");
		assertFalse(new File(path("data/m.txt")).exists());

		ServerSocket unused = new ServerSocket(0);
		unused.close();
		String down = "http://127.0.0.1:" + unused.getLocalPort() + "/text";
		SlideUtil.DownloadFile(down, "S:news");
		awaitEngine("DownloadFileResult(\"" + down + "\", \"S:news\", false, \"\")");
	}

	@Test
	public void reverseGeocodeReturnsTheAddress() {
		startDash();
		// While PhoneGeocoder holds no address the lookup reports false. After one is added, the
		// reply carries the address line with spaces as %20 and the comma dropped, so "1 Main St,
		// Springfield" becomes 1%20Main%20St%20Springfield.
		SlideUtil.DownloadFile("reverse_geocode`0`0", "S:");
		awaitEngine("DownloadFileResult(\"reverse_geocode`0`0\", \"S:\", false, \"\")");
		Address address = new Address(Locale.US);
		address.setAddressLine(0, "1 Main St, Springfield");
		PhoneGeocoder.ADDRESSES.add(address);
		SlideUtil.DownloadFile("reverse_geocode`39.8`-89.6", "S:");
		awaitEngine("DownloadFileResult(\"reverse_geocode`39.8`-89.6\", \"S:\", true, \"reverse_geocoded`1%20Main%20St%20Springfield\")");
		// ADDRESSES is static and shared by every test in the sandbox.
		PhoneGeocoder.ADDRESSES.clear();
	}

	@Test
	public void tripLogUploadsToS3() throws Exception {
		startDash();
		File trip = new File(path("tripLogs/t1.csv"));
		Files.write(trip.toPath(), "time,speed\n1,88\n".getBytes());
		File store = new File(SDCARD, "s3");
		String upload = trip.getPath() + "`trips/t1.csv";
		// AWS_Upload takes "local path`key"; with the server running, the file lands at
		// carfrenzy/trips/t1.csv in the server's folder and the notification carries "S^".
		AWSManager.AWS_Init("key", "secret");
		try (S3Server s3 = new S3Server(store)) {
			AWSManager.AWS_Upload(upload);
		}
		assertArrayEquals(Files.readAllBytes(trip.toPath()), Files.readAllBytes(new File(store, "carfrenzy/trips/t1.csv").toPath()));
		assertEquals("PostNotification(\"AWS_Upload\", \"S^" + upload + "\", false)", lastCall());

		// The try block has closed the server, so the same upload now fails and the notification
		// carries "F^".
		AWSManager.AWS_Upload(upload);
		assertEquals("PostNotification(\"AWS_Upload\", \"F^" + upload + "\", false)", lastCall());
	}
}
