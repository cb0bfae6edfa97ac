/*
 * Lists users either as the overall ranking or as a fan list, depending on the "flag" extra. Flags
 * M and N title the screen with the myfan string and Y and Z with the yourfan string, both hiding
 * refresh; any other flag shows the overall ranking and hides back. firstloading shows a dialog
 * and, 500 ms later, runs getData on a worker thread to rebuild liList, then on the UI thread
 * refreshView binds it and dismisses the dialog. The refresh button repeats that cycle.
 */
package com.lorvatia.anytalk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class UserRankActivity extends Activity {
	public ProgressDialog myDialog = null;
	public String strFlag;
	public String strUid;
	/**
	 * Replaced by a fresh list on each getData call; both the adapter and the item-click listener
	 * read it through this field.
	 */
	public List<UserInfo> liList;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userrank);
        
        Intent intentEvent=this.getIntent();
        Bundle bund=intentEvent.getExtras();
        
        // A missing "flag" extra leaves strFlag null, and the equals calls below then throw.
        strFlag=bund.getString("flag");
        if(strFlag.equals("M")||strFlag.equals("N")){
        	TextView tvTopTitle = (TextView) this.findViewById(R.id.tvTopTitle);
        	tvTopTitle.setText(this.getString(R.string.str_userrank_myfan));
        	ImageView ivRefresh = (ImageView) this.findViewById(R.id.ivRefresh);
            ivRefresh.setVisibility(View.INVISIBLE);
        }else if(strFlag.equals("Y")||strFlag.equals("Z")){
        	TextView tvTopTitle = (TextView) this.findViewById(R.id.tvTopTitle);
            tvTopTitle.setText(this.getString(R.string.str_userrank_yourfan));
            ImageView ivRefresh = (ImageView) this.findViewById(R.id.ivRefresh);
            ivRefresh.setVisibility(View.INVISIBLE);
        }else{
        	TextView tvTopTitle = (TextView) this.findViewById(R.id.tvTopTitle);
	        tvTopTitle.setText(this.getString(R.string.str_userrank));
	        ImageView ivBack = (ImageView) this.findViewById(R.id.ivBack);
	        ivBack.setVisibility(View.INVISIBLE);
        }
        
        // Only N and Z take a uid extra; for other flags strUid stays null and getData does not
        // use it.
        if(strFlag.equals("N")||strFlag.equals("Z")){
        	strUid=bund.getString("uid");
        }
        
        firstloading();
        
        ImageView ivBack = (ImageView) this.findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
        
        ImageView ivRefresh = (ImageView) this.findViewById(R.id.ivRefresh);
        ivRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				firstloading();
			}
		});
	}
	
	/**
	 * Each call creates a new ProgressDialog and overwrites myDialog.
	 */
	private void firstloading(){
		CharSequence strDialogBody = this.getString(R.string.progress_dialog_body);
		myDialog = new ProgressDialog(this);
		myDialog.setMessage(strDialogBody); 
		myDialog.show();
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				new Thread() {
					public void run() {
						getData();
						runOnUiThread(() -> {
							// Runs after failures too; because getData resets liList first, a
							// failed fetch shows an empty list.
							refreshView();
							myDialog.dismiss();
						});
					}
				}.start();
			}
		}, 500);
	}
	
	private void getData(){
		String url;
		// M and Y ask for the fan list of this device's id, N and Z for the uid passed in, and
		// other flags for the overall ranking.
		if(strFlag.equals("M")||strFlag.equals("Y")){
			url = "http://app.example/cn/getfans.php?flag="+strFlag+"&uid="+GlobalConfig.MAPP_DEVICEID;
		}else if(strFlag.equals("N")||strFlag.equals("Z")){
			url = "http://app.example/cn/getfans.php?flag="+strFlag+"&uid="+strUid;
		}else{
			url = "http://app.example/cn/getrankuser.php";
		}
		
		try {
			liList = new ArrayList<UserInfo>();
			String strResult = HttpUtil.getRequest(url);
			// A null or literal "null" response shows the nodata toast and leaves the list empty;
			// an empty array gives an empty list with no toast.
			if(strResult!=null && strResult.compareTo("null")!=0){
				JSONArray jsonArray = new JSONArray(strResult);
				for (int i=0; i<jsonArray.length();i++){
					UserInfo tInfo=new UserInfo();
					tInfo.setUid(jsonArray.optJSONObject(i).getString("uid"));
					tInfo.setName(jsonArray.optJSONObject(i).getString("name"));
					tInfo.setSignature(jsonArray.optJSONObject(i).getString("signature"));
					// The score arrives as a string; a non-numeric value throws, which the catch
					// reports as neterror, and the users added before it stay in the list.
					tInfo.setScore(Integer.valueOf(jsonArray.optJSONObject(i).getString("score")));
					tInfo.setImg(jsonArray.optJSONObject(i).getString("img"));
					liList.add(tInfo);
				}

			}else{
				runOnUiThread(() -> Toast.makeText(this, this.getString(R.string.nodata), Toast.LENGTH_LONG).show());
			}
		} catch (Exception e) {
			runOnUiThread(() -> Toast.makeText(this, this.getString(R.string.neterror), Toast.LENGTH_LONG).show());
			e.printStackTrace();
		}
	}

	private void refreshView(){
		ListView userList = (ListView) findViewById(R.id.userlist);		                
    	// A new adapter is built on every refresh, and the click position indexes the same liList.
    	userList.setAdapter(new UserRankAdapter(UserRankActivity.this, 0, liList));
    	userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			Intent intentProfile = new Intent(UserRankActivity.this, ProfileViewActivity.class);
    			// The profile screen receives uid under the key "UID", plus name, signature, image
    			// path and integer score.
    			intentProfile.putExtra("UID", liList.get(position).getUid());
    			intentProfile.putExtra("name", liList.get(position).getName());
    			intentProfile.putExtra("signature", liList.get(position).getSignature());
    			intentProfile.putExtra("imgpath", liList.get(position).getImg());
    			intentProfile.putExtra("score", liList.get(position).getScore());
    			startActivity(intentProfile);
    		}
    	});
	}
}
