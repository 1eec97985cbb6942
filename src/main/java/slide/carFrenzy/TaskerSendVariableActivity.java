/*
 * Edit screen for a Tasker plugin action. It shows the saved value, lets the user type a new one,
 * and on Done returns it to Tasker in a result bundle that TaskerReceiver reads when the action
 * fires.
 */
package slide.carFrenzy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

public class TaskerSendVariableActivity  extends Activity 
{
	private EditText m_etTaskerVar;
	private ImageView m_btnDone;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tasker_send_variable);  
        
        m_etTaskerVar = (EditText) findViewById(R.id.m_etTaskerVar);
        
        m_btnDone = (ImageView) findViewById(R.id.m_btnDone);
        m_btnDone.setOnClickListener(onClickDone);
        
        try { 
            final Bundle b = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

            // When an existing action is edited, its saved bundle comes in here and its value
            // fills the field. With no bundle, the field stays empty.
            if (b != null)
           	{
	            final String tasker_var = b.getString("tasker_var");
	            
	            m_etTaskerVar.setText(tasker_var);
            }
		} catch (Exception ex) {
		  	Log.d("dd", "cp1 " + ex);
		}
	}
	
	View.OnClickListener onClickDone = new View.OnClickListener() 
	{
		@Override
		public void onClick(View p_view) 
		{
			HideKeyboard();
        	
			try { 
				final Intent resultIntent = new Intent();
				final Bundle resultBundle = new Bundle();

				String tasker_var = m_etTaskerVar.getText().toString();
				
				// Both keys get the typed text, so the receiver uses that text itself as the
				// variable name, for example "%Speed".
				resultBundle.putString("tasker_var_name", tasker_var);
				resultBundle.putString("tasker_var", tasker_var);

				// If the host supports it, tasker_var is marked for variable replacement, so a
				// typed "%Speed" reaches the receiver as its current value at fire time.
				if (TaskerPlugin.Setting.hostSupportsOnFireVariableReplacement(TaskerSendVariableActivity.this)) 
		        	TaskerPlugin.Setting.setVariableReplaceKeys(resultBundle, new String[] { "tasker_var" });
		        	
				resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);
				resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", tasker_var);
				setResult(Activity.RESULT_OK, resultIntent);
			} catch (Exception ex) {
			  	Log.d("dd", "cp1 " + ex);
			}
			
			// This runs even after a failure. In that case no result was set, and the activity
			// closes without one.
			finish();
		}
	};
	
	private void HideKeyboard()
	{
		try {
			View view = this.getCurrentFocus();  
			if (view != null) {  
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception ex) {
		}
	}
}
