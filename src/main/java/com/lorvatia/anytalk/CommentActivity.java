/*
 * Lists comments fetched from the server for this device, with the title chosen by the 'flag'
 * extra M or Y. On create a progress dialog appears, and 500 ms later a worker thread fills the
 * static liList from the server's JSON reply. Back on the UI thread, the list gets a new
 * CommentAdapter and the dialog is dismissed. Tapping a row opens ReadViewActivity for that
 * comment's rid.
 */
package com.lorvatia.anytalk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public class CommentActivity extends Activity {
	/**
	 * Static, so it is shared by every instance; getData replaces it, and the adapter and the
	 * click handler read it.
	 */
	public static List<CommentInfo> liList;
	/**
	 * The 'flag' extra, used for the title and sent as the flag query parameter.
	 */
	public String strFlag;
	
	public ProgressDialog myDialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comments);
		
		Intent intentEvent = getIntent();
		strFlag = intentEvent.getExtras().getString("flag");
		
		// Any other flag value keeps the layout's default title.
		if (strFlag.equals("M")) {
			((TextView) findViewById(R.id.tvTopTitle)).setText(getString(R.string.str_mycomment));
		} else if (strFlag.equals("Y")) {
			((TextView) findViewById(R.id.tvTopTitle)).setText(getString(R.string.str_yourcomment));
		}

		firstloading();
		
		ImageView ivBack = (ImageView) findViewById(R.id.ivBack);
		ivBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CommentActivity.this.finish();
			}
		});
	}
	
	private void firstloading() {
		CharSequence strDialogBody = getString(R.string.progress_dialog_body);
		myDialog = new ProgressDialog(this);
		myDialog.setMessage(strDialogBody);
		myDialog.show();
		
		// The Handler runs the delay on the UI thread, and the fetch runs on a new thread so the
		// network call does not block it.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				new Thread() {
					public void run() {
						getData();
						// refreshView runs even after a failure or an empty reply, showing
						// whatever liList holds at that moment.
						runOnUiThread(() -> {
							refreshView();
							myDialog.dismiss();
						});
					}
				}.start();
			}
		}, 500);
	}
	
	private void getData () {
		String url = "http://app-server.example/cn/getcomments.php?flag="+strFlag+"&uid=" + GlobalConfig.MAPP_DEVICEID;
		try {
			// The list is replaced before the request, so an empty or failed fetch leaves it
			// empty, and a parse error partway through leaves the rows read so far.
			liList = new ArrayList<CommentInfo>();
			String strResult = HttpUtil.getRequest(url);
			
			// A null reply or the literal text null means there are no comments: a toast is shown
			// and the list stays empty.
			if (strResult == null || strResult.compareTo("null")==0) {
				runOnUiThread(() -> Toast.makeText(CommentActivity.this, getString(R.string.nodata), Toast.LENGTH_LONG).show());
				return;
			}
			
			JSONArray jsonArray = new JSONArray(strResult);
			for (int i = 0; i < jsonArray.length(); i++) {
				CommentInfo cInfo = new CommentInfo();
				// Numeric fields arrive as strings and are parsed here; a value that is not a
				// number throws and ends the loop in the catch.
				cInfo.setCid(Integer.valueOf(jsonArray.optJSONObject(i).getString("cid")));
				cInfo.setRid(Integer.valueOf(jsonArray.optJSONObject(i).getString("rid")));
				cInfo.setUid(jsonArray.optJSONObject(i).getString("uid"));
				cInfo.setName(jsonArray.optJSONObject(i).getString("name"));
				cInfo.setSignature(jsonArray.optJSONObject(i).getString("signature"));
				cInfo.setComment(jsonArray.optJSONObject(i).getString("comment"));
				cInfo.setScore(Integer.valueOf(jsonArray.optJSONObject(i).getString("score")));
				cInfo.setImg(jsonArray.optJSONObject(i).getString("img"));

				// updatetime is parsed as yyyy-MM-dd HH:mm:ss and shown as MM-dd HH:mm, which
				// drops the year and the seconds.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				SimpleDateFormat dfTo = new SimpleDateFormat("MM-dd HH:mm");
				Date dt = df.parse(jsonArray.optJSONObject(i).getString("updatetime"));
				String strUpdatetime = dfTo.format(dt);
				cInfo.setDate(strUpdatetime);
				
				liList.add(cInfo);
			}
		} catch (Exception e) {
			runOnUiThread(() -> Toast.makeText(CommentActivity.this, getString(R.string.neterror), Toast.LENGTH_LONG).show());
			e.printStackTrace();
		}
	}
	
	private void refreshView() {
		ListView commentList = (ListView) findViewById(R.id.listComment);
		CommentAdapter commentAdapter = new CommentAdapter(this, 0, liList);
		commentList.setAdapter(commentAdapter);	

		commentList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intentReadDetail = new Intent(CommentActivity.this, ReadViewActivity.class);
				// The position indexes liList directly, the same list the adapter was built on.
				intentReadDetail.putExtra("rid", liList.get(position).getRid());
				intentReadDetail.putExtra("my", 0);
				CommentActivity.this.startActivity(intentReadDetail);
			}
		});	
	}
}
