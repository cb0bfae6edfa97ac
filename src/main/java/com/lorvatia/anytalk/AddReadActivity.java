/*
 * Lets the user load a text from a server, record themselves reading it through RecorderService,
 * play the recording back and upload it. Recording and playback are driven by CTL_ACTION
 * broadcasts that carry a control code and the current did. The service's progress comes back as
 * UPDATE_ACTION broadcasts, whose update code ActivityReceiver uses to re-enable buttons and start
 * the MyCount countdown. getDialog runs at start and on each Change tap, loading the first entry
 * of a JSON reply on a worker thread into the fields that the screen, the sample player and the
 * upload read. Button enabled states keep the steps in order: Post and Preview stay disabled until
 * a finished recording is reported.
 */
package com.lorvatia.anytalk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import com.lorvatia.anytalk.AsyncImageLoader.ImageCallback;

public class AddReadActivity extends Activity {
	
	/**
	 * Action of the broadcasts this screen sends; the control extra is 1 after the record delay, 2
	 * on a Stop tap or time-out, 3 to start a preview and 4 to stop it, each with the current did.
	 */
	public static final String CTL_ACTION = "com.lorvatia.anytalk.action.CTL_ACTION";
	/**
	 * Status broadcasts must carry exactly this action string to reach ActivityReceiver.
	 */
	public static final String UPDATE_ACTION = "ocom.kapp.anytalk.action.UPDATE_ACTION";
	
	private MyCount mc;
	/**
	 * Recording limit in seconds; MyCount runs for MAXTIME * 1000 ms, so 300 gives a five-minute
	 * cap and the timer shows at most 05:00.
	 */
	private int MAXTIME = 300;
	ActivityReceiver activityReceiver;
	private boolean sdCardExist;
    MediaPlayer mpAudio;
    /**
     * Last update code taken from an UPDATE_ACTION broadcast (17, 19, 21 or 22), starting at 17.
     */
    int status = 17;
    
	/**
	 * Shared by getDialog and the record handler, so it holds whichever dialog was shown last;
	 * ActivityReceiver dismisses it on status 17.
	 */
	public ProgressDialog myDialog = null;
	/**
	 * True while tvIntroduce shows the shortened introduction, false while it shows the full text.
	 */
	private boolean boolShort = true;
	/**
	 * False only while a recording runs; the record button, MyCount and ActivityReceiver all read
	 * or flip it.
	 */
	private boolean isStopRecord = true;
	private int iDid = 0;
	private int iFid = 0;
	private int iDifficult = 1;
	private int iReadCnt = 0;
	/**
	 * Reply body of the addread post, later parsed as the int id passed to ReadViewActivity.
	 */
	private String strRid = "0";
	private String strNameCN;
	private String strName;
	private String strYear;
	private String strActor;
	private String strIntroduce;
	/**
	 * Holds at most the first 40 characters of strIntroduce, cut in getDialog.
	 */
	private String strIntroduceS;
	private String strContent;
	/**
	 * Set by status 19 and null before that; Post and Preview read it, and both stay disabled
	 * until that status arrives.
	 */
	private String strRecPath;
	private String strRecName;
	private String strImgPath;
	private String strAudioPath;
	private String strSampleAudioPath;
	private String strWordExp;
	
	private AsyncImageLoader asyncImageLoader;
	private Intent intent;
	private Button btnChange;
	private Button btnPreview;
	private Button btnRecord;
	private Button btnPost;
	private TextView tvTime;
	private ImageView ivProfile;
    
