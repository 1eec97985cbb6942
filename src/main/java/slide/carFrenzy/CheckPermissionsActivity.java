/*
 * Keeps DashActivity from opening until storage-write and fine-location permissions are held.
 * onCreate fills the permission list and runs CheckPermissionGranted, which either starts the
 * dashboard and finishes this activity or shows a rationale dialog whose OK requests the missing
 * permissions. Every permission result, and every tap on the main layout while still blocked, runs
 * the check again, so the dialog keeps returning while anything is missing.
 */
package slide.carFrenzy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

public class CheckPermissionsActivity extends Activity {

	/**
	 * Rebuilt on each check, so RequestPermissions asks only for what is still missing at that
	 * moment.
	 */
	private ArrayList<String> m_missingPermissions;
	private ArrayList<String> m_permissions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_permissions);

		m_permissions = new ArrayList<String>();
		m_permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
		m_permissions.add("android.permission.ACCESS_FINE_LOCATION");

		// The tap listener is added only when the first check fails; a tap after Cancel brings the
		// dialog back.
		if (!CheckPermissionGranted(true))
		{
			findViewById(R.id.m_rlMain).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckPermissionGranted(true);
				}
			});
		}
	}

	// ==============================================================================
	/// - CheckPermissionGranted
	// ==============================================================================
	private boolean CheckPermissionGranted(boolean showRationale_)
	{
		boolean granted = false;
		// Below Marshmallow permissions are granted at install, so the app starts at once.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
			// find which permissions are missing
			m_missingPermissions = new ArrayList<String>();
			for (int i=0; i<m_permissions.size(); i++)
			{
				// checkSelfPermission exists only from API 23, which is why it sits inside the
				// Marshmallow branch.
				if (checkSelfPermission(m_permissions.get(i)) != PackageManager.PERMISSION_GRANTED)
					m_missingPermissions.add(m_permissions.get(i));
			}

			if (m_missingPermissions.size()==0) {
				granted = true;
				StartApp();
			} else {
				Log.d("dd", "cp1 missing permissions "+m_missingPermissions);
				// request the missing permissions
				if (showRationale_)
				{
					// show confirm dialog and request the missing permissions
					AlertDialog dialog = new AlertDialog.Builder(this)
							.setMessage(getString(R.string.permission_rationale).replace("|","\n\n"))
							.setPositiveButton("OK", new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which){
									RequestPermissions();
								} })
							.setNegativeButton("Cancel", null)
							.create();
					// Cancel only closes the dialog; the activity stays on its layout until a tap
					// or result reruns the check.
					dialog.show();
				} else
					RequestPermissions();

			}
		} else // automatically granted on older android versions
		{
			granted = true;
			StartApp();
		}
		return granted;
	}

	// ==============================================================================
	/// - request permissions
	// ==============================================================================
	private void RequestPermissions()
	{ ActivityCompat.requestPermissions(this, SlideUtil.ToStringArray(m_missingPermissions, false), 1); }

	// ==============================================================================
	/// - start app
	// ==============================================================================
	private void StartApp()
	{
		Intent myIntent = new Intent();
		myIntent.setClass(this, DashActivity.class);
		startActivity(myIntent);
		// finish() removes this activity, so Back from the dashboard does not return here.
		finish();
	}

	// ==============================================================================
	/// - permission request result
	// ==============================================================================
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The request code and results are ignored and the list rechecked from scratch; e.g.
		// granting storage but denying location shows the rationale again and re-requests only
		// location.
		CheckPermissionGranted(true);
	}
}
