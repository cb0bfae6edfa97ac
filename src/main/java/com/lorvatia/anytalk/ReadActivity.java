/*
 * Shows a paged list of reads fetched from a server as JSON, ten rows per request and at most 100
 * in total. onCreate wires the list, a footer "more" button, a refresh icon and the sort controls.
 * firstloading and loading show a progress dialog and run getData on a worker thread, then rebuild
 * the adapter through refreshView on the UI thread. The fields lastItem (server offset), boolEnd
 * (no more pages) and strSQLFlag (which feed to query) are shared by all paths, and each reset
 * clears the first two and replaces liList before calling loading. After each fetch, and in
 * onScroll, the footer is added or removed to match boolEnd.
 */
package com.lorvatia.anytalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ReadActivity extends Activity implements
		AbsListView.OnScrollListener {
	ListView readList;

	public ProgressDialog myDialog = null;

	/**
	 * Static, so one list is shared by every instance of this activity; getData appends to it on a
	 * worker thread and the adapter reads it on the UI thread.
	 */
	public static List<ReadInfo> liList;
	private ReadAdapter readAdapter;
	/**
	 * Cap on total rows: getData sets boolEnd once liList reaches it, the footer button fetches
	 * only while the adapter holds no more than this, and onScroll drops the footer at this count.
	 */
	private int intTotalCnt = 100;
	
	/**
	 * Offset sent with the next request; advanced by each page's length, reset to 0 on refresh or
	 * filter change, and set to liList.size() after a failed fetch.
	 */
	private int lastItem = 0;
	/**
	 * Rows requested per page; a shorter page marks the end.
	 */
	private int pagecnt = 10;
	/**
	 * Last state from onScrollStateChanged; the footer button loads more only when it is
	 * SCROLL_STATE_IDLE.
	 */
	private int scrollState;
	/**
	 * Set when the server returns nothing, a page comes back short, or the cap is reached; it
	 * decides whether the footer stays.
	 */
	private boolean boolEnd = false;
	private Button footerButton;
	private LinearLayout footerProgressBarLayout;
	private View viewFooter;
	public String strSQLFlag = "M"; //M:More Read  F:Fan Read  N:No Read
	private TextView tvSort;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.read);
		readList = (ListView) findViewById(R.id.filmslist);
		
		tvSort = (TextView) findViewById(R.id.tvSort);

		tvSort.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.textview_bg_menu));

		ImageView ivRefresh = (ImageView) findViewById(R.id.ivRefresh);
		ivRefresh.setOnClickListener(new ImageView.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Full reset before reloading: empty list, offset 0 and end flag cleared. The
				// footer is re-added, before the adapter is set, because reaching the end may have
				// removed it.
				if (readList.getFooterViewsCount() <= 0) {
					readList.addFooterView(viewFooter);
				}
				liList = new ArrayList<ReadInfo>();
				readAdapter = new ReadAdapter(ReadActivity.this, 0, liList);
				readList.setAdapter(readAdapter);
				lastItem = 0;
				boolEnd = false;
				loading();
			}
		});

		// viewFooter is assigned after the refresh listener above is registered, which is fine
		// because that listener reads it only when clicked.
		viewFooter = LayoutInflater.from(this).inflate(R.layout.main_more, null);
		footerButton=(Button)viewFooter.findViewById(R.id.button);
		
		footerButton.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.textview_bg));
		footerProgressBarLayout=(LinearLayout)viewFooter.findViewById(R.id.linearlayout);
		footerProgressBarLayout.setVisibility(View.GONE);
		
		footerButton.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Loads more only when the adapter holds every fetched row and the list is still.
				// Example: after two full pages lastItem is 20 and getCount() is 20, so the click
				// proceeds.
				if (lastItem == readAdapter.getCount()
						&& scrollState == SCROLL_STATE_IDLE){
					// The button is swapped for the progress bar during the fetch and swapped back
					// on the UI thread afterwards.
					footerButton.setVisibility(View.GONE);
					footerProgressBarLayout.setVisibility(View.VISIBLE);
					
					if (readAdapter.getCount() <= intTotalCnt) {
						// Waits two seconds on the UI thread, then fetches the next page on a
						// worker thread.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								new Thread() {
									public void run() {
										// The offset is captured before getData advances it, so
										// the selection lands on the last row shown before.
										// Example: lastItem 10 selects position 9, with the new
										// rows below it.
										int prelastItem = lastItem;
										getData(1);
										runOnUiThread(() -> {
											// The adapter wraps liList, so notifying it is enough
											// and the list keeps its scroll position, unlike
											// refreshView, which sets a new adapter.
											readAdapter.notifyDataSetChanged();
											footerButton.setVisibility(View.VISIBLE);
											footerProgressBarLayout.setVisibility(View.GONE);
											// The footer stays while more pages exist and is
											// removed at the end, so the button can no longer ask
											// for rows.
											if (!boolEnd) {
												if (readList.getFooterViewsCount() <= 0) {
													readList.addFooterView(viewFooter);
												}
											} else {
												if (readList.getFooterViewsCount() > 0) {
													readList.removeFooterView(viewFooter);
												}
											}
											readList.setSelection(prelastItem - 1);
										});
									}
								}.start();
							}
						}, 2000);
					}
				}
			}
		});
		
		tvSort.setOnClickListener(new TextView.OnClickListener(){
			@Override
			public void onClick(View v) {
				FilterMenu();          
			}
		});
		
		ImageView ivSort = (ImageView) findViewById(R.id.ivSort);
		ivSort.setOnClickListener(new ImageView.OnClickListener(){
			@Override
			public void onClick(View v) {
				FilterMenu();          
			}
		});

		// The footer is added before firstloading sets an adapter, because older platform versions
		// accept footers only before setAdapter.
		readList.addFooterView(viewFooter);
		firstloading();
		// The listener is registered last; onScroll checks readAdapter for null because the first
		// adapter arrives only after the delayed load.
		readList.setOnScrollListener(this);
		
	}
	
	
    /**
     * Same as loading, but it also creates liList. It is used only at start-up, because the
     * refresh and filter paths create the list and adapter themselves before calling loading.
     */
    private void firstloading() {
		liList = new ArrayList<ReadInfo>();

		CharSequence strDialogBody = getString(R.string.progress_dialog_body);
		myDialog = new ProgressDialog(this);
		myDialog.setMessage(strDialogBody);
		myDialog.show();
		// After 500 ms getData loads on a worker thread; the list and the dialog are updated on the
		// UI thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				new Thread() {
					public void run() {
						getData(0);
						runOnUiThread(() -> {
							refreshView();
							if (!boolEnd) {
								if (readList.getFooterViewsCount() <= 0) {
									readList.addFooterView(viewFooter);
								}
							} else {
								if (readList.getFooterViewsCount() > 0) {
									readList.removeFooterView(viewFooter);
								}
							}
							myDialog.dismiss();
						});
					}
				}.start();
			}
		}, 500);

	}
	
	
	/**
	 * The caller must already have replaced liList and reset lastItem and boolEnd; this fetches
	 * from offset 0 and rebuilds the adapter through refreshView.
	 */
	private void loading() {

		CharSequence strDialogBody = getString(R.string.progress_dialog_body);
		myDialog = new ProgressDialog(this);
		myDialog.setMessage(strDialogBody);
		myDialog.show();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				new Thread() {
					public void run() {
						getData(0);
						runOnUiThread(() -> {
							refreshView();
							if (!boolEnd) {
								if (readList.getFooterViewsCount() <= 0) {
									readList.addFooterView(viewFooter);
								}
							} else {
								if (readList.getFooterViewsCount() > 0) {
									readList.removeFooterView(viewFooter);
								}
							}
							myDialog.dismiss();
						});
					}
				}.start();
			}
		}, 500);

	}
	
	/**
	 * Runs on a worker thread. It builds the request from strSQLFlag, the device id, the offset
	 * lastItem and pagecnt, then appends the parsed rows to liList.
	 */
	private void getData(int flag) {
		
		String url="";
		// F and N pick their own feeds; any other flag, M included, uses the default feed.
		if(strSQLFlag.equals("F")){ //Fan Read
			url = "http://reads.example/cn/getfanreads.php?uid=" + GlobalConfig.MAPP_DEVICEID
				  + "&start=" + String.valueOf(lastItem) + "&cnt=" + String.valueOf(pagecnt);
		}else if(strSQLFlag.equals("N")){ //No Read
			url = "http://reads.example/cn/getnoreads.php?uid=" + GlobalConfig.MAPP_DEVICEID
					  + "&start=" + String.valueOf(lastItem) + "&cnt=" + String.valueOf(pagecnt);		
		}else{ //More Read
			url = "http://reads.example/cn/getreads.php?uid=" + GlobalConfig.MAPP_DEVICEID
		  			  + "&start=" + String.valueOf(lastItem) + "&cnt=" + String.valueOf(pagecnt);			
		}
		
    	try {
    		    String strResult = HttpUtil.getRequest(url);
                
         		// A null response or the literal text null means no rows: boolEnd is set, and the
         		// list and offset are left as they were.
         		if(strResult==null || strResult.compareTo("null")==0){
         			boolEnd=true;
         			return;
         		}
         		
        		// Malformed text throws here and is handled by the catch below.
        		JSONArray jsonArray = new JSONArray(strResult);
        		
				// If an element is not an object, optJSONObject returns null and the getString
				// call that follows throws; a missing key also throws, so each field must be
				// present.
				for (int i = 0; i < jsonArray.length(); i++) {
					ReadInfo tInfo = new ReadInfo();
					// Numeric fields arrive as strings. A non-numeric value throws; rows added
					// earlier in this pass stay in liList and lastItem is advanced past them.
					tInfo.setRid(Integer.valueOf(jsonArray.optJSONObject(i).getString("rid")));
					tInfo.setDid(Integer.valueOf(jsonArray.optJSONObject(i).getString("did")));
					tInfo.setContentCN(jsonArray.optJSONObject(i).getString("contentcn"));
					tInfo.setContent(jsonArray.optJSONObject(i).getString("content"));
					tInfo.setFid(Integer.valueOf(jsonArray.optJSONObject(i).getString("fid")));
					tInfo.setLanguage(Integer.valueOf(jsonArray.optJSONObject(i).getString("language")));

					tInfo.setUid(jsonArray.optJSONObject(i).getString("uid"));
					tInfo.setUname(jsonArray.optJSONObject(i).getString("uname"));
					tInfo.setFname(jsonArray.optJSONObject(i).getString("fname"));
					tInfo.setFnameCN(jsonArray.optJSONObject(i).getString("fnamecn"));
					tInfo.setUimg(jsonArray.optJSONObject(i).getString("uimg"));
					tInfo.setAudioPath(jsonArray.optJSONObject(i).getString("audiopath"));
					tInfo.setListen(Integer.valueOf(jsonArray.optJSONObject(i).getString("listen")));

					tInfo.setUp(Integer.valueOf(jsonArray.optJSONObject(i).getString("up")));
					tInfo.setDown(Integer.valueOf(jsonArray.optJSONObject(i).getString("down")));
					tInfo.setScore(Integer.valueOf(jsonArray.optJSONObject(i).getString("score")));
					tInfo.setDifficult(Integer.valueOf(jsonArray.optJSONObject(i).getString("difficult")));
					tInfo.setMsg(jsonArray.optJSONObject(i).getString("msg"));
					
					liList.add(tInfo);
				}
				// The offset advances by the page length. Example: offset 10 plus a full page of
				// 10 gives 20 for the next request.
				lastItem = lastItem + jsonArray.length();
				// More pages remain only if this page was full and the list is still under the
				// cap. Example: 10 rows with 40 in the list keeps going; 7 rows, or a list of 100,
				// ends.
				if ((jsonArray.length() >= pagecnt) && (liList.size() < intTotalCnt)) {
					// do nothing
				} else {
					boolEnd = true;
				}
    	} catch (Exception e) {
    		// The offset is set to the number of rows actually kept, so the next request continues
    		// right after them; boolEnd is left unchanged.
    		lastItem = liList.size();
    		// The toast is posted to the UI thread because getData runs on a worker thread.
    		runOnUiThread(() -> Toast.makeText(ReadActivity.this, getString(R.string.neterror), Toast.LENGTH_LONG).show());
    		
			e.printStackTrace();
		}
    	
	}


	/**
	 * Sets a fresh adapter over the current liList, which returns the list to its top; the item
	 * listener is registered again on each call.
	 */
	private void refreshView() {
		readAdapter = new ReadAdapter(this, 0, liList);

		readList.setAdapter(readAdapter);

		readList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intentReadDetail = new Intent(ReadActivity.this,
						ReadViewActivity.class);
				ReadInfo readInfo = liList.get(position);
				// The tapped row's rid is passed to the detail screen together with my set to 0.
				intentReadDetail.putExtra("rid", readInfo.getRid());
				intentReadDetail.putExtra("my", 0);
				startActivity(intentReadDetail);
			}
		});

	}
	
    /**
     * Index 0 of items_mode2 selects M, 1 selects F and any other index selects N. The label shows
     * the chosen text, then the same reset as the refresh icon restarts the feed from offset 0.
     */
    private void FilterMenu(){
    	new AlertDialog.Builder(ReadActivity.this)
		.setTitle(R.string.mode_alert_title2)
		.setItems(R.array.items_mode2,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						tvSort.setText(getResources()
								.getStringArray(
										R.array.items_mode2)[which]);
						if (which == 0){
							strSQLFlag = "M";
						}else if (which == 1){
							strSQLFlag = "F";
						}else {
							strSQLFlag = "N";
						}
						
						if (readList.getFooterViewsCount() <= 0) {
							readList.addFooterView(viewFooter);
						}
						liList = new ArrayList<ReadInfo>();
						readAdapter = new ReadAdapter(ReadActivity.this, 0, liList);
						readList.setAdapter(readAdapter);
						lastItem = 0;
						boolEnd = false;
						loading();
					}
				})
		.setNeutralButton(getString(R.string.str_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				}).show();     	
    }

	/**
	 * Removes the footer once the adapter holds intTotalCnt rows or boolEnd is set. It never adds
	 * the footer back; that happens only in the load callbacks and the resets.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (((readAdapter != null) && (readAdapter.getCount() >= intTotalCnt))
				|| boolEnd) {
			if (readList.getFooterViewsCount() > 0) {
				readList.removeFooterView(viewFooter);
			}
		}
	}


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Kept for the footer button's idle check.
		this.scrollState = scrollState;
	}

}
