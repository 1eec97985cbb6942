/*
 * Tests the engine's text input, the input dialog, vibration and the wake lock on a started
 * dashboard, checking each through the field's view state, the shadow dialog, the shadow services
 * or the engine's recorded calls.
 */
package slide.carFrenzy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

/** The edit field, the input dialog, vibration and the wake lock. */
public class EngineUiTest extends Harness {
	@Test
	public void editFieldShowsTypesAndCloses() {
		DashActivity activity = startDash();
		// Four numbers for position and size, the text, and then five flags; for these flags the
		// field is expected on a light background with black text and the cursor at the end of
		// "abc".
		DashActivity.ShowKeyboard(10, 20, 300, 50, "abc", false, true, true, false, false);
		EditText field = activity.findViewById(R.id.m_editText);
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) field.getLayoutParams();
		assertEquals(View.VISIBLE, field.getVisibility());
		assertEquals("10,20,300,50", params.leftMargin + "," + params.topMargin + "," + params.width + "," + params.height);
		assertEquals("abc", field.getText().toString());
		assertEquals(3, field.getSelectionStart());
		assertEquals(0xfff6f6f6, ((ColorDrawable) field.getBackground()).getColor());
		assertEquals(0xff000000, field.getCurrentTextColor());
		// Filling in the starting text is expected to report no change to the engine.
		assertFalse(engine().toString().contains("KeyboardTextChanged"));

		field.getText().append("d");
		// Each edit is expected to report the field's whole text.
		assertEquals("KeyboardTextChanged(\"abcd\")", lastCall());
		// With "bc" selected, "abcd" becomes "aXd", and the cursor is expected at the end, 3, not
		// just after the X.
		field.setSelection(1, 3);
		DashActivity.AddKeyboardText("X");
		assertEquals("aXd", DashActivity.GetKeyboardText());
		assertEquals(3, field.getSelectionStart());

		// Back is expected to be consumed, to hide the field and to report EditTextClosed.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.GONE, field.getVisibility());
		assertEquals("EditTextClosed()", lastCall());
	}

	@Test
	public void editFieldForPasswordsOnDarkAndHiding() {
		DashActivity activity = startDash();
		// With this flag set the field is expected to be a password field with white text and all
		// six characters selected.
		DashActivity.ShowKeyboard(0, 0, 100, 40, "secret", true, false, false, false, true);
		EditText field = activity.findViewById(R.id.m_editText);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, field.getInputType());
		assertEquals(0xffffffff, field.getCurrentTextColor());
		assertEquals("0,6", field.getSelectionStart() + "," + field.getSelectionEnd());

		DashActivity.HideKeyboard(true, true);
		assertEquals(View.GONE, field.getVisibility());
		// Once the field is hidden, back is expected to add no engine call.
		int calls = engine().size();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(calls, engine().size());
	}

	@Test
	public void inputBoxOkSendsText() {
		startDash();
		DashActivity.ShowInputBox("Name", "", "old");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Name", shadowOf(dialog).getTitle().toString());
		EditText field = (EditText) shadowOf(dialog).getView();
		assertEquals("old", field.getText().toString());
		field.setText("new name");

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("DialogOK(\"new name\")", lastCall());
	}

	@Test
	public void vibrateAndWakeLock() {
		startDash();
		// The expected pattern is no initial wait, then two 200 ms pulses with a 200 ms gap
		// between them.
		VibrateManager.Vibrate(200, 2);
		assertArrayEquals(new long[] { 0, 200, 200, 200 }, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());

		// After two starts, one stop is expected to release the lock, and the second stop is
		// expected not to throw.
		SlideUtil.StartWakeLock();
		SlideUtil.StartWakeLock();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		SlideUtil.StopWakeLock();
		assertFalse(lock.isHeld());
		SlideUtil.StopWakeLock();
	}
}
