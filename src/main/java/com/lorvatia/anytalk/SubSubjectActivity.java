/*
 * Lists the child subjects of one subject whose id and title arrive as intent extras. It shows a
 * progress dialog and, after 500 ms, fetches the list on a worker thread into the static siList.
 * It then builds the ListView adapter and dismisses the dialog on the UI thread. Tapping a row
 * opens SubjectDetailActivity with that row's id and title.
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

public class SubSubjectActivity extends Activity{

	private String strTitle;
	private int iId;
	public ProgressDialog myDialog = null;
	public static List<SubSubjectInfo> siList;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subsubject);
		
		Intent intentSubject=getIntent();
		Bundle bund=intentSubject.getExtras();
		// getInt returns 0 when the "id" extra is missing.
		iId=bund.getInt("id");
		strTitle=bund.getString("title");
		
		TextView tvTopTitle = (TextView)findViewById(R.id.tvTopTitle);
		tvTopTitle.setText(strTitle);
	
		CharSequence strDialogBody=getString(R.string.progress_dialog_body);			
		myDialog = new ProgressDialog(SubSubjectActivity.this);
		myDialog.setMessage(strDialogBody);
		myDialog.show();
	    
	    final Handler handler = new Handler();
		Runnable mPendingLauncherRunnable = new Runnable() {
		    public void run() {
		    	new Thread() {
		    		public void run() {
		    			getData();
		    			runOnUiThread(() -> {
		    				refreshView();
		    				myDialog.dismiss();
		    			});
		    		}
		    	}.start();
		    }
		};
		// The delay runs on the main thread; only the network call is moved off it.
		handler.postDelayed(mPendingLauncherRunnable, 500);
	
		ImageView ivBack = (ImageView)findViewById(R.id.ivBack);
		ivBack.setOnClickListener(new View.OnClickListener() {
			   public void onClick(View v) {
				   finish();
			   }
		 });
	}

	private void getData(){
		// For example, iId 12 gives "...getsubject.php?class=1&parent=12&language=0".
		String url="http://app-backend.example/cn/getsubject.php?class="+"1&parent="+String.valueOf(iId)+"&language="+"0";
		
		try {
			// Replaced before the request, so a null reply or an error leaves an empty list and
			// refreshView shows no rows.
			siList=new ArrayList<SubSubjectInfo>();
			String strResult = HttpUtil.getRequest(url);
			
			if ((strResult==null)||(strResult.compareTo("null")==0)){
				return;
			}
			else {
				JSONArray jsonArray = new JSONArray(strResult);
				for (int i=0;i<jsonArray.length();i++){					
					SubSubjectInfo tInfo = new SubSubjectInfo();
					// Ids come as strings and are parsed; a bad value throws into the catch, and
					// rows added before it stay in the list.
					tInfo.setId(Integer.valueOf(jsonArray.optJSONObject(i).getString("id")));
					tInfo.setTitle(jsonArray.optJSONObject(i).getString("title"));					
					siList.add(tInfo);
				}
			}
		} catch(Exception e) {
			// getData runs on a worker thread, so the toast is posted to the UI thread.
			runOnUiThread(() -> Toast.makeText(SubSubjectActivity.this, getString(R.string.neterror), Toast.LENGTH_LONG)
		    .show());
			
			e.printStackTrace();
		}
	}
	
	private void refreshView(){
		  ListView subjectList = (ListView)findViewById(R.id.subsubjectlist);
		  SubSubjectAdapter sAdapter = new SubSubjectAdapter(this,0,siList);
	      subjectList.setAdapter(sAdapter);
	      
	      subjectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	   @Override
	    	   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    	        // Rows are read from the same static list the adapter shows, so the position
	    	        // maps straight to an entry.
	    	        int iId = siList.get(position).getId();  
	    	        
	    	        Intent intentSubjectDetail = new Intent(SubSubjectActivity.this,SubjectDetailActivity.class);
	    	        intentSubjectDetail.putExtra("id", iId);
	    	        intentSubjectDetail.putExtra("title", siList.get(position).getTitle());
	    			startActivityForResult(intentSubjectDetail,0);
	    	   }	    	
	       });
	}
}
