/*
 * Checks the static text, number, date and device helpers of SlideUtil, plus DashActivity.md5,
 * against known values. Each test starts the dashboard first, so the helpers run inside a started
 * app. Results are compared directly, and no engine calls are read.
 */
package slide.carFrenzy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

/** The text and device helpers the engine calls. */
public class HelpersTest extends Harness {
	@Test
	public void textHelpers() {
		startDash();
		// GetI18NData joins four groups with "~" and the names within each group with "`". The
		// checks fix short weekdays first and full weekdays second, a third group of twelve
		// entries, and a fourth that ends with December.
		String[] groups = SlideUtil.GetI18NData().split("~");
		assertEquals(4, groups.length);
		assertEquals("Sun`Mon`Tue`Wed`Thu`Fri`Sat", groups[0]);
		assertEquals("Sunday", groups[1].split("`")[0]);
		assertEquals(12, groups[2].split("`").length);
		assertEquals("December", groups[3].split("`")[11]);

		// The expected value is the well-known MD5 of "abc", written as lowercase hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", DashActivity.md5("abc"));
		assertEquals("336699", SlideUtil.ColorToHex(0xFF336699));
		// EscapeSimple drops the backtick and tilde separators and turns null into an empty
		// string, while EscapeSimple2 swaps each separator for the multi-character token shown.
		assertEquals("abc", SlideUtil.EscapeSimple("a`b~c"));
		assertEquals("", SlideUtil.EscapeSimple(null));
		assertEquals("a$^*%b%&^$c", SlideUtil.EscapeSimple2("a`b~c"));
		assertEquals("Speed", SlideUtil.CapitalizeFirst("speed"));
		// A date pattern comes back unchanged, so CapitalizeFirst does not alter every input.
		assertEquals("yyyy-MM", SlideUtil.CapitalizeFirst("yyyy-MM"));
		assertArrayEquals(new String[] { "Gps", "" }, SlideUtil.ToStringArray(Arrays.asList("gps", ""), true));
		// TextRemoveChars cuts the count from the end, but a one-character string is returned
		// whole rather than emptied.
		assertEquals("ab", SlideUtil.TextRemoveChars("abc", 1));
		assertEquals("a", SlideUtil.TextRemoveChars("a", 1));
		assertEquals(Build.MODEL, SlideUtil.GetProp("{aname}"));
		assertEquals(Build.MANUFACTURER, SlideUtil.GetProp("{aman}"));
		// Only the placeholders shown map to Build fields; any other yields an empty string.
		assertEquals("", SlideUtil.GetProp("{other}"));
	}

	@Test
	public void numberDateAndDeviceHelpers() {
		startDash();
		// A zero divisor returns the numerator, so 5 / 0 gives 5, while 5 / 2 gives the float 2.5.
		assertEquals(5f, SlideUtil.SafeDivide(5, 0), 0);
		assertEquals(2.5f, SlideUtil.SafeDivide(5, 2), 0);
		// One second of slack allows the clock to tick between the two reads.
		assertTrue(Math.abs(Long.parseLong(SlideUtil.SecondsSinceEpoch()) - System.currentTimeMillis() / 1000) <= 1);
		Date stripped = SlideUtil.StripTime(new Date());
		assertEquals(0, stripped.getHours() + stripped.getMinutes() + stripped.getSeconds());
		// Expected values come from Globals.DisplayMetrics. For example, 10 dp at density 1.5
		// rounds to 15 px, and the diagonal is the hypotenuse of width and height in inches, that
		// is, pixels over dpi per axis.
		assertEquals(Math.round(10 * Globals.DisplayMetrics.density), SlideUtil.DPtoPX(10));
		float inches = (float) Math.hypot(Globals.DisplayMetrics.widthPixels / Globals.DisplayMetrics.xdpi, Globals.DisplayMetrics.heightPixels / Globals.DisplayMetrics.ydpi);
		assertEquals(inches, SlideUtil.GetDeviceSizeInches(), 0.001f);
		assertTrue(SlideUtil.CheckAppInstalled(app.getPackageName()));
		assertFalse(SlideUtil.CheckAppInstalled("no.such.app"));

		// The text begins with the exception line, every later line is a java.lang or app-package
		// frame, and this test's own frame is among them.
		String stack = SlideUtil.Stack2String(new IllegalStateException("bad"));
		assertEquals("java.lang.IllegalStateException: bad", stack.split("\n")[0]);
		for (String line : stack.split("\n"))
			assertTrue(line, line.startsWith("java.lang") || line.contains("at slide."));
		assertTrue(stack.contains("HelpersTest.numberDateAndDeviceHelpers"));
	}
}
