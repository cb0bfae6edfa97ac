/*
 * Shows one read given by its "rid" extra. onCreate shows a progress dialog and, 500 ms later,
 * runs getData on a worker thread. getData fetches the read, keeps its did and audio path in
 * fields, and posts the text to the views. The play button toggles between play and stopPlay,
 * which share the single MediaPlayer field. getClassByScore turns a score into a rank label.
 */
package com.lorvatia.anytalk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReadViewActivity extends Activity {
	public ProgressDialog myDialog = null;
	private int iRid;
	private int iDid;
	private String strAudioPath;
	private MediaPlayer mpAudio;
	private Button btnPlay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.readview);

		// Bundle.getInt returns 0 when "rid" is absent.
		iRid = getIntent().getExtras().getInt("rid");

		ImageView ivBack = (ImageView) findViewById(R.id.ivBack);
		ivBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ReadViewActivity.this.finish();
			}
		});

		btnPlay = (Button) findViewById(R.id.btnPlay);
		btnPlay.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_bg));
		btnPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The button's label doubles as the playing state: the "play" text starts
				// playback, and any other label stops it.
				if (btnPlay.getText().equals(getString(R.string.play))) {
					play();
				} else {
					stopPlay();
				}
			}
		});

		TextView tvSimilar = (TextView) findViewById(R.id.tvSimilar);
		tvSimilar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ReadViewActivity.this, MyRecordActivity.class);
				intent.putExtra("flag", "S");
				// getData sets iDid, so it is 0 until the read has loaded.
				intent.putExtra("did", String.valueOf(iDid));
				startActivity(intent);
			}
		});

		myDialog = new ProgressDialog(this);
		myDialog.setMessage(getString(R.string.progress_dialog_body));
		myDialog.show();
		// The delay runs on the main looper, and the request then runs on its own thread because
		// the network may not be used from the main thread; dismiss is posted back to the UI
		// thread.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				new Thread() {
					public void run() {
						getData();
						runOnUiThread(() -> myDialog.dismiss());
					}
				}.start();
			}
		}, 500);
	}

	// Loads the read on a worker thread and shows it on the UI thread; the backend counts this as one
	// listen by this user
	private void getData() {
		String url = "http://anytalk.example/cn/getread.php?rid=" + iRid + "&uid=" + GlobalConfig.MAPP_DEVICEID;
		try {
			String strResult = HttpUtil.getRequest(url);
			// The backend answers the literal text "null" when there is no such read.
			if (strResult == null || strResult.compareTo("null") == 0) {
				runOnUiThread(() -> Toast.makeText(this, getString(R.string.nodata), Toast.LENGTH_LONG).show());
				return;
			}
			JSONArray jsonArray = new JSONArray(strResult);
			// Only the first element is used; an empty array leaves the views as laid out.
			if (jsonArray.length() > 0) {
				JSONObject read = jsonArray.optJSONObject(0);
				// Numbers arrive as strings; a non-numeric one throws NumberFormatException, which
				// lands in the catch below and shows the network-error toast.
				iDid = Integer.valueOf(read.getString("did"));
				strAudioPath = read.getString("audiopath");
				String strFname = read.getString("fname");
				String strUname = read.getString("uname");
				// For example, a score of "35" gives "(" plus the rate_2 text plus ")".
				String strClass = "(" + getClassByScore(this, Integer.valueOf(read.getString("score"))) + ")";
				String strContent = read.getString("content");
				runOnUiThread(() -> {
					((TextView) findViewById(R.id.tvTopTitle)).setText(strFname);
					((TextView) findViewById(R.id.tvName)).setText(strUname);
					((TextView) findViewById(R.id.tvClass)).setText(strClass);
					((TextView) findViewById(R.id.tvContent)).setText(strContent);
				});
			}
		} catch (Exception e) {
			runOnUiThread(() -> Toast.makeText(this, getString(R.string.neterror), Toast.LENGTH_LONG).show());
			e.printStackTrace();
		}
	}

	private void play() {
		// This stays null until getData has succeeded, so a tap before then does nothing.
		if (strAudioPath == null) {
			return;
		}
		// create prepares the player synchronously and returns null if the source cannot be
		// opened.
		mpAudio = MediaPlayer.create(this, Uri.parse(strAudioPath));
		if (mpAudio == null) {
			Toast.makeText(this, getString(R.string.neterror), Toast.LENGTH_LONG).show();
			return;
		}
		mpAudio.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer mediaPlayer) {
				stopPlay();
			}
		});
		mpAudio.start();
		btnPlay.setText(getString(R.string.stop));
	}

	/**
	 * Releasing and clearing the field makes the next play build a new player; with no player,
	 * only the label is reset.
	 */
	private void stopPlay() {
		if (mpAudio != null) {
			mpAudio.stop();
			mpAudio.release();
			mpAudio = null;
		}
		btnPlay.setText(getString(R.string.play));
	}

	@Override
	public void onDestroy() {
		// Releases any playing audio when the screen closes.
		stopPlay();
		super.onDestroy();
	}

	/**
	 * Each bound is an inclusive upper limit: 20 gives rate_1, 21 gives rate_2, 1001 gives rate_7,
	 * and 0 or below gives rate_0.
	 */
	public static String getClassByScore(Context context, int score) {
		int iClass;
		if (score <= 0) {
			iClass = R.string.rate_0;
		} else if (score <= 20) {
			iClass = R.string.rate_1;
		} else if (score <= 50) {
			iClass = R.string.rate_2;
		} else if (score <= 100) {
			iClass = R.string.rate_3;
		} else if (score <= 200) {
			iClass = R.string.rate_4;
		} else if (score <= 500) {
			iClass = R.string.rate_5;
		} else if (score <= 1000) {
			iClass = R.string.rate_6;
		} else {
			iClass = R.string.rate_7;
		}
		return context.getString(iClass);
	}
}
