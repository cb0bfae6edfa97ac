/*
 * Shows a feedback form whose OK button posts the typed message to the server on a background
 * thread and then closes the screen, while the back image and the Cancel button close it without
 * sending. Blank input is rejected on the UI thread before any thread starts. Every toast or
 * finish raised by the worker goes back through runOnUiThread.
 */
package com.lorvatia.anytalk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class AddFeedbackActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.feedback);
		Button btnOK = (Button) findViewById(R.id.btnOK);
		btnOK.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_bg));
		btnOK.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				EditText etMessage = (EditText) findViewById(R.id.etMessage);
				String strMessage = "";
				// A message of only spaces trims to length 0 and counts as empty: the toast joins
				// the two strings, focus returns to the field and nothing is sent.
				if (etMessage.getText().toString().trim().length() <= 0) {
					Toast.makeText(AddFeedbackActivity.this, (getString(R.string.pls_input) + getString(R.string.feedback)), Toast.LENGTH_LONG).show();
					etMessage.requestFocus();
					return;
				}

				Map<String, String> map = new HashMap<String, String>();
				// The text is read again untrimmed, so leading and trailing spaces are sent, and
				// each single quote becomes a double quote, e.g. it's becomes it"s.
				strMessage = etMessage.getText().toString().replaceAll("'", "\"");
				map.put("feedback", strMessage);
				String url = "http://app-server.example/cn/addfeedback.php";
				// The POST blocks on the network, so it runs off the UI thread, and any UI work
				// inside it must be posted back.
				new Thread() {
					public void run() {
						try {
							HttpUtil.postRequest(url, map);
							runOnUiThread(() -> Toast.makeText(AddFeedbackActivity.this, getString(R.string.thanks), Toast.LENGTH_LONG).show());
						} catch (Exception e) {
							runOnUiThread(() -> Toast.makeText(AddFeedbackActivity.this, getString(R.string.neterror), Toast.LENGTH_LONG).show());
							e.printStackTrace();
						}
						
						// The screen closes after success and after failure alike; the toast is
						// queued before the finish.
						runOnUiThread(() -> AddFeedbackActivity.this.finish());
					}
				}.start();
			}
		});
		
		ImageView ivBack = (ImageView) findViewById(R.id.ivBack);
		ivBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AddFeedbackActivity.this.finish();
			}
		});
		
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_bg));
		btnCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AddFeedbackActivity.this.finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
}
