/*
 * Tests file, folder, preference, font, asset and trip-log helpers against real files under the
 * test storage root. The file helper writes fixtures with a chosen modification time, and read
 * returns a file's exact contents. Each test builds its own files and then checks the results
 * through the helpers or directly on disk.
 */
package slide.carFrenzy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/** Files, folders, preferences, fonts and assets, the trip log. */
public class FilesTest extends Harness {
	/**
	 * Creates any missing parent folders; a modified time of zero or below leaves the time the
	 * write set.
	 */
	static File file(String relative, String text, long modified) throws Exception {
		File file = new File(path(relative));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
		if (modified > 0)
			file.setLastModified(modified);
		return file;
	}

	static String read(String relative) throws Exception {
		return new String(Files.readAllBytes(new File(path(relative)).toPath()));
	}

	@Test
	public void filesAreReadWrittenCopiedAndDeleted() throws Exception {
		startDash();
		// The stored file keeps its CRLF, so its raw length is 3 + 2 + 3 = 8, while ReadFile is
		// expected to give each line with "\n". A missing file reads as "" with length "0".
		SlideUtil.WriteFile(path("config/a.xml"), "one\r\ntwo");
		assertEquals("one\ntwo\n", SlideUtil.ReadFile(path("config/a.xml")));
		assertEquals("", SlideUtil.ReadFile(path("config/none.xml")));
		assertEquals("8", SlideUtil.GetFileLengthRaw(path("config/a.xml")));
		assertEquals("0", SlideUtil.GetFileLengthRaw(path("config/none.xml")));

		SlideUtil.CopyFile(path("config/a.xml"), path("data/b.xml"));
		assertEquals("one\r\ntwo", read("data/b.xml"));
		SlideUtil.CopyFile("/offline/item.xml", path("data/offline.xml"));
		assertEquals("offline item\n", read("data/offline.xml"));

		file("config/sub/deep.xml", "deep", 0);
		// Only top-level files are expected to be copied; the sub folder is left out.
		SlideUtil.CopyFolder(path("config"), path("users"));
		assertTrue(SlideUtil.CheckFileExists(path("users/a.xml")));
		assertFalse(SlideUtil.CheckFileExists(path("users/sub")));

		File touched = file("data/old.xml", "kept", 1000000000000L);
		// Only the modification time should move forward; the contents stay.
		SlideUtil.TouchFile(touched.getPath());
		assertTrue(touched.lastModified() > 1000000000000L);
		assertEquals("kept", read("data/old.xml"));

		SlideUtil.DeleteFile(path("data/b.xml"));
		assertFalse(SlideUtil.CheckFileExists(path("data/b.xml")));
		// Files are expected to go while the subfolder stays.
		SlideUtil.DeleteFilesInFolder(path("config"));
		assertEquals("[sub]", Arrays.toString(new File(path("config")).list()));

		file("dashboards/mydash1/d.xml", "", 0);
		file("dashboards/mydash2/d.xml", "", 0);
		// mydash1 and mydash2 exist, so the next free id is mydash3; img1.jpg exists, so the next
		// path is img2.jpg.
		assertEquals("mydash3", SlideUtil.GetNewItemId("dashboards", "dash"));
		file("previews/img1.jpg", "", 0);
		assertEquals(path("previews/img2.jpg"), SlideUtil.GetImagePathExt(path("previews"), ".jpg"));
	}

	@Test
	public void foldersAreListedAndKeptUnderTheirSize() throws Exception {
		startDash();
		file("gifs/old.gif", "", 1000000000000L);
		file("gifs/new.gif", "", 2000000000000L);
		// Expected newest first by modification time.
		assertEquals("new.gif|old.gif", SlideUtil.ListFolder(path("gifs")));

		file("maps/B.png", "", 0);
		file("maps/a.JPG", "", 0);
		file("maps/c.txt", "", 0);
		new File(path("maps/Zone")).mkdir();
		// "..." is expected first, followed by matching files and folders sorted without case, so
		// a.JPG matches .jpg and c.txt is left out. An empty extension list accepts any name.
		assertEquals("...`a.JPG`B.png`Zone", SlideUtil.GetFileList(path("maps"), ".png`.jpg"));
		assertTrue(SlideUtil.TestExtensions("x.txt", ""));

		// Sizes 40 + 30 + 50 = 120 exceed 100, so the oldest file, 1, goes and leaves 80. The
		// second call, already under the limit, removes nothing.
		file("data/1", new String(new char[40]), 1000000000000L);
		file("data/2", new String(new char[30]), 1100000000000L);
		file("data/3", new String(new char[50]), 1200000000000L);
		SlideUtil.SetMaxFolderSize(path("data"), 100);
		assertEquals("[2, 3]", sorted(new File(path("data")).list()));
		SlideUtil.SetMaxFolderSize(path("data"), 100);
		assertEquals("[2, 3]", sorted(new File(path("data")).list()));
	}

