/*
 * Shows the bundled help page from the app's assets in a WebView with JavaScript enabled.
 */
package cn.m15.isms.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.m15.isms.R;

public class HelpWebViewActivity extends Activity {
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sm_help_webview);
		WebView contentView = (WebView) findViewById(R.id.about_text);
		WebSettings settings = contentView.getSettings();
		settings.setJavaScriptEnabled(true);
		contentView.loadUrl("file:///android_asset/help.html");
	}
}
