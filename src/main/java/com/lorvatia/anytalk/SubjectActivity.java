/*
 * Shows the top-level subject list. loading() opens a progress dialog and, after 500 ms, a worker
 * thread fetches subjects with class 0 and parent 0 into the static siList. The UI thread then
 * attaches a SubjectAdapter and dismisses the dialog. Tapping a row opens SubSubjectActivity with
 * that subject's id, title, class and parent.
 */
package com.lorvatia.anytalk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SubjectActivity extends Activity {
	public ProgressDialog myDialog = null;
	public static List<SubjectInfo> siList;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subject);
	    
		loading();
	}
	
	private void loading(){
		CharSequence strDialogBody=getString(R.string.progress_dialog_body);			
		myDialog = new ProgressDialog(SubjectActivity.this);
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
		// Delay in milliseconds before the fetch starts; the request itself runs on the new
		// thread.
		handler.postDelayed(mPendingLauncherRunnable, 500);
	}
	
	private void getData(){
		try {
			// class=0 and parent=0 ask for top-level subjects in language 0.
			String url="http://app-backend.example/cn/getsubject.php?class="+"0&parent="+"0"+"&language="+"0";
			
			// Reset before the request, so on failure the list shows empty rather than old data.
			siList=new ArrayList<SubjectInfo>();
			String strResult = HttpUtil.getRequest(url);
			
			if ((strResult==null)||(strResult.compareTo("null")==0)){
				return;
			}
			else {
				JSONArray jsonArray = new JSONArray(strResult);
				for (int i=0;i<jsonArray.length();i++){					
					SubjectInfo tInfo = new SubjectInfo();
					// id, class and parent arrive as strings and are parsed to int; a bad value
					// throws into the catch, keeping the rows already added.
					tInfo.setId(Integer.valueOf(jsonArray.optJSONObject(i).getString("id")));
					tInfo.setTitle(jsonArray.optJSONObject(i).getString("title"));
					tInfo.setImgPath(jsonArray.optJSONObject(i).getString("imgpath"));
					tInfo.setSubjectClass(Integer.valueOf(jsonArray.optJSONObject(i).getString("class")));
					tInfo.setParent(Integer.valueOf(jsonArray.optJSONObject(i).getString("parent")));
					siList.add(tInfo);
				}
			}
		} catch(Exception e) {
			// Posted to the UI thread because getData runs on a worker thread.
			runOnUiThread(() -> Toast.makeText(SubjectActivity.this, getString(R.string.neterror), Toast.LENGTH_LONG)
		    .show());
			
			e.printStackTrace();
		}
	}
	
	private void refreshView(){		
		  ListView subjectList = (ListView)findViewById(R.id.subjectlist);
	      SubjectAdapter sAdapter = new SubjectAdapter(this,0,siList);
	      subjectList.setAdapter(sAdapter);	  
	      
	      subjectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	   @Override
	    	   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    		   // The position indexes the same static list that backs the adapter.
	    		   int iId = siList.get(position).getId();
	    		   
	    		   Intent intentSubSubject = new Intent(SubjectActivity.this,SubSubjectActivity.class);
	    		   intentSubSubject.putExtra("id", iId);
	    		   intentSubSubject.putExtra("title", siList.get(position).getTitle());
	    		   // Besides id and title, the class and parent extras are passed along;
	    		   // SubSubjectActivity reads only id and title.
	    		   intentSubSubject.putExtra("class", siList.get(position).getSubjectClass());
	    		   intentSubSubject.putExtra("parent", siList.get(position).getParent());
	    		   startActivityForResult(intentSubSubject,0);
	    	   }
	      });
	}	
}
