/*
 * Shows another user's profile from the UID, name, signature, image path and score passed as
 * intent extras, and lets the signed-in user follow or unfollow that user. A worker thread started
 * in onCreate fetches score and rank, then listen and right counts, and stores them in fields that
 * a runOnUiThread block reads to fill the two statistic labels. It then asks whether this device
 * is already a fan and sets iMyfan along with the favorite icon and text. updateFavorite flips
 * iMyfan and posts the new state, so it relies on that fan check having set the starting value.
 */
package com.lorvatia.anytalk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class ProfileViewActivity extends Activity {
	private AsyncImageLoader asyncImageLoader;
	private ImageView ivProfile;
	/**
	 * Starts as the score extra and is replaced by the server value when checkuser returns a row;
	 * the label block reads whichever it holds.
	 */
	private int iScore;
	/**
	 * 0 or 1 for whether this device follows the shown user; it stays 0 until the fan check
	 * returns a row, and updateFavorite toggles it.
	 */
	private int iMyfan = 0;
	/**
	 * Rank count from checkuser; it stays 0 when the lookup fails, so the label then shows rank 0.
	 */
	private int intCnt;
	private String strCnt;
	/**
	 * Listen and right counts stay 0 unless getscore returns a row, which makes the ratio 0.
	 */
	private int intListenCnt;
	private int intRightCnt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profileview);

		asyncImageLoader = new AsyncImageLoader();

		Intent intentEvent = this.getIntent();
		Bundle bund = intentEvent.getExtras();
		// The opening screen must supply these extras; score defaults to 0 when absent, as
		// Bundle.getInt does.
		final String strUID = bund.getString("UID");
		final String strName = bund.getString("name");
		String strSignature = bund.getString("signature");
		
		String strImgPath = bund.getString("imgpath");
		iScore = bund.getInt("score");
		
		ivProfile = (ImageView) findViewById(R.id.ivProfile);
		TextView tvName = (TextView) findViewById(R.id.tvName);
		tvName.setText(strName);
		TextView tvMsg = (TextView) findViewById(R.id.tvMsg);
		tvMsg.setText(strSignature);
		
		TextView tvTopTitle = (TextView) findViewById(R.id.tvTopTitle);
		tvTopTitle.setText(strName);
		
		TextView tvRecord = (TextView) findViewById(R.id.tvRecord);
		tvRecord.setBackgroundDrawable(getResources().getDrawable(R.drawable.textview_bg));
		TextView tvMyFan = (TextView) findViewById(R.id.tvMyFan);
		tvMyFan.setBackgroundDrawable(getResources().getDrawable(R.drawable.textview_bg));
		TextView tvYourFan = (TextView) findViewById(R.id.tvYourFan);
		tvYourFan.setBackgroundDrawable(getResources().getDrawable(R.drawable.textview_bg));
		
        // Same loading rule as the own profile: the placeholder shows while loadDrawable returns
        // null, and the callback sets the picture later.
        if((strImgPath != null)&&(strImgPath.trim().length() > 0)){
	        Drawable cachedImage = asyncImageLoader.loadDrawable(this,
	        		strImgPath,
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
				ProfileViewActivity.this.finish();
			}
		});
		
		tvRecord.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// read the record
				Intent intent = new Intent(ProfileViewActivity.this, MyRecordActivity.class);
				// Unlike the own-profile screen, this passes the viewed user's name and uid along
				// with flag "H".
				intent.putExtra("flag", "H");
				intent.putExtra("name", strName);
				intent.putExtra("uid", strUID);
				startActivity(intent);
			}
		});
		
		tvMyFan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// this user's fans
				Intent intent = new Intent(ProfileViewActivity.this, UserRankActivity.class);
				intent.putExtra("flag", "N");
				intent.putExtra("uid", strUID);
				startActivity(intent);
			}
		});
		tvYourFan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// users this user is a fan of
				Intent intent = new Intent(ProfileViewActivity.this, UserRankActivity.class);
				intent.putExtra("flag", "Z");
				intent.putExtra("uid", strUID);
				startActivity(intent);
			}
		});
		
		//ivBack
		ImageView ivBack = (ImageView) findViewById(R.id.ivBack);
		ivBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Back to the Parent activity
				ProfileViewActivity.this.finish();
			}
		});

		//tvFavorite
		TextView tvFavorite = (TextView) findViewById(R.id.tvFavorite);
		tvFavorite.setBackgroundDrawable(getResources().getDrawable(R.drawable.textview_bg));
		
		tvFavorite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// When not signed in, the tap opens AddUserActivity with flag "SET" instead of
				// changing the fan state.
				if(!GlobalConfig.boolLogin){
					Intent intentS = new Intent(ProfileViewActivity.this, AddUserActivity.class);
					intentS.putExtra("flag", "SET");
					startActivity(intentS);
				}else{
					// Add as fan
					updateFavorite(strUID, GlobalConfig.MAPP_DEVICEID);
				}
			}
		});

		new Thread() {
			public void run() {
				//get score & class
				String checkUserUrl = "http://voiceboard.example/cn/checkuser.php?uid=" + strUID;
				String strResult;
				try {
					strResult = HttpUtil.getRequest(checkUserUrl);
					// A null reply or the text "null" means no data, so score and rank keep their
					// current values; a non-numeric field makes Integer.valueOf throw into the
					// outer catch, which shows the network error toast.
					if ((strResult != null) && (strResult.compareTo("null") != 0)) {
						// 使用JSONArray
						JSONArray jsonArray = new JSONArray(strResult);
						if (jsonArray.length() > 0){
							iScore = Integer.valueOf(jsonArray.optJSONObject(0).getString("score"));
							intCnt = Integer.valueOf(jsonArray.optJSONObject(0).getString("better_cnt"));

							// get listen and right count
							String getScoreUrl = "http://voiceboard.example/cn/getscore.php?uid=" + strUID;
							// Listen and right counts are requested only when checkuser found a
							// row; an error here has its own toast and does not skip the label
							// update below.
							try {
								strResult = HttpUtil.getRequest(getScoreUrl);
								if ((strResult != null) && (strResult.compareTo("null") != 0)) {
									JSONArray jsonArray1 = new JSONArray(strResult);
									if (jsonArray1.length() > 0){
										intListenCnt = Integer.valueOf(jsonArray1.optJSONObject(0).getString("listen_cnt"));
										intRightCnt = Integer.valueOf(jsonArray1.optJSONObject(0).getString("right_cnt"));
									}
								}
							}catch (Exception e) {
								runOnUiThread(() -> Toast.makeText(ProfileViewActivity.this, getString(R.string.neterror),
										Toast.LENGTH_LONG).show());
								e.printStackTrace();
							}
					
						}				
					}
				} catch (Exception e) {
					runOnUiThread(() -> Toast.makeText(ProfileViewActivity.this, getString(R.string.neterror),
							Toast.LENGTH_LONG).show());
					e.printStackTrace();
				}			

				// Runs whether or not the requests succeeded, so after a failure the labels show
				// defaults, or the score from the extras.
				runOnUiThread(() -> {
					// show score
					String strClass = ReadViewActivity.getClassByScore(getBaseContext(), iScore);
		
					TextView tvClass = (TextView) findViewById(R.id.tvClass);
		
					// Same display rule as the own profile: 50 shows 50, while 51 shows 459.
					if(intCnt <= 50){
						strCnt = String.valueOf(intCnt);
					}else{
						strCnt = String.valueOf(intCnt * 9);
					}
					tvClass.setText(getString(R.string.userclass) + ": " + strClass  
							 + "、" + getString(R.string.totalscore) + ": " + String.valueOf(iScore)
							 + "、" + getString(R.string.currentrank) + ": " + strCnt);

					TextView tvClass1 = (TextView) findViewById(R.id.tvClass1);
					String strPercentage = "";
					if(intListenCnt <= 0){
						strPercentage = "0";
					}else{
						// Rounded up, so 1 right out of 3 listened gives 33.33 and shows 34.
						strPercentage = String.valueOf((int)Math.ceil((intRightCnt * 100.0) / intListenCnt));
					}
					tvClass1.setText(
							getString(R.string.listened) + ": " + String.valueOf(intListenCnt)  
							 + ", " + getString(R.string.listenedright) + ": " + String.valueOf(intRightCnt)
							 + ", " + getString(R.string.rightratio) + ": " + strPercentage + "%" );		
				});

				// check if it's my fan
				String getFanUrl = "http://voiceboard.example/cn/getfan.php?uid1=" + strUID 
						+ "&uid2=" + GlobalConfig.MAPP_DEVICEID;
				// Queries with the viewed user as uid1 and this device as uid2, the same order
				// updateFavorite posts.
				try {
					strResult = HttpUtil.getRequest(getFanUrl);
					if ((strResult != null) && (strResult.compareTo("null") != 0)) {
						// 使用JSONArray
						JSONArray jsonArray = new JSONArray(strResult);
						if (jsonArray.length() > 0){
							// Any positive fan value counts as already following; icon and text
							// change only when a row comes back, otherwise the layout defaults
							// stay.
							iMyfan = Integer.valueOf(jsonArray.optJSONObject(0).getString("fan"));
							runOnUiThread(() -> {
								if(iMyfan > 0){// already a fan
									ImageView ivFavorite = (ImageView) findViewById(R.id.ivFavorite);
									ivFavorite.setImageDrawable(getResources().getDrawable(R.drawable.favorite_y));
									tvFavorite.setText(getString(R.string.str_nofan));
								}else{// not a fan yet
									ImageView ivFavorite = (ImageView) findViewById(R.id.ivFavorite);
									ivFavorite.setImageDrawable(getResources().getDrawable(R.drawable.favorite_n));
									tvFavorite.setText(getString(R.string.str_fan));
								}
							});
						}//else no result
					}
				} catch (Exception e) {
					runOnUiThread(() -> Toast.makeText(ProfileViewActivity.this, getString(R.string.neterror),
							Toast.LENGTH_LONG).show());
					e.printStackTrace();
				}			
			}
		}.start();
		
	}

	/**
	 * Flips iMyfan before the request so the posted fan value is the new state: 0 becomes 1 and
	 * fan=1 is sent. Icon, text and toast follow that value once the post returns.
	 */
	private void updateFavorite(String yourid, String myid){
		ImageView ivFavorite = (ImageView) findViewById(R.id.ivFavorite);
		iMyfan = 1 - iMyfan;
		Map<String, String> map = new HashMap<String, String>();

		map.put("uid1", yourid);
		map.put("uid2", myid);
		map.put("fan", String.valueOf(iMyfan));
		String url = "http://voiceboard.example/cn/addfan.php";
		new Thread() {
			public void run() {
				try {
					HttpUtil.postRequest(url, map);
					// The UI updates only after postRequest returns without throwing; its reply is
					// not checked, and unfollowing shows the fanfai toast.
					runOnUiThread(() -> {
						if(iMyfan == 1){
							ivFavorite.setImageDrawable(getResources().getDrawable(R.drawable.favorite_y));
							TextView tvFavorite = (TextView) findViewById(R.id.tvFavorite);
							tvFavorite.setText(getString(R.string.str_nofan));
							Toast.makeText(ProfileViewActivity.this, getString(R.string.fansuc),
									Toast.LENGTH_LONG).show();
						}else{
							ivFavorite.setImageDrawable(getResources().getDrawable(R.drawable.favorite_n));
							TextView tvFavorite = (TextView) findViewById(R.id.tvFavorite);
							tvFavorite.setText(getString(R.string.str_fan));
							Toast.makeText(ProfileViewActivity.this, getString(R.string.fanfai),
									Toast.LENGTH_LONG).show();
						}
					});
				} catch (Exception e) {
					// Restores the previous state so the next tap sends the same toggle again.
					iMyfan = 1 - iMyfan;
					runOnUiThread(() -> Toast.makeText(ProfileViewActivity.this, getString(R.string.neterror),
							Toast.LENGTH_LONG).show());
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	
}
