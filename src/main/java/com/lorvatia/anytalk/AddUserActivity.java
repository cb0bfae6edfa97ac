/*
 * Collects a user name, a signature and an optional profile picture, registers them with the
 * server, and copies the result into GlobalConfig's static fields. Choosing a picture opens an
 * image chooser. onActivityResult shrinks the pick to a 120x120 thumbnail, shows it and saves it
 * as a PNG through saveBitmap, which records strPicPath and strPicName for the later upload.
 * Pressing OK checks the name on the UI thread. A worker thread then asks the server whether the
 * name is free, uploads the picture with uploadFile if one was saved, and posts the registration,
 * stopping with a toast at the first failure. The 'flag' extra decides whether a successful
 * registration also opens TabTest.
 */
package com.lorvatia.anytalk;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AddUserActivity extends Activity {
	/**
	 * Local path of the saved PNG thumbnail, set in onActivityResult from saveBitmap; null or
	 * empty means no picture is uploaded.
	 */
	private String strPicPath;
	/**
	 * Base name of the saved thumbnail without the directory or .png, sent as the multipart
	 * filename.
	 */
	private String strPicName;
	/**
	 * The server's reply from uploadFile, stored as the user's img value; empty when no picture
	 * was chosen.
	 */
	private String strSAEPath;
	private ImageView ivProfile;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.adduser);
		Intent itt = getIntent();
		// The caller must supply a 'flag' extra; only the value LOGIN changes what happens after a
		// successful registration.
		String strFlag = itt.getExtras().getString("flag");

		((TextView) findViewById(R.id.etName)).setText(GlobalConfig.MAPP_NAME);
		((TextView) findViewById(R.id.etMsg)).setText(GlobalConfig.MAPP_SIGNATURE);
		// Kept in a field so onActivityResult can show the picked thumbnail.
		ivProfile = ((ImageView) findViewById(R.id.ivProfile));
		
		Button btnOK = (Button) findViewById(R.id.btnOK);
		btnOK.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_bg));
		btnOK.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				EditText etName = (EditText) findViewById(R.id.etName);
				// The name is trimmed before the empty check, so a name of only spaces is
				// rejected, and single quotes become double quotes.
				String strName = etName.getText().toString().trim().replaceAll("'", "\"");
				if (strName.length() <= 0) {
					Toast.makeText(AddUserActivity.this, (getString(R.string.pls_input) + getString(R.string.str_username)), Toast.LENGTH_LONG).show();
					etName.requestFocus();
					return;
				}
				EditText etMessage = (EditText) findViewById(R.id.etMsg);
				// The signature keeps its outer spaces, but each newline becomes one space, so the
				// lines a and b are sent as a b.
				String strMessage = etMessage.getText().toString().replaceAll("'", "\"").replaceAll("\n", " ");

				// The name check, picture upload and registration run on a worker thread
				new Thread() {
					public void run() {
						Map<String, String> map_n = new HashMap<String, String>();
						map_n.put("name", strName);
						map_n.put("uid", GlobalConfig.MAPP_DEVICEID);
						String url = "http://app-server.example/cn/checkname.php";
						Log.d("URL-======", url);

						try {
							String strResult = HttpUtil.postRequest(url, map_n);
							Log.d("URL-======", "1");

							// a non-"null" result means the name is already taken
							if (strResult == null || strResult.compareTo("null")==0) {
								;
							} else {
								runOnUiThread(() -> Toast.makeText(AddUserActivity.this, getString(R.string.nameused), Toast.LENGTH_LONG).show());
								return;
							}

						} catch (Exception e) {
							// A failed name check ends the whole sequence: nothing is uploaded or
							// registered.
							runOnUiThread(() -> Toast.makeText(AddUserActivity.this, getString(R.string.neterror), Toast.LENGTH_LONG).show());
							e.printStackTrace();
							return;
						}

						Log.d("URL-======", "2");

						// Only a non-empty saved path triggers an upload, and an upload that
						// answers "" stops the flow before registration.
						if (strPicPath != null && strPicPath.length() > 0) {
							String urlStr = "http://app-server.example/cn/uploadpic.php";
							strSAEPath = uploadFile(strPicPath, strPicName, urlStr);
							if (strSAEPath.length() <= 0) {
								runOnUiThread(() -> Toast.makeText(AddUserActivity.this, getString(R.string.neterror), Toast.LENGTH_LONG).show());
								return;
							}
						} else {
							// With no picture the user is registered with an empty img.
							strSAEPath = "";
						}
						
						Map<String, String> map = new HashMap<String, String>();
						map.put("uid",  GlobalConfig.MAPP_DEVICEID);
						map.put("name", strName);
						map.put("img", strSAEPath);
						map.put("signature", strMessage);
						url = "http://app-server.example/cn/adduser.php";
						Log.d("URL-======", url);
						Log.d("URL-======3", GlobalConfig.MAPP_DEVICEID);
						Log.d("URL-======4", strName);
						Log.d("URL-======5", strSAEPath);
						Log.d("URL-======6", strMessage);

						try {
							// The registration reply is ignored and only an exception counts as
							// failure, so GlobalConfig is written only after the post returns
							// normally.
							HttpUtil.postRequest(url, map);
							// These static fields are written from the worker thread, and the
							// score, listen and right counts are reset to zero.
							GlobalConfig.MAPP_NAME = strName;
							GlobalConfig.MAPP_SIGNATURE = strMessage;
							GlobalConfig.MAPP_IMG = strSAEPath;
							GlobalConfig.MAPP_SCORE = 0;
							GlobalConfig.MAPP_LISTEN_CNT = 0;
							GlobalConfig.MAPP_RIGHT_CNT = 0;
							GlobalConfig.MAPP_BETTER_CNT = 111111;
							GlobalConfig.boolLogin = true;

							runOnUiThread(() -> Toast.makeText(AddUserActivity.this, getString(R.string.welcome), Toast.LENGTH_LONG).show());
						} catch (Exception e) {
							runOnUiThread(() -> Toast.makeText(AddUserActivity.this, getString(R.string.neterror), Toast.LENGTH_LONG).show());
							e.printStackTrace();
							return;
						}

						// Navigation and finish must run on the UI thread; with flag LOGIN the
						// main tabs open before this screen closes, otherwise the screen just
						// closes.
						runOnUiThread(() -> {
							if (strFlag.equals("LOGIN")) {
								// main
								Intent mainIntent = new Intent(AddUserActivity.this, TabTest.class);
								AddUserActivity.this.startActivity(mainIntent);
							}

							AddUserActivity.this.finish();
						});
					}
				}.start();
			}
		});
		
		Button btnProfile = (Button) findViewById(R.id.btnProfile);
		btnProfile.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_bg));
		btnProfile.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// onActivityResult does not look at request code 1; any OK result is handled as a
				// picked image.
				startActivityForResult(intent, 1);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result is handled, so a cancelled chooser leaves the current picture and path
		// as they were.
		if (resultCode == RESULT_OK) {
			Uri uri = data.getData();
			ContentResolver cr = this.getContentResolver();
			try {
				InputStream isPicked = cr.openInputStream(uri);
				// extractThumbnail returns null for a stream that cannot be decoded, and the check
				// below then skips both display and saving.
				Bitmap bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeStream(isPicked), 120, 120);
				isPicked.close();
				if (bitmap != null) {
					ivProfile.setImageBitmap(bitmap);
					try {
						// The name joins the device id, _profile and a random double in [0, 1000)
						// with its fraction, e.g. id 000000 and a draw of 412.5 give
						// 000000_profile412.5.
						strPicPath = saveBitmap(GlobalConfig.MAPP_DEVICEID + "_profile" + String.valueOf(Math.random() * 1000), bitmap);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// Answers the URL the server stores the file at, or "" when the upload fails
	public static String uploadFile(String oldFile, String newName, String urlStr) {
		HttpURLConnection con = null;
		try {
			String end = "\r\n";
			String twoHyphens = "--";
			// Each part opens with -- plus this boundary, and the body closes with -- boundary --,
			// which must match the value in the Content-Type header.
			String boundary = "*****";
			URL url = new URL(urlStr);
			con = (HttpURLConnection) url.openConnection();

			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			DataOutputStream ds = new DataOutputStream(con.getOutputStream());
			ds.writeBytes(twoHyphens + boundary + end);
			// The server receives the file under field name file1, with newName as its filename.
			ds.writeBytes("Content-Disposition: form-data; name=\"file1\";filename=\"" + newName + "\"" + end);
			ds.writeBytes(end);
			FileInputStream fStream = new FileInputStream(oldFile);

			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];
			int length = -1;
			// Copies the file in 1024-byte chunks; read returns -1 at the end, and a shorter last
			// chunk is written with its real length.
			while ((length = fStream.read(buffer)) != -1) {
				ds.write(buffer, 0, length);
			}
			ds.writeBytes(end);
			ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
			fStream.close();
			ds.flush();

			// Reading the response completes the request; each byte is cast to a char, so the
			// reply is taken as single-byte text and then trimmed.
			InputStream is = con.getInputStream();
			StringBuffer b =new StringBuffer();
			int ch;
			while((ch=is.read())!=-1) {
				b.append((char)ch);
			}
			
			is.close();
			ds.close();
			return b.toString().trim();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}
	
	/**
	 * Writes the bitmap as bitName.png under /sdcard and returns that path, or "" if the stream
	 * cannot be opened, flushed or closed, while an exception from createNewFile goes to the
	 * caller. strPicName is set before any writing, so it changes even when the save fails.
	 */
	public String saveBitmap(String bitName, Bitmap mBitmap) throws IOException {	
		String strFileName = "/sdcard/" + bitName + ".png";
		strPicName = bitName;	
		File f = new File(strFileName);
		
		f.createNewFile();
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return "";
		}

		// PNG is lossless, so the quality value 100 is ignored.
		mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
			fOut.close();
			return "";
		}
		
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
		
		return strFileName;
	}
}