	@Override  
    public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.addread);
		
		// Loads the first text right away; the same call runs again on each Change tap.
		getDialog();
		asyncImageLoader = new AsyncImageLoader();
		// Checked once here and read only when a recording is started.
		sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		
		activityReceiver = new ActivityReceiver();
	    IntentFilter filter = new IntentFilter();
	    filter.addAction(UPDATE_ACTION);  //只有持有相同的action的接受者才能接收此广播  
	    // On Android 13 and later the NOT_EXPORTED flag keeps broadcasts from other apps out of
	    // this receiver.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
	    	this.registerReceiver(activityReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
	    } else {
	    	this.registerReceiver(activityReceiver, filter);
	    }
    
	    // Kept in a field so onDestroy can stop the same service.
	    intent = new Intent(this, RecorderService.class);  
	    startService(intent); 
		
		tvTime = (TextView)findViewById(R.id.tvTime);	
        
		// The condition reduces to boolWIFI || boolWIFIMSG, so the toast shows only when both are
		// false; setting boolWIFIMSG then stops it from showing again while the flag stays set.
		if (
        		( (GlobalConfig.boolWIFI) || (GlobalConfig.boolWIFIMSG)) ||
        		( (GlobalConfig.boolWIFI) && (!GlobalConfig.boolWIFIMSG))
        	) 
        { 
        	
        }
        else
        {
        	Toast.makeText(this, this.getString(R.string.str_wifi_prompt), Toast.LENGTH_LONG).show();
        	GlobalConfig.boolWIFIMSG = true;
        }
	    
		btnPreview = (Button)findViewById(R.id.btnPreview);
		// Preview starts disabled; status 19 enables it once a recording exists.
		btnPreview.setEnabled(false);
		btnPreview.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.btn_disable)); 
		btnPreview.setFocusable(false);
		btnPreview.setClickable(false);
		
		btnChange = (Button)findViewById(R.id.btnChange);
		btnChange.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.button_bg)); 
    
		
		btnRecord = (Button)findViewById(R.id.btnRecord);
		btnRecord.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.button_bg));  
		
		//录制音频
		btnRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {  
				Intent intentRecord = new Intent(CTL_ACTION);
		    	 // isStopRecord false means a recording is running, so this tap stops it: the
		    	 // countdown is cancelled, the label reset and control 2 sent.
		    	 if (!isStopRecord){
		    		 if (mc != null) {
		    			 mc.cancel();
		    		 }
		    		 btnRecord.setText(getString(R.string.record));
		    		 isStopRecord = true;		    		 
		    		 intentRecord.putExtra("control", 2);
		    		 intentRecord.putExtra("did", iDid);
		    		 sendBroadcast(intentRecord);
		    	 }
		    	 else {
		    		 if (sdCardExist){
		    			 tvTime.setText(getString(R.string.str_duration));
		    			 
		    			 // Starting a recording locks Change, Preview and Post so the text, the
		    			 // preview and the upload cannot be triggered mid-recording; status 19
		    			 // brings Preview and Post back.
		    			 btnChange.setClickable(false);
		    			 btnChange.setEnabled(false);
		    			 btnChange.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_disable)); 
		    			 btnChange.setFocusable(false);	
		    			 
		    			 btnPreview.setEnabled(false);
		    			 btnPreview.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_disable)); 
		    			 btnPreview.setFocusable(false);
		    			 btnPreview.setClickable(false);
		    			 
		    			 btnPost.setEnabled(false);
		    			 btnPost.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_disable)); 
		    			 btnPost.setFocusable(false);	
		    			 btnPost.setClickable(false);
		    			 
		    			 CharSequence strDialogBody = getString(R.string.progress_record_body);
				  			
				  		 // This dialog stays up until ActivityReceiver gets status 17 and
				  		 // dismisses it.
				  		 myDialog = new ProgressDialog(AddReadActivity.this);  
				  		 myDialog.setMessage(strDialogBody);		 
				  		 myDialog.show();
		    			
		    			 // After 500 ms the label becomes Stop, isStopRecord goes false and
		    			 // control 1 is sent with the extras put on intentRecord.
		    			 new Handler().postDelayed(new Runnable() {  
		    		            public void run() {  
		    		        	     btnRecord.setText(getString(R.string.stop));
							    	 isStopRecord = false;
							    	 intentRecord.putExtra("control", 1);
							    	 intentRecord.putExtra("did", iDid);
							    	 sendBroadcast(intentRecord); 
		    		            }  
		    		        }, 500); 	
		    			
		    		 }
		    		 else{
		    			 Toast.makeText(AddReadActivity.this, getString(R.string.nosdcard), Toast.LENGTH_LONG).show();
		    		 }
		    	 }
			  }
			
	    });
		
		btnPost = (Button)findViewById(R.id.btnPost);
		
		btnPost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {  
				// Post is enabled only by status 19, which also sets strRecPath; a blank path just
				// shows the record prompt.
				if (strRecPath.trim().length() <= 0){
	  				Toast toast = Toast.makeText(getApplicationContext(),
	  						getString(R.string.str_record_prompt), Toast.LENGTH_LONG);
	  				toast.show();				  								  			
			  	}
				else{					
					// Disabled at once so a second tap cannot start another upload while the
					// thread runs.
					btnPost.setEnabled(false);
					btnPost.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_disable)); 
					btnPost.setFocusable(false);	
					btnPost.setClickable(false);
					
					new Thread() {
						public void run() {
							String uploadUrl = "http://anytalk.example/cn/uploadaudio.php";
							// Network work runs on this thread; every view change below goes
							// through runOnUiThread.
							strAudioPath = AddUserActivity.uploadFile(strRecPath, strRecName, uploadUrl);

							String url = "http://anytalk.example/cn/addread.php";
							Map<String,String> map = new HashMap<String,String>();
							map.put("did",String.valueOf(iDid));
							map.put("fid",String.valueOf(iFid));
							map.put("uid",GlobalConfig.MAPP_DEVICEID);
							map.put("up","0");
							map.put("down","0");
							map.put("listen","0");
							map.put("audiopath",strAudioPath);			

							try {
								//HttpUtil.post读取的是网页内容
								if (strAudioPath.length() <= 0) {
									// An empty upload result is turned into an exception so it
									// takes the same re-enable-and-error path as a failed post.
									throw new IOException("upload failed");
								}
								// The reply body is kept as the new read's id.
								strRid = HttpUtil.postRequest(url, map);
								runOnUiThread(() -> Toast.makeText(AddReadActivity.this, getString(R.string.addreadsuc), Toast.LENGTH_LONG).show());
							} catch (Exception e) {
								runOnUiThread(() -> {
									btnPost.setEnabled(true);
									btnPost.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_bg)); 
									btnPost.setFocusable(true);	
									btnPost.setClickable(true);

									Toast.makeText(AddReadActivity.this, getString(R.string.neterror), Toast.LENGTH_LONG).show();
								});
								e.printStackTrace();
								// Returning here skips the success block, so the screen stays open
								// with Post enabled for another try.
								return;
							}

							runOnUiThread(() -> {
								btnPost.setEnabled(true);
								btnPost.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_bg)); 
								btnPost.setFocusable(true);	
								btnPost.setClickable(true);

								//返回详情界面
								AddReadActivity.this.finish();

								// finish only schedules teardown, so the detail screen is still
								// started; Integer.valueOf throws if strRid is not a plain
								// integer, and my is passed as 2.
								Intent intentReadDetail = new Intent(AddReadActivity.this, ReadViewActivity.class);
								intentReadDetail.putExtra("rid", Integer.valueOf(strRid));
								intentReadDetail.putExtra("my", 2);
								startActivity(intentReadDetail);
							});
						}
					}.start();
				}
			}
	    });
		
		// Post starts disabled and waits for status 19.
		btnPost.setEnabled(false);
		btnPost.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_disable)); 
		btnPost.setFocusable(false);	
		btnPost.setClickable(false);
	
		ImageView ivBack = (ImageView)findViewById(R.id.ivBack);
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {  			       
				    AddReadActivity.this.finish(); 
			  }
	    });
		
		btnChange.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {  
				 // Fetches another text, overwriting every field getDialog sets; strRecPath is
				 // left as it was.
				 getDialog();
			  }
	    });
	
		btnPreview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {  
				// The label doubles as state: Stop means a preview is playing, so control 4 is
				// sent; the label itself is restored by status 21 or 22.
				if (btnPreview.getText().equals(getString(R.string.stop)))
				{
					Intent intentRecord = new Intent(CTL_ACTION);
					intentRecord.putExtra("control", 4);
					intentRecord.putExtra("did", iDid);
					sendBroadcast(intentRecord);
				}
				else if (strRecPath.length() > 0)
			    {			    
	    			// Starting a preview locks Record and Post until status 21 or 22 re-enables
	    			// them, then sends control 3.
	    			btnPreview.setText(getString(R.string.stop));
	    			
	    			btnRecord.setEnabled(false);
	    			btnRecord.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_disable));    		    			
	    			btnRecord.setFocusable(false);	
	    			btnRecord.setClickable(false);
	    			
	    			btnPost.setEnabled(false);
	    			btnPost.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_disable)); 
	    			btnPost.setFocusable(false);	
	    			btnPost.setClickable(false);
	    			
					Intent intentRecord = new Intent(CTL_ACTION);
					intentRecord.putExtra("control", 3);
					intentRecord.putExtra("did", iDid);
					sendBroadcast(intentRecord);
			    }
			  }
		 });
		
		Button btnWord = (Button)findViewById(R.id.btnWord);
		btnWord.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.button_bg));   
		btnWord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				LayoutInflater layoutInflater =(LayoutInflater)getSystemService(
			    	     Context.LAYOUT_INFLATER_SERVICE);
				
				// Inflated fresh on each tap; the popup width follows tvContent less 20 px, so a
				// 700 px text view gives a 680 px popup.
				View popupView = layoutInflater.inflate(R.layout.wordexp, null);
				TextView tvContent = (TextView)AddReadActivity.this.findViewById(R.id.tvContent);
			    PopupWindow mPopupWindow = 
			    		new PopupWindow(popupView,tvContent.getWidth() - 20, LayoutParams.WRAP_CONTENT);
			    mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_sharp));
			    
			    TextView tvWordExp = (TextView)popupView
						.findViewById(R.id.tvWordExp);
			    
			    //字体
			    Typeface mFace = Typeface.createFromAsset(
		            getAssets(),
		            "font/segoeui.ttf");
			  	
			  	tvWordExp.setTypeface(mFace);
			  	// strWordExp arrives from the server as HTML and is rendered through
			  	// Html.fromHtml.
			  	tvWordExp.setText(Html.fromHtml(strWordExp));
			  	
			  	//这一句相当关键，目的是令外部能关闭popup
		        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		        mPopupWindow.setOutsideTouchable(true);
				mPopupWindow.showAtLocation((View) AddReadActivity.this.findViewById(R.id.tvLine), 
			        Gravity.CENTER, 0, 0);    
				
			  }

	    });	
		
		// Initial player so the first sample tap has an instance to release.
		mpAudio = new MediaPlayer();
		
		Button btnSample = (Button)findViewById(R.id.btnSample);
		btnSample.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.button_bg));   
		btnSample.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button text is the toggle state: the sample label starts playback, any other
				// label stops it.
				if (btnSample.getText().equals(AddReadActivity.this.getString(R.string.str_sample)))
				{		 
					 btnSample.setText(AddReadActivity.this.getString(R.string.stop));
					 mpAudio.release();
					 // MediaPlayer.create returns null on failure; in that case a fresh player is
					 // kept and the label restored.
					 mpAudio = MediaPlayer.create(AddReadActivity.this, Uri.parse(strSampleAudioPath));
					 if (mpAudio != null)
				     {
						 // create returns a prepared player; stop moves it to the stopped state,
						 // from which prepare must run before start.
						 mpAudio.stop();
				     }
					 else
					 {
						 mpAudio = new MediaPlayer();
						 btnSample.setText(AddReadActivity.this.getString(R.string.str_sample));
						 return;
					 }
					 
			         try {
			        	 mpAudio.prepare();
			         } catch (IllegalStateException e) {
				        	e.printStackTrace();
			         } catch (IOException e) {
			        	 e.printStackTrace();
			         }
			         
			         mpAudio.start();
			         // Completion and error both restore the sample label; returning false from
			         // onError also makes the player call the completion listener.
			         mpAudio.setOnCompletionListener(new OnCompletionListener(){
							@Override
							public void onCompletion(MediaPlayer mediaPlayer) {
								btnSample.setText(AddReadActivity.this.getString(R.string.str_sample));
							}}
					        
						   );
			         mpAudio.setOnErrorListener( 
							 new OnErrorListener() {		
							  				@Override 
							  				public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
							  					try{
							  						btnSample.setText(AddReadActivity.this.getString(R.string.str_sample));
							  					}
							  					catch(Exception e){
							  						e.printStackTrace();
							  					}
							  					return false;
							  				}
										}		
						   );				     
				} 			    
				else
				{
					mpAudio.stop();	
					btnSample.setText(AddReadActivity.this.getString(R.string.str_sample));
				}
			  }

	    });
	    
		TextView tvIntroduce = (TextView)findViewById(R.id.tvIntroduce);
		
		tvIntroduce.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {  
				// Toggles between the full introduction with a hide hint and the 40-character
				// prefix with "..." and a show hint.
				if (boolShort)
				{			    		 
	    			 tvIntroduce.setText(Html.fromHtml(strIntroduce + "<font color='#339966'>(" + 
	    					 AddReadActivity.this.getString(R.string.clicktohide) + ")</font>"));
	    			 boolShort = false;
			    }	 
			    else
			    {
			    	 tvIntroduce.setText(Html.fromHtml(strIntroduceS + "..." + 
			    			 "<font color='#339966'>(" + AddReadActivity.this.getString(R.string.clicktoshow) + ")</font>"));
			    	 boolShort = true;
			    }	 
			  }
	    });
	}
	

	// 接收录音服务状态更新的Broadcast Receiver
    public class ActivityReceiver extends BroadcastReceiver {  
        @Override  
        public void onReceive(Context context, Intent intent) {  
            // Defaults to -1 when the extra is missing, which matches no case and is ignored.
            int update = intent.getIntExtra("update", -1);  
            switch(update){  
	            // 17 follows the start request: the progress dialog closes and a MAXTIME-second
	            // countdown starts, ticking once a second.
	            case 17:  
	            	status = 17;
	            	myDialog.dismiss();
	            	isStopRecord = false;
	            	mc = new MyCount(MAXTIME * 1000, 1000); 
	            	mc.start();
	                break;  
	            // 19 marks a finished recording: Preview and Post come back, and the path and name
	            // from the broadcast are stored for preview and upload.
	            case 19:  
	            	status = 19;
	            	isStopRecord = true;
	            	btnPreview.setEnabled(true);
	            	btnPreview.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_bg)); 
	            	btnPreview.setFocusable(true);	
	    			btnPreview.setClickable(true);
	    			
	            	btnPost.setEnabled(true);
	            	btnPost.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_bg)); 
	            	btnPost.setFocusable(true);	
	            	btnPost.setClickable(true);
	    			
	    			strRecPath = intent.getStringExtra("recpath");
	    			strRecName = intent.getStringExtra("recname");
	                  
	                break;
	            // 21 and 22 end a preview identically: label back to Preview, Record and Post
	            // re-enabled.
	            case 21:
	            	status = 21;
	            	btnPreview.setText(AddReadActivity.this.getString(R.string.preview));
	            	
	            	btnRecord.setEnabled(true);
	            	btnRecord.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_bg));    		    			
	            	btnRecord.setFocusable(true);	
	            	btnRecord.setClickable(true);
	            	
	            	btnPost.setEnabled(true);
	            	btnPost.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_bg)); 
	            	btnPost.setFocusable(true);	
	            	btnPost.setClickable(true);
	            	
	                break;
	            case 22:
	            	status = 22;
	            	btnPreview.setText(AddReadActivity.this.getString(R.string.preview));
	            	
	            	btnRecord.setEnabled(true);
	            	btnRecord.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_bg));    		    			
	            	btnRecord.setFocusable(true);	
	            	btnRecord.setClickable(true);
	            	
	            	btnPost.setEnabled(true);
	            	btnPost.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_bg)); 
	            	btnPost.setFocusable(true);	
	            	btnPost.setClickable(true);
	            	
	                break;                   
            }  
        } 
    }
	    
    /**
     * Counts recording time on the UI thread; a new instance is created on each status 17 and kept
     * in mc.
     */
    class MyCount extends CountDownTimer {    
		
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval); 
		}
		@Override
		public void onFinish() {
			// Reached when MAXTIME passes without a stop: shows the full time and sends control 2
			// just as the Stop tap does.
			Toast.makeText(AddReadActivity.this, getString(R.string.maxtimemsg), Toast.LENGTH_LONG).show();
			tvTime.setText(getMS(MAXTIME));
			btnRecord.setText(getString(R.string.record));
			isStopRecord = true;
			Intent intentRecord = new Intent(CTL_ACTION);
	    	intentRecord.putExtra("control", 2);
	    	intentRecord.putExtra("did", iDid);
	    	sendBroadcast(intentRecord);
		}
		@Override
		public void onTick(long millisUntilFinished) {
			// A stop from elsewhere only flips isStopRecord, so the next tick cancels the timer.
			if (isStopRecord){
	    		 mc.cancel();
	    	}
	    	else {
	    		// Shows elapsed seconds: with MAXTIME 300 and 295400 ms left, integer division
	    		// gives 295, and 300 - 295 = 5 prints 00:05.
	    		String strTimer = getMS(MAXTIME - (int) (millisUntilFinished / 1000));
	    		tvTime.setText(strTimer);
	    	}
		}
    }  
    
    //销毁时注销接收者、停止服务并释放播放器
    @Override
    public void onDestroy(){
  		// Undoes onCreate's registration and service start, cancels a running countdown and
  		// releases the sample player.
  		unregisterReceiver(activityReceiver);  
  		stopService(intent); 
  		if (mc != null){
  			mc.cancel();
  		}
  		mpAudio.release();
  		mpAudio = null;
  		super.onDestroy(); 
  	}  
	
	/**
	 * Shows a progress dialog, waits 500 ms, then fetches on a worker thread and fills the fields
	 * and views from the first JSON object.
	 */
	private void getDialog(){
		CharSequence strDialogBody = this.getString(R.string.progress_dialog_body);
	  			
	  	myDialog = new ProgressDialog(this);  
	  	myDialog.setMessage(strDialogBody);		 
	  	myDialog.show(); 
	  	
	  	new Handler().postDelayed(new Runnable() {  
            public void run() {  
				new Thread() {
					public void run() {
						String url ="http://anytalk.example/cn/getdialog.php?uid=" + GlobalConfig.MAPP_DEVICEID + "&language=0";	
						String strResult = null;
						try {
							strResult = HttpUtil.getRequest(url);
							// A null body, the literal text null or an empty array leaves every
							// field as it was; only the dialog is closed.
							if ( (strResult != null ) && (strResult.compareTo("null") != 0) )
							{
								JSONArray jsonArray = new JSONArray(strResult);
								if (jsonArray.length() > 0)
								{  						
									// Numeric fields arrive as strings and go through
									// Integer.valueOf; a non-number or a missing key lands in the
									// catch and shows the network error.
									iDid = Integer.valueOf(jsonArray.optJSONObject(0).getString("did"));
									iFid = Integer.valueOf(jsonArray.optJSONObject(0).getString("fid"));
									strName = jsonArray.optJSONObject(0).getString("name");
									strNameCN = jsonArray.optJSONObject(0).getString("namecn");
									strYear = jsonArray.optJSONObject(0).getString("year");
									strActor = jsonArray.optJSONObject(0).getString("actor");
									strIntroduce = jsonArray.optJSONObject(0).getString("introduce");
									// Keeps at most 40 characters: a 100-character text gives its
									// first 40, a 25-character one is kept whole.
									strIntroduceS = strIntroduce.substring(0, Math.min(40, strIntroduce.length()));
									strContent = jsonArray.optJSONObject(0).getString("content");
									strImgPath = jsonArray.optJSONObject(0).getString("imgpath");
									iDifficult = Integer.valueOf(jsonArray.optJSONObject(0).getString("difficult"));
									iReadCnt = Integer.valueOf(jsonArray.optJSONObject(0).getString("readcnt"));
									strSampleAudioPath = jsonArray.optJSONObject(0).getString("sampleaudiopath");
									strWordExp = jsonArray.optJSONObject(0).getString("wordexp");
							
									runOnUiThread(() -> {
										// The word button hides when the explanation text is blank
										// and shows otherwise.
										if (strWordExp.trim().length() <= 0){
											Button btnWord = (Button)AddReadActivity.this.findViewById(R.id.btnWord);
											btnWord.setVisibility(Button.INVISIBLE);
										}
										else {
											Button btnWord = (Button)AddReadActivity.this.findViewById(R.id.btnWord);
											btnWord.setVisibility(Button.VISIBLE);
										}
							
										TextView tvName = (TextView)AddReadActivity.this.findViewById(R.id.tvName);
										tvName.setText(strName);
							
										TextView tvNameCN = (TextView)AddReadActivity.this.findViewById(R.id.tvNameCN);
										tvNameCN.setText(strNameCN);
							
										TextView tvYear = (TextView)AddReadActivity.this.findViewById(R.id.tvYear);
										tvYear.setText(strYear);
							
										TextView tvActor = (TextView)AddReadActivity.this.findViewById(R.id.tvActor);
										tvActor.setText(strActor);
							
										TextView tvRead = (TextView)AddReadActivity.this.findViewById(R.id.tvRead);
										tvRead.setText(String.valueOf(iReadCnt) + getString(R.string.hasread));
							
										TextView tvIntroduce = (TextView)AddReadActivity.this.findViewById(R.id.tvIntroduce);
										tvIntroduce.setText(Html.fromHtml(strIntroduceS + "..." + "<font color='#339966'>(" + AddReadActivity.this.getString(R.string.clicktoshow) + ")</font>"));
										// Reset so the next tap on the introduction expands it.
										boolShort = true;
							
										TextView tvContent = (TextView)AddReadActivity.this.findViewById(R.id.tvContent);	
										tvContent.setText(strContent);
							
										// The image is loaded only for a non-blank path; otherwise
										// ivProfile keeps what it showed before.
										if ((strImgPath != null) && (strImgPath.trim().length() > 0))
				  					  	{
				  					  		ivProfile = (ImageView)AddReadActivity.this.findViewById(R.id.ivProfile);
				  					  		Drawable cachedImage = asyncImageLoader.loadDrawable(AddReadActivity.this, strImgPath, new ImageCallback() {  
				  								public void imageLoaded(Drawable imageDrawable, String imageUrl) {  
				  									ivProfile.setImageDrawable(imageDrawable);  
				  								}  
											});  
					  	  	
				  					  		// A null return means nothing was handed back yet, so
				  					  		// the pic placeholder shows; the callback sets
				  					  		// whatever drawable it later receives.
				  					  		if (cachedImage == null) {  
				  					  			ivProfile.setImageResource(R.drawable.pic);  
				  					  		} else  
				  					  			ivProfile.setImageDrawable(cachedImage);	
								  	  	}  
							
										ImageView ivDifficult = (ImageView)AddReadActivity.this.findViewById(R.id.ivDifficult);
										// Difficulty 3 and 2 get their own star images; any other
										// value shows one star.
										if (iDifficult == 3)
										{
											ivDifficult.setImageResource(R.drawable.threestar); 
										}
										else if (iDifficult == 2)
										{
											ivDifficult.setImageResource(R.drawable.twostar); 
										}
										else
										{
											ivDifficult.setImageResource(R.drawable.onestar); 
										}		
									});

								}
							}
						} catch (Exception e) {
							runOnUiThread(() -> Toast.makeText(AddReadActivity.this, getString(R.string.neterror), Toast.LENGTH_LONG).show());
							e.printStackTrace();
						}
						// Runs after success or the caught failure, so the dialog closes either
						// way.
						runOnUiThread(() -> myDialog.dismiss());
					}
				}.start();
            }		
		}, 500); 
		
	}
	
	/**
	 * Formats seconds as mm:ss with two-digit padding: 125 gives 2 and 5, so 02:05; 600 gives
	 * 10:00; minutes above 99 print in full.
	 */
	public static String getMS(int second) {  
        int iMin = second / 60;
        int iSec = second % 60 ;
        String strTimer;
        
        if (iMin < 10)
        {
        	strTimer = "0" + String.valueOf(iMin);
        }
        else
        {
        	strTimer = String.valueOf(iMin);
        }        	
        
        if (iSec < 10)
        {
        	strTimer = strTimer + ":0" + String.valueOf(iSec);
        }
        else
        {
        	strTimer = strTimer + ":" + String.valueOf(iSec);
        }	
          
        return strTimer;  
    }
	
}
