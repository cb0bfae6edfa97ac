/*
 * Shows one subject's detail text, fetched by id from a server, with a read-aloud button and
 * buttons to enlarge or shrink the text. onCreate reads the id and title extras, shows a progress
 * dialog and, 500 ms later, starts a worker thread for getData while it creates the TextToSpeech
 * engine on the main thread. getData posts the text into tvDetail through runOnUiThread, and the
 * speech button reads back whatever tvDetail currently holds. onPause stops any speech and
 * onDestroy shuts the engine down.
 */
package com.lorvatia.anytalk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;

public class SubjectDetailActivity extends Activity {
	private String strTitle;
	private int iId;
	/**
	 * Text size in sp applied to tvDetail; each click moves it by 2, clamped to 12..30.
	 */
	private int iSize = 16;
	public ProgressDialog myDialog = null;
	/**
	 * Set on the worker thread by getData and read inside the lambda it posts to the UI thread.
	 */
	private String strContent = " ";
	/**
	 * Stays null until the delayed runnable creates it, so speech taps before then are ignored.
	 */
	TextToSpeech	tts;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subjectdetail);
        
        Intent intentSubject=this.getIntent();
        Bundle bund=intentSubject.getExtras();
        
		// A missing "id" extra gives 0; if the Intent has no extras at all, bund is null and this
		// line throws.
		iId=bund.getInt("id");
		strTitle=bund.getString("title");
		
		TextView tvTopTitle = (TextView) this.findViewById(R.id.tvTopTitle);
		tvTopTitle.setText(strTitle);
		
		CharSequence strDialogBody = this.getString(R.string.progress_dialog_body);
		myDialog = new ProgressDialog(this);
		myDialog.setMessage(strDialogBody); 
		myDialog.show();
		
		Handler handler = new Handler();
		// Runs on the main thread after 500 ms; only getData goes to a separate thread, while the
		// engine is created here.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				new Thread() {
					public void run() {
						getData();
						// Runs after getData returns, whether it loaded text or caught an
						// exception, so the dialog is always closed.
						runOnUiThread(() -> myDialog.dismiss());
					}
				}.start();
				// Guards against creating a second engine if this runnable ever runs again.
				if(tts==null){
					tts=new TextToSpeech(SubjectDetailActivity.this,new TextToSpeech.OnInitListener() {						
						@Override
						public void onInit(int status) {
						   if(status==TextToSpeech.SUCCESS){
						                int result=tts.setLanguage(Locale.US);
						                // When US English has neither language nor country
						                // support, the speech button is hidden, so the non-null
						                // engine cannot be used.
						                if(result!=TextToSpeech.LANG_COUNTRY_AVAILABLE&&result!=TextToSpeech.LANG_AVAILABLE){
						                    Toast.makeText(SubjectDetailActivity.this, getString(R.string.ttsnosupported), Toast.LENGTH_LONG).show();  
						                    ImageView ivSpeech = (ImageView) findViewById(R.id.ivSpeech);
						        	        ivSpeech.setVisibility(View.INVISIBLE);
						                }
						    }	
						}
					});
				}
			}
		}, 500);
		
	    ImageView ivBack = (ImageView) findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
        
        ImageView ivSpeech = (ImageView) findViewById(R.id.ivSpeech);
        ivSpeech.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (tts == null) {
					return;
				}
				String strSpeak=((TextView) findViewById(R.id.tvDetail)).getText().toString();
				//remove A: and B:
				int intPos=strSpeak.indexOf("A:", 1);
				if(intPos>=0){
					strSpeak=strSpeak.substring(intPos, strSpeak.length());
				}
				strSpeak=strSpeak.replaceAll("A:", "").replaceAll("B:", "").replaceAll("\n", "... ");				
				// QUEUE_FLUSH drops any utterance still playing before speaking the new text.
				tts.speak(strSpeak, TextToSpeech.QUEUE_FLUSH, null);	
			}
		});
        
        ImageView ivLarge = (ImageView) findViewById(R.id.ivLarge);
        ivLarge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				iSize=iSize+2;
				// From the default 16, seven clicks reach 30; later clicks stay at 30.
				if(iSize>30) iSize=30;
				TextView tvDetail = (TextView) findViewById(R.id.tvDetail);
				tvDetail.setTextSize(iSize);
			}
		});
        
        ImageView ivSmall = (ImageView) findViewById(R.id.ivSmall);
        ivSmall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				iSize=iSize-2;
				// From the default 16, two clicks reach 12, the floor.
				if(iSize<12) iSize=12;
				TextView tvDetail = (TextView) findViewById(R.id.tvDetail);
				tvDetail.setTextSize(iSize);				
			}
		});
    }
    
    /**
     * Runs on the worker thread and touches views only through runOnUiThread. A null or literal
     * "null" response, or an empty array, leaves tvDetail unchanged with no message. Only element
     * 0's "description" is used, rendered as HTML. Network or JSON failures show the neterror
     * toast.
     */
    private void getData(){
		// The subject id goes into the query string, and language is fixed at 0.
		String url = "http://app.example/cn/getsubjectdetail.php?id="+String.valueOf(iId)+"&language=0";

		try {
			String strResult = HttpUtil.getRequest(url);
			if(strResult!=null && strResult.compareTo("null")!=0){
				JSONArray jsonArray = new JSONArray(strResult);
				if(jsonArray.length()>0){
					TextView tvDetail = (TextView) this.findViewById(R.id.tvDetail);
					strContent=jsonArray.optJSONObject(0).getString("description");
					runOnUiThread(() -> tvDetail.setText(Html.fromHtml(strContent)));
				}
			}
		} catch (Exception e) {
			runOnUiThread(() -> Toast.makeText(this, this.getString(R.string.neterror), Toast.LENGTH_LONG).show());
			e.printStackTrace();
		}
    }
    
    @Override
    public void onDestroy(){
     super.onDestroy();
     if(tts!=null){
       // Releases the engine; onPause only stops the current utterance and keeps the engine.
       tts.shutdown();
     }
    }

    @Override
    protected void onPause(){
      super.onPause();
      if(tts!=null){
        tts.stop();
      }
    }
 
}