	static String sorted(String[] names) {
		Arrays.sort(names);
		return Arrays.toString(names);
	}

	@Test
	public void foldersAreZippedAndUnzippedInsideTheirFolder() throws Exception {
		startDash();
		file("dashboards/d1/dash.xml", "<dash/>", 0);
		file("dashboards/d1/img/p.png", "png", 0);
		SlideUtil.ZipFolder(path("dashboards/d1"), path(".temp/d1.zip"));
		SlideUtil.UnzipFile(path(".temp/d1.zip"), path("dashboards/d2"));
		assertEquals("<dash/>", read("dashboards/d2/dash.xml"));
		assertEquals("png", read("dashboards/d2/img/p.png"));

		// The unzip is expected to drop the shared "pack" top folder and to write nothing for the
		// entry that climbs above the target.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(path(".temp/bad.zip")))) {
			for (String name : new String[] { "pack/effect.xml", "pack/img/a.png", "../../escaped.txt" }) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(name.getBytes());
			}
		}
		SlideUtil.UnzipFile(path(".temp/bad.zip"), path("plugins/p1"));
		assertEquals("pack/effect.xml", read("plugins/p1/effect.xml"));
		assertEquals("pack/img/a.png", read("plugins/p1/img/a.png"));
		assertFalse(new File(path("escaped.txt")).exists());
	}

	@Test
	public void preferencesKeepEachType() {
		startDash();
		SlideUtil.SetPrefString("s", "text");
		// 1L << 40 is outside int range, so the long must come back unchanged; a missing key
		// returns its default.
		SlideUtil.SetPrefLong("l", 1L << 40);
		SlideUtil.SetPrefFloat("f", 2.5f);
		SlideUtil.SetPrefInt("i", 7);
		SlideUtil.SetPrefBool("b", true);
		assertEquals("text", SlideUtil.GetPrefString("s", "x"));
		assertEquals(1L << 40, SlideUtil.GetPrefLong("l", 0));
		assertEquals(2.5f, SlideUtil.GetPrefFloat("f", 0), 0);
		assertEquals(7, SlideUtil.GetPrefInt("i", 0));
		assertTrue(SlideUtil.GetPrefBool("b", false));
		assertEquals(3, SlideUtil.GetPrefInt("missing", 3));
	}

	@Test
	public void fontsAndAssetsAreFound() throws Exception {
		startDash();
		// The font file's upper-case extension is expected to count. A bitmap font is listed with
		// "bm:" only when a .png of the same name sits beside its .fnt, so Lone is left out.
		file("fonts/Digital.TTF", "", 0);
		file("fonts/Title.fnt", "", 0);
		file("fonts/Title.png", "", 0);
		file("fonts/Lone.fnt", "", 0);
		assertEquals("Digital", SlideUtil.GetMyFonts(true));
		assertEquals("bm:Title", SlideUtil.GetMyFonts(false));

		// An asset path is expected back as given, a storage-only file as its full path, and an
		// unknown name as "".
		assertEquals("fonts/Digital.ttf", SlideUtil.GetBestAssetPath("fonts/Digital.ttf"));
		assertEquals(path("fonts/Title.fnt"), SlideUtil.GetBestAssetPath("fonts/Title.fnt"));
		assertEquals("", SlideUtil.GetBestAssetPath("fonts/None.ttf"));
		assertTrue(SlideUtil.AssetExists("fonts/Digital.ttf"));
		assertFalse(SlideUtil.AssetExists("offline/item.xml"));
		assertTrue(SlideUtil.AssetExistsStorage("fonts/Lone.fnt"));
	}

	@Test
	public void tripLogIsWrittenAndTimed() throws Exception {
		startDash();
		file("tripLogs/t.csv", "earlier", 0);
		// The header is expected to be appended right after the existing text, with no line break
		// before it.
		LogManager.CreateLogFile(path("tripLogs/t.csv"), "time,speed");
		LogManager.AppendLogFile("1,88");
		assertEquals("earliertime,speed\n1,88\n", read("tripLogs/t.csv"));

		// A 0.1 s interval over about 550 ms gives some five ticks, and 4 to 7 is accepted to
		// allow for timing. No ticks are expected after the stop, and the append after it is
		// expected to write nothing.
		SlideUtil.SetPrefString("log_interval", "0.1");
		LogManager.StartLogTimer();
		SlideUtil.Sleep(550);
		LogManager.StopLogTimer();
		int ticks = Collections.frequency(engine(), "LogData()");
		assertTrue("" + ticks, ticks >= 4 && ticks <= 7);
		SlideUtil.Sleep(300);
		assertEquals(ticks, Collections.frequency(engine(), "LogData()"));
		LogManager.AppendLogFile("2,90");
		assertEquals("earliertime,speed\n1,88\n", read("tripLogs/t.csv"));
	}
}
