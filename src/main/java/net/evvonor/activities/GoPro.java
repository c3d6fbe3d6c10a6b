/*
 * Screen for the paid version. It shows a bundled HTML page from the app's assets in a WebView,
 * and offers a button that opens the store listing through a market: URI. If no app handles that
 * URI, the button opens a web page instead.
 */
package net.evvonor.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import net.evvonor.license.R;

public class GoPro extends Activity {

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.go_pro);

		Button marketBtn = (Button) findViewById(R.id.goProMarket);

		marketBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent browse = null;
				try {
					browse = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("market://details?id=net.evvonor.license"));
					startActivity(browse);
				} catch (ActivityNotFoundException e) {
					browse = new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://www.vendor.example/goPro"));
					startActivity(browse);
				}
			}
		});

		WebView mWebView = (WebView) findViewById(R.id.GoProWeb);
		mWebView.loadUrl("file:///android_asset/pro/pro.html");
	}
}
