/*
 * Shows and edits the signed-in user's profile: name, signature and picture are prefilled from
 * GlobalConfig, and the statistic labels open record, comment and fan screens by passing a
 * one-letter "flag" extra. Picking a picture goes through onActivityResult, which crops it to a
 * 120x120 thumbnail, shows it and writes it as a PNG via saveBitmap, leaving the name and path in
 * strPicName and strPicPath. The OK button later reads those fields on a worker thread: it checks
 * the name with the server, uploads the saved picture if there is one, posts the user record, and
 * only then copies name, signature and image address into GlobalConfig. onCreate and onResume both
 * build the class, score, rank and listening-ratio text from GlobalConfig.
 */
package com.lorvatia.anytalk;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ProfileActivity extends Activity {
	private AsyncImageLoader asyncImageLoader;
	private ImageView ivProfile;
	/**
	 * Path of the PNG written by saveBitmap after a pick; null until a picture is chosen, empty if
	 * saving failed, and the OK handler uploads only when it is non-empty.
	 */
	private String strPicPath;
	private String strPicName;
	/**
	 * Image address sent with the user record: the path returned by the upload, or the current
	 * GlobalConfig.MAPP_IMG when no new picture was picked.
	 */
	private String strSAEPath;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);

		asyncImageLoader = new AsyncImageLoader();

		ivProfile = (ImageView) findViewById(R.id.ivProfile);
		EditText etName = (EditText) findViewById(R.id.etName);
		etName.setText(GlobalConfig.MAPP_NAME);
		
		EditText etMsg = (EditText) findViewById(R.id.etMsg);
		etMsg.setText(GlobalConfig.MAPP_SIGNATURE);
		
		TextView tvRecord = (TextView) findViewById(R.id.tvRecord);
		tvRecord.setBackgroundDrawable(getResources().getDrawable(R.drawable.textview_bg));
		TextView tvListen = (TextView) findViewById(R.id.tvListen);
		tvListen.setBackgroundDrawable(getResources().getDrawable(R.drawable.textview_bg));
		TextView tvMyFan = (TextView) findViewById(R.id.tvMyFan);
		tvMyFan.setBackgroundDrawable(getResources().getDrawable(R.drawable.textview_bg));
		TextView tvYourFan = (TextView) findViewById(R.id.tvYourFan);
		tvYourFan.setBackgroundDrawable(getResources().getDrawable(R.drawable.textview_bg));
		TextView tvMyComment = (TextView) findViewById(R.id.tvMyComment);
		tvMyComment.setBackgroundDrawable(getResources().getDrawable(R.drawable.textview_bg));
		TextView tvYourComment = (TextView) findViewById(R.id.tvYourComment);
		tvYourComment.setBackgroundDrawable(getResources().getDrawable(R.drawable.textview_bg));
		
		// A remote picture is loaded only when an address is stored. When loadDrawable returns
		// null the placeholder pic is shown until the callback sets the loaded drawable; a
		// non-null result is shown at once.
		if((GlobalConfig.MAPP_IMG != null)&&(GlobalConfig.MAPP_IMG.trim().length() > 0)){
	        Drawable cachedImage = asyncImageLoader.loadDrawable(this,
	        		GlobalConfig.MAPP_IMG,
	                new AsyncImageLoader.ImageCallback() {
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							ivProfile.setImageDrawable(imageDrawable);
						}

	                });
	        if (cachedImage == null) {
	        	ivProfile.setImageResource(R.drawable.pic);
	    	} else {
	    		ivProfile.setImageDrawable(cachedImage);
	    	}
		}

		Button btnOK = (Button) findViewById(R.id.btnOK);
		btnOK.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_bg));
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				EditText etName = (EditText) findViewById(R.id.etName);
				// Single quotes become double quotes before sending; a name that is empty after
				// trimming stops the save, shows a prompt and moves focus back to the field.
				String strName = etName.getText().toString().trim().replaceAll("'", "\"");
				if (strName.length() <= 0){// Name is needed
					Toast.makeText(
							ProfileActivity.this,
							getString(R.string.pls_input) + getString(R.string.str_username) , Toast.LENGTH_LONG)
							.show();
					etName.requestFocus();
				} else {
					EditText etMessage = (EditText) findViewById(R.id.etMsg);
					// The signature is not trimmed and may be empty; newlines become spaces so it
					// is sent as one line.
					String strMessage = etMessage.getText().toString().replaceAll("'", "\"").replaceAll("\n", " ");

					// The name check, picture upload and user update run on a worker thread
					new Thread() {
						public void run() {
							// 检查用户是否已经存在
							Map<String, String> map_n = new HashMap<String, String>();
							map_n.put("name", strName);
							map_n.put("uid", GlobalConfig.MAPP_DEVICEID);						
							String url = "http://voiceboard.example/cn/checkname.php";
								
							String strResult;
							try {
								strResult = HttpUtil.postRequest(url, map_n);
								// Any reply other than null or the text "null" is treated as the
								// name being taken, and the save stops before any upload; every
								// Toast here goes through runOnUiThread because this code runs off
								// the main thread.
								if ((strResult != null) && (strResult.compareTo("null") != 0)) {
									runOnUiThread(() -> Toast.makeText(
											ProfileActivity.this,
											getString(R.string.nameused), Toast.LENGTH_LONG)
											.show());
									return;
								}
							} catch (Exception e) {
								// A network exception during the name check also ends the save, so
								// nothing is uploaded or posted.
								runOnUiThread(() -> Toast.makeText(ProfileActivity.this, getString(R.string.neterror),
										Toast.LENGTH_LONG).show());
								e.printStackTrace();
								return;
							}			
							
							// Uploads the PNG saved by onActivityResult; uploadFile must return
							// the stored path, and an empty result aborts before the user record
							// is posted.
							if((strPicPath != null)&&(strPicPath.length() > 0)){
								String urlStr = "http://voiceboard.example/cn/uploadpic.php";
								strSAEPath = AddUserActivity.uploadFile(strPicPath, strPicName, urlStr);
								if (strSAEPath.length() <= 0) {
									runOnUiThread(() -> Toast.makeText(ProfileActivity.this, getString(R.string.neterror), Toast.LENGTH_LONG).show());
									return;
								}
							} 
							else{
								strSAEPath = GlobalConfig.MAPP_IMG;
							}
							
							// The record always carries all four fields, so an unchanged picture
							// resends the existing MAPP_IMG address.
							Map<String, String> map = new HashMap<String, String>();
							map.put("uid", GlobalConfig.MAPP_DEVICEID);						
							map.put("name", strName);
							map.put("img", strSAEPath);
							map.put("signature", strMessage);
							String strUserUrl = "http://voiceboard.example/cn/adduser.php";
							try {
								// GlobalConfig is changed only when the post returns without
								// throwing; the reply text itself is not checked.
								HttpUtil.postRequest(strUserUrl, map);
								
								// 全局信息
								GlobalConfig.MAPP_NAME = strName; // 用户名
								GlobalConfig.MAPP_SIGNATURE = strMessage; // 签名
								GlobalConfig.MAPP_IMG = strSAEPath; // 图片地址
								runOnUiThread(() -> Toast.makeText(ProfileActivity.this,
										getString(R.string.userok), Toast.LENGTH_LONG)
										.show());
							} catch (Exception e) {
								runOnUiThread(() -> Toast.makeText(ProfileActivity.this, getString(R.string.neterror),
										Toast.LENGTH_LONG).show());
								e.printStackTrace();
							}
						}
					}.start();
				}
			}
		});
		
		tvRecord.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// read the record
				Intent intent = new Intent(ProfileActivity.this, MyRecordActivity.class);
				// The one-letter flag tells MyRecordActivity which list to open; the tvListen
				// handler opens the same screen with "L", and the comment and fan labels use "M"
				// and "Y".
				intent.putExtra("flag", "M");
				startActivity(intent);
			}
		});
		
		tvListen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// read the listened records
				Intent intent = new Intent(ProfileActivity.this, MyRecordActivity.class);
				intent.putExtra("flag", "L");
				startActivity(intent);
			}
		});
		
		tvMyComment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// my comments
				Intent intent = new Intent(ProfileActivity.this, CommentActivity.class);
				intent.putExtra("flag", "M");
				startActivity(intent);
			}
		});
		tvYourComment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// your comments
				Intent intent = new Intent(ProfileActivity.this, CommentActivity.class);
				intent.putExtra("flag", "Y");
				startActivity(intent);
			}
		});
		tvMyFan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// my fans
				Intent intent = new Intent(ProfileActivity.this, UserRankActivity.class);
				intent.putExtra("flag", "M");
				startActivity(intent);
			}
		});
		tvYourFan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// your fans
				Intent intent = new Intent(ProfileActivity.this, UserRankActivity.class);
				intent.putExtra("flag", "Y");
				startActivity(intent);
			}
		});

		// 图片选择按钮
		Button btnProfile = (Button) findViewById(R.id.btnProfile);
		btnProfile.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_bg));
		btnProfile.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// Asks any app handling ACTION_GET_CONTENT for an image; onActivityResult does not
				// check request code 1 and handles any RESULT_OK reply.
				startActivityForResult(intent, 1);
			}
		});
		
		// get ranking
		String strClass = ReadViewActivity.getClassByScore(getBaseContext(), GlobalConfig.MAPP_SCORE);
		
		TextView tvClass = (TextView) findViewById(R.id.tvClass);
		String strCnt = "";
		// Counts up to 50 are shown as they are; larger ones are multiplied by 9, so 50 shows 50
		// but 60 shows 540.
		if(GlobalConfig.MAPP_BETTER_CNT <= 50){
			strCnt = String.valueOf(GlobalConfig.MAPP_BETTER_CNT);
		}else{
			strCnt = String.valueOf(GlobalConfig.MAPP_BETTER_CNT * 9);
		}
		tvClass.setText(getString(R.string.userclass) + ": " + strClass  
				 + "、" + getString(R.string.totalscore) + ": " + String.valueOf(GlobalConfig.MAPP_SCORE)
				 + "、" + getString(R.string.currentrank) + ": " + strCnt);

		TextView tvClass1 = (TextView) findViewById(R.id.tvClass1);
		String strPercentage = "";
		// Guards the division: with no listens the ratio is 0. Otherwise the percentage is rounded
		// up, so 2 right out of 3 listened gives 66.67 and shows 67.
		if(GlobalConfig.MAPP_LISTEN_CNT <= 0){
			strPercentage = "0";
		}else{
			strPercentage = String.valueOf((int)Math.ceil((GlobalConfig.MAPP_RIGHT_CNT * 100.0) / GlobalConfig.MAPP_LISTEN_CNT));
		}
		tvClass1.setText(
				getString(R.string.listened) + ": " + String.valueOf(GlobalConfig.MAPP_LISTEN_CNT)  
				 + "、" + getString(R.string.listenedright) + ": " + String.valueOf(GlobalConfig.MAPP_RIGHT_CNT)
				 + "、" + getString(R.string.rightratio) + ": " + strPercentage + "%" );
	}
	
	/**
	 * Rebuilds the same ranking text as onCreate so values changed in GlobalConfig while another
	 * screen was open appear on return; it also runs right after onCreate on first start.
	 */
	@Override
	public void onResume(){
		// 重新获取排名
		String strClass = ReadViewActivity.getClassByScore(getBaseContext(), GlobalConfig.MAPP_SCORE);
		
		TextView tvClass = (TextView) findViewById(R.id.tvClass);
		String strCnt = "";
		if(GlobalConfig.MAPP_BETTER_CNT <= 50){
			strCnt = String.valueOf(GlobalConfig.MAPP_BETTER_CNT);
		}else{
			strCnt = String.valueOf(GlobalConfig.MAPP_BETTER_CNT * 9);
		}
		tvClass.setText(getString(R.string.userclass) + ": " + strClass  
				 + "、" + getString(R.string.totalscore) + ": " + String.valueOf(GlobalConfig.MAPP_SCORE)
				 + "、" + getString(R.string.currentrank) + ": " + strCnt);

		TextView tvClass1 = (TextView) findViewById(R.id.tvClass1);
		String strPercentage = "";
		if(GlobalConfig.MAPP_LISTEN_CNT <= 0){
			strPercentage = "0";
		}else{
			strPercentage = String.valueOf((int)Math.ceil((GlobalConfig.MAPP_RIGHT_CNT * 100.0) / GlobalConfig.MAPP_LISTEN_CNT));
		}
		tvClass1.setText(
				getString(R.string.listened) + ": " + String.valueOf(GlobalConfig.MAPP_LISTEN_CNT)  
				 + "、" + getString(R.string.listenedright) + ": " + String.valueOf(GlobalConfig.MAPP_RIGHT_CNT)
				 + "、" + getString(R.string.rightratio) + ": " + strPercentage + "%" );
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful pick is handled; a cancelled chooser leaves the current picture and
		// strPicPath unchanged.
		if (resultCode == RESULT_OK) {
			Uri uri = data.getData();
			ContentResolver cr = this.getContentResolver();
			try {
				InputStream isPicked = cr.openInputStream(uri);
				Bitmap bitmap = BitmapFactory.decodeStream(isPicked);
				isPicked.close();
				// extractThumbnail scales and centre-crops to exactly 120x120, so the shown and
				// saved image has that size whatever was picked.
				bitmap = ThumbnailUtils.extractThumbnail(
						bitmap,
						120,
						120);
				ivProfile.setImageBitmap(bitmap);
                try {
                	// The random part is a decimal such as 123.456 appended after the device id,
                	// giving each pick a new file name.
                	strPicName = GlobalConfig.MAPP_DEVICEID + "_profile" + String.valueOf(Math.random() * 1000);
                    // If saving throws, strPicPath keeps its previous value, so OK would upload
                    // the earlier pick, or nothing if there was none.
                    strPicPath = saveBitmap(strPicName, bitmap);                      

                } catch (IOException e) {
                    e.printStackTrace();
                }				
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Writes the bitmap as a PNG under /sdcard and returns its full path, e.g. "/sdcard/abc.png"
	 * for bitName "abc", or an empty string when the file cannot be opened, flushed or closed; an
	 * IOException from createNewFile goes to the caller instead. PNG is lossless, so the quality
	 * value 100 has no effect.
	 */
	public static String saveBitmap(String bitName, Bitmap mBitmap)
            throws IOException
    {       
        String strFileName = "/sdcard/" + bitName + ".png";
        
        File file = new File(strFileName);
        file.createNewFile();

        FileOutputStream fOut = null;
        try
        {
            fOut = new FileOutputStream(file);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return "";
        }
        //注意这里，这个方法可以把位图直接转换成 PNG、JPEG 等格式的文件。
        mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        try
        {
            fOut.flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // The stream is closed before returning after a failed flush; if this close also
            // throws, the IOException reaches the caller.
            fOut.close();
            return "";
        }
        try
        {
            fOut.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // A failed close is reported as an empty path, just like the other failures.
            strFileName = "";
        }
        
        return strFileName;
    }
	
}
