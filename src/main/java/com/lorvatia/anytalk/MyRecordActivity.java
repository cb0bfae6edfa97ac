/*
 * Lists recordings fetched from the server, with the "flag" extra choosing the layout, the title,
 * the request URL and the row adapter. onCreate sets up the screen and calls firstloading, which
 * shows a progress dialog and, after 500 ms, runs getData, refreshView and checkVersion in order
 * on a worker thread, sending each UI change back through runOnUiThread. In ranking mode ("R") the
 * sort menu changes the static sort fields and reloads. The static fields are shared by every
 * instance, so a later instance opens with the last sort chosen.
 */
package com.lorvatia.anytalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class MyRecordActivity extends Activity {

	private static final String SERVER_URL = "http://anytalk.example/cn/";

	public ListView readList;
	public List<ReadInfo> liList;
	/**
	 * "R" means ranking, while "M", "L", "H" and "S" pick other lists; getData treats any value it
	 * does not name as ranking.
	 */
	public String strFlag;
	public ProgressDialog myDialog = null;
	/**
	 * Set only for "H" (a user id) and "S" (a recording id), and used in the request URL.
	 */
	public String strId;
	public TextView tvTopTitle;
	/**
	 * Sent as the flag parameter of the ranking request; SortMenu sets it together with
	 * intSQLFlag, the index of its label in items_mode1, and the two must stay in step.
	 */
	public static String strSQLFlag = "U";
	public static int intSQLFlag = 0;
	private TextView tvSort;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intentEvent = getIntent();
		Bundle bund = intentEvent.getExtras();
		// The launching intent must carry a "flag" string, since the rest of the class branches on
		// it.
		strFlag = bund.getString("flag");

		if (strFlag.equals("R")) {
			setContentView(R.layout.myrecord);
			tvSort = (TextView) findViewById(R.id.tvSort);
			tvSort.setBackgroundDrawable(this.getResources().getDrawable(
					R.drawable.textview_bg_menu));
			// The label comes from the saved index, so after item 1 was chosen earlier a new
			// instance shows item 1's label.
			tvSort.setText(getResources().getStringArray(R.array.items_mode1)[intSQLFlag]);
		} else {
			setContentView(R.layout.otherrecord);
		}

		tvTopTitle = (TextView) findViewById(R.id.tvTopTitle);
		readList = (ListView) findViewById(R.id.filmslist);

		// Any other non-"R" flag leaves the title the layout gives it.
		if (!strFlag.equals("R")) {
			if (strFlag.equals("M"))
				tvTopTitle.setText(getString(R.string.str_record));

			else if (strFlag.equals("L"))
				tvTopTitle.setText(getString(R.string.str_listen));

			else if (strFlag.equals("H")){
				strId = bund.getString("uid");
				tvTopTitle.setText(bund.getString("name"));
			}
			else if (strFlag.equals("S")){
				strId = bund.getString("did");
				tvTopTitle.setText(getString(R.string.str_similar));
			}
			
				
		}

		firstloading();

		if (!strFlag.equals("R")) {
			ImageView ivBack = (ImageView) findViewById(R.id.ivBack);
			ivBack.setOnClickListener(new View.OnClickListener() {
				// 按下按钮
				public void onClick(View arg0) {
					finish();
				}
			});

		}
		if (strFlag.equals("R")) {

			Button btnAdd = (Button) findViewById(R.id.btnAdd);
			btnAdd.setBackgroundDrawable(this.getResources().getDrawable(
					R.drawable.button_bg));
			
			btnAdd.setOnClickListener(new View.OnClickListener() {
				// 按下按钮
				public void onClick(View arg0) {
					// A logged-in user goes to AddReadActivity with language 0; anyone else is
					// sent to AddUserActivity with flag "SET" first.
					if (GlobalConfig.boolLogin) {
						Intent intentR = new Intent(MyRecordActivity.this,
								AddReadActivity.class);
						intentR.putExtra("language", 0);
						startActivity(intentR);
					} else {
						Intent intentR = new Intent(MyRecordActivity.this,
								AddUserActivity.class);
						intentR.putExtra("flag", "SET");
						startActivity(intentR);
					}
				}
			});

			tvSort.setOnClickListener(new View.OnClickListener() {
				// 按下按钮
				public void onClick(View arg0) {
					SortMenu();
				}
			});
			
			ImageView ivSort = (ImageView) findViewById(R.id.ivSort);
			ivSort.setOnClickListener(new View.OnClickListener() {
				// 按下按钮
				public void onClick(View arg0) {
					SortMenu();
				}
			});

		}

	}

	/**
	 * Each call makes a new progress dialog and replaces myDialog. The worker thread keeps the
	 * order of steps: getData must fill liList before refreshView reads it, and the dialog is
	 * dismissed only after the version check's request has also returned.
	 */
	private void firstloading() {
		CharSequence strDialogBody = getString(R.string.progress_dialog_body);
		myDialog = new ProgressDialog(MyRecordActivity.this);
		myDialog.setMessage(strDialogBody);
		myDialog.show();

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				new Thread() {
					public void run() {
						getData();
						runOnUiThread(() -> refreshView());
						checkVersion();
						runOnUiThread(() -> myDialog.dismiss());
					}
				}.start();
			}
		}, 500);
	}

	// 下载数据
	private void getData() {
		// 发送url请求
		String url = "";
		// "M" and "L" ask for this device's own list, "H" for the list of the user passed in, "S"
		// for recordings like the one passed in, and anything else for the ranking, e.g. sort item
		// 1 gives flag=L.
		if (strFlag.equals("M"))
			url = SERVER_URL + "getmyread.php?uid="
					+ GlobalConfig.MAPP_DEVICEID;
		else if (strFlag.equals("L"))
			url = SERVER_URL + "getmylisten.php?uid="
					+ GlobalConfig.MAPP_DEVICEID;
		else if (strFlag.equals("H"))
			url = SERVER_URL + "getmyread.php?uid=" + strId;
		else if (strFlag.equals("S"))
			url = SERVER_URL + "getsimilarread.php?did=" + strId;
		else
			url = SERVER_URL + "getrankread.php?flag=" + strSQLFlag;
			
		try {
			// A fresh list is made before the request, so a failed or empty load gives the adapter
			// an empty list, not the previous results.
			liList = new ArrayList<ReadInfo>();
			String resultString = HttpUtil.getRequest(url);

			// Both a null response and the literal text "null" count as no data.
			if (resultString == null || resultString.compareTo("null") == 0) {
				runOnUiThread(() -> Toast.makeText(MyRecordActivity.this,
						getString(R.string.nodata), Toast.LENGTH_LONG).show());
			} else {

				JSONArray jsonArray = new JSONArray(resultString);
				ReadInfo tInfo;
				for (int i = 0; i < jsonArray.length(); i++) {
					tInfo = new ReadInfo();
					// Numeric fields arrive as strings and go through Integer.valueOf; a missing
					// key or non-numeric text throws, ending the loop with the rows already added
					// kept in liList.
					tInfo.setRid(Integer.valueOf(jsonArray.optJSONObject(i)
							.getString("rid")));
					tInfo.setDid(Integer.valueOf(jsonArray.optJSONObject(i)
							.getString("did")));
					tInfo.setContentCN(jsonArray.optJSONObject(i).getString(
							"contentcn"));
					tInfo.setContent(jsonArray.optJSONObject(i).getString(
							"content"));
					tInfo.setFid(Integer.valueOf(jsonArray.optJSONObject(i)
							.getString("fid")));
					tInfo.setLanguage(Integer.valueOf(jsonArray.optJSONObject(i)
							.getString("language")));
					tInfo.setUid(jsonArray.optJSONObject(i).getString("uid"));
					tInfo.setUname(jsonArray.optJSONObject(i).getString("uname"));
					tInfo.setFname(jsonArray.optJSONObject(i).getString("fname"));
					tInfo.setFnameCN(jsonArray.optJSONObject(i).getString(
							"fnamecn"));
					tInfo.setUimg(jsonArray.optJSONObject(i).getString("uimg"));
					tInfo.setAudioPath(jsonArray.optJSONObject(i).getString(
							"audiopath"));
					tInfo.setListen(Integer.valueOf(jsonArray.optJSONObject(i)
							.getString("listen")));
					tInfo.setUp(Integer.valueOf(jsonArray.optJSONObject(i)
							.getString("up")));
					tInfo.setDown(Integer.valueOf(jsonArray.optJSONObject(i)
							.getString("down")));
					tInfo.setScore(Integer.valueOf(jsonArray.optJSONObject(i)
							.getString("score")));
					tInfo.setDifficult(Integer.valueOf(jsonArray
							.optJSONObject(i).getString("difficult")));
					tInfo.setFimg(jsonArray.optJSONObject(i).getString("fimg"));
					tInfo.setMsg(jsonArray.optJSONObject(i).getString("msg"));

					liList.add(tInfo);
				}

			}

		} catch (Exception e) {
			runOnUiThread(() -> Toast.makeText(MyRecordActivity.this, getString(R.string.neterror),
					Toast.LENGTH_LONG).show());
			e.printStackTrace();
		}

	}

	private void refreshView() {
		// "M" and "L" use MyReadAdapter; every other flag uses ReadAdapter.
		if (strFlag.equals("M") || strFlag.equals("L"))
			readList.setAdapter(new MyReadAdapter(this, 0, liList));
		else
			readList.setAdapter(new ReadAdapter(this, 0, liList));

		readList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intentReadDetail = new Intent(MyRecordActivity.this,
						ReadViewActivity.class);
				// The position indexes liList, which is the same list the adapter shows.
				intentReadDetail.putExtra("rid", liList.get(position).getRid());
				// Only the user's own recordings ("M") are opened with my=1.
				if (strFlag.equals("M"))
					intentReadDetail.putExtra("my", 1);
				else
					intentReadDetail.putExtra("my", 0);
				startActivity(intentReadDetail);

			}
		});
	}

	@Override
	public void onDestroy() {
		// Closes the dialog along with the activity if the worker thread has not dismissed it yet.
		if (myDialog != null) {
			myDialog.dismiss();
		}
		super.onDestroy();
	}

	private void SortMenu() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.mode_alert_title1)
				.setItems(R.array.items_mode1,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								
								tvSort.setText(MyRecordActivity.this.getResources().getStringArray(R.array.items_mode1)[which]);
								
								// Item 0 maps to "U", 1 to "L", and any other index to "C".
								if (which == 0) // 最新
									strSQLFlag = "U";
								else if (which == 1) // 最多听
									strSQLFlag = "L";
								else
									strSQLFlag = "C"; //超赞
								
								intSQLFlag = which;
								// Reloading also repeats the version check, since firstloading
								// runs it after every load.
								firstloading();
							}
						})
				.setNeutralButton(getString(R.string.str_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int whichButton) {
								/* User clicked Cancel */
								dialog.dismiss();
							}
						}).show();

	}
	
	/**
	 * Reads the first entry of the server's config and compares its version with
	 * GlobalConfig.localVersion; e.g. local 3 with server "4" builds the upgrade dialog, while
	 * server "3" does nothing. Choosing upgrade starts DownloadService with the entry's path and
	 * the app name. It runs on the worker thread, so the dialog is shown through runOnUiThread.
	 */
	public void checkVersion() {
		// 下载服务器的版本配置文件
		String url = SERVER_URL + "getconfig.php";
		
		try {
			String resultString = HttpUtil.getRequest(url);

			if (resultString != null && resultString.compareTo("null") != 0) {
				JSONArray jsonArray = new JSONArray(resultString);

				if (jsonArray.length() > 0) {
					String strVer = jsonArray.optJSONObject(0).getString(
							"version");
					final String strPath = jsonArray.optJSONObject(0).getString(
							"path");
					int iVer = Integer.valueOf(strVer);

					// 当有更新时，弹出升级提示对话框
					if (GlobalConfig.localVersion < iVer) {
						AlertDialog.Builder alert = new AlertDialog.Builder(this);
						alert.setTitle(getString(R.string.upgrade))
								.setMessage(getString(R.string.upgrademsg))
								.setPositiveButton(getString(R.string.upgradeok),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												Intent updateIntent = new Intent(MyRecordActivity.this,
														DownloadService.class);
												updateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												updateIntent.putExtra("link", strPath);
												updateIntent.putExtra("name",getString(R.string.app_name));
					                            startService(updateIntent);
											}
										})
								.setNegativeButton(getString(R.string.str_cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										});
						runOnUiThread(() -> alert.create().show());
					}
				}
			}

		} catch (Exception e) {
			// A failed request or unparsable config shows the same network error toast as getData.
			runOnUiThread(() -> Toast.makeText(this, getString(R.string.neterror),
					Toast.LENGTH_LONG).show());
			e.printStackTrace();
		}
	}
	
}
