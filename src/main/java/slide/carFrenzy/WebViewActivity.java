package slide.carFrenzy;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * In-app web page: one WebView as the whole screen, loading the address in the starting intent's
 * data when there is one.
 */
public class WebViewActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebView webView = new WebView(this);
		setContentView(webView);

		if (getIntent().getData() != null)
			webView.loadUrl(getIntent().getDataString());
	}
}
