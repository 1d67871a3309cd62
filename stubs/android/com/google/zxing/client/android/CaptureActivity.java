// Stand-in for ZXing's scanner CaptureActivity: shows a prompt instead of a camera preview, not
// the real library.
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class CaptureActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView prompt = new TextView(this);
		// No camera; nothing gets scanned.
		prompt.setText("请将二维码置于取景框内");
		setContentView(prompt);
	}
}
