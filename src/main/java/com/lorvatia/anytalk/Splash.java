/*
 * Startup screen: shows a random quote, checks connectivity and, after a short delay, identifies
 * the device and asks the backend whether it belongs to a known user. With no connection it shows
 * a dialog and stops there. Otherwise it resets the user fields in GlobalConfig, derives a
 * UUID-style device id and queries checkuser.php on a worker thread. A known user's profile and
 * score are copied into GlobalConfig and TabTest opens; an unknown user goes to AddUserActivity
 * with flag "LOGIN". All screen changes from the worker thread go through runOnUiThread.
 */
package com.lorvatia.anytalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;

import org.json.JSONArray;

public class Splash extends Activity {
	/**
	 * Delay in milliseconds before the startup work runs.
	 */
	private final int SPLASH_DISPLAY_LENGHT = 2000;	
	public final static String[] strDayEN={"Your future depends on many things, but mostly yourself.",
										 "If a thing is worth doing, it is worth doing well.",
										 "If you want to go fast, go alone. But, if you want to go far, go with a team.",
										 "To really understand a man we must judge him in misfortune.",
										 "What we acquire without sweat we give away without regret.",
										 "Cease to struggle and you cease to live.",
										 "Before everything else, getting ready is the secret of success.",
										 "A man can fail many times, but he isn't a failure until he begins to blame somebody else.",
										 "Living without an aim is like sailing without a compass.",
										 "Reflection is one of the most under used yet powerful tools for success.",
										 "Better to light one candle than to curse the darkness.",
										 "Rejoicing in hope, patient in tribulation.",
										 "Life is a narrative that you have a hand in writing.",
										 "Good company on the road is the shortest cut.",
										 "You have to believe in yourself. That's the secret of success.",
										 "There are two creatures who can surmount the pyramid - the eagle and the snail.",
										 "A journey of a thousand miles begins with a single step.",
										 "The best way to predict your future is to create it.",
										 "Do not, for one repulse, give up the purpose that you resolved to effect.",
										 "You cannot burn the candle at both ends.",
										 "Some thing is learned every time a book is opened.",
										 "Better say nothing than nothing to the purpose.",
										 "Every man dies, not every man really lives.",
										 "Sometimes your whole life boils down to one insane move.",
										 "A good plan today is better than a perfect plan tomorrow.",
										 "It is not who you are underneath, it is what you do that defines you.",
										 "It is not our abilities that show what we truly are, it is our choices.",
										 "With great power there must come great responsibility.",
										 "The higher I got, the more amazed I was by the view.",
										 "We shall never have friends if we expect to find them without fault.",								
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
		TextView tvDay = (TextView)findViewById(R.id.tvDay);
		// random()*1000 truncates to 0..999 and mod 30 gives an index 0..29; for example 0.4567
		// gives 456, and 456 % 30 = 6.
		int iRandom = ((int)(Math.random()*1000)) % strDayEN.length;
		tvDay.setText(strDayEN[iRandom]);
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);  
		  
        NetworkInfo networkinfo = manager.getActiveNetworkInfo();  
      
        // A null NetworkInfo means there is no active network at all.
        if (networkinfo == null || !networkinfo.isConnected()) { 
        	new AlertDialog.Builder(Splash.this)  
			   .setMessage(getString(R.string.noconnection))
			   .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener(){           
	               public void onClick(DialogInterface dialog, int which) {
	            	   // Confirming the dialog closes the splash screen.
	            	   finish();
	               }               
			   })  
			   .show();
        	// Without a connection nothing is loaded
        	return;
        }
        else if (!networkinfo.getTypeName().equals("WIFI")) { 
        	// Any active network whose type name is not exactly "WIFI" clears both Wi-Fi flags.
        	GlobalConfig.boolWIFI = false;
        	GlobalConfig.boolWIFIMSG = false;
        	
        }
        else {
        	GlobalConfig.boolWIFI = true;  
        	GlobalConfig.boolWIFIMSG = true;
        }
        
		// The Runnable runs on the main thread after 2000 ms; the backend calls are moved onto a
		// separate thread below.
		new Handler().postDelayed(new Runnable(){  
		public void run() {				
			// Must run first: it resets the login fields and sets MAPP_DEVICEID to "000000", which
			// the next lines replace.
			initGlobal();

            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);  
            // getDeviceId can return null or an empty string; the next block supplies a fallback.
            GlobalConfig.MAPP_DEVICEID = tm.getDeviceId();  
          
            // Fixed value whose hash forms the high half of the UUID below.
            String strAndroidId="101010";

            if ((GlobalConfig.MAPP_DEVICEID==null) || (GlobalConfig.MAPP_DEVICEID.length()<=0)) {
            	// A made id is kept, so the device is known again at the next start
            	SharedPreferences spDevice = getSharedPreferences("device", MODE_PRIVATE);
            	// The random default is used only when nothing is stored; it is the text of a
            	// double below 1000, such as "123.456...".
            	GlobalConfig.MAPP_DEVICEID = spDevice.getString("deviceid", String.valueOf(Math.random()*1000));
            	spDevice.edit().putString("deviceid", GlobalConfig.MAPP_DEVICEID).commit();
            }
            
            if (GlobalConfig.MAPP_DEVICEID.length()>0){
	            // The high 64 bits are the sign-extended hash of "101010", and the low 64 bits are
	            // the device id's hash shifted into the upper 32 bits, so the low 32 bits are
	            // always zero.
	            UUID deviceUuid = new UUID(strAndroidId.hashCode(),  
	            ((long)GlobalConfig.MAPP_DEVICEID.hashCode() << 32));  
	             
	            // The standard 36-character UUID text becomes the uid sent to the backend.
	            GlobalConfig.MAPP_DEVICEID=deviceUuid.toString();  
	            
	            String url="http://app-backend.example/cn/checkuser.php?uid="+GlobalConfig.MAPP_DEVICEID;
	            
				new Thread() {
					public void run() {
						try {
							String strResult = HttpUtil.getRequest(url);
										
							// A null reply or the literal text "null" is treated as an unknown
							// user.
							if ((strResult==null)||(strResult.compareTo("null")==0)){
								Intent mainIntent = new Intent(Splash.this,AddUserActivity.class);
								mainIntent.putExtra("flag", "LOGIN");
								// Starting the next screen and finishing must happen on the UI
								// thread.
								runOnUiThread(() -> {
									Splash.this.startActivity(mainIntent);
									Splash.this.finish();
								});
							}
							else {
								// Expects a JSON array whose first object has name, signature,
								// score, better_cnt and img; score and better_cnt are numeric
								// strings. A missing key or bad number throws into the outer
								// catch.
								JSONArray jsonArray = new JSONArray(strResult);
								if (jsonArray.length()>0){
									GlobalConfig.MAPP_NAME = jsonArray.optJSONObject(0).getString("name");
									GlobalConfig.MAPP_SIGNATURE = jsonArray.optJSONObject(0).getString("signature");							
									GlobalConfig.MAPP_SCORE = Integer.valueOf(jsonArray.optJSONObject(0).getString("score"));
									GlobalConfig.MAPP_BETTER_CNT = Integer.valueOf(jsonArray.optJSONObject(0).getString("better_cnt"));
									GlobalConfig.MAPP_IMG = jsonArray.optJSONObject(0).getString("img");
									// Set before the score request, so login holds even if that
									// request fails.
									GlobalConfig.boolLogin = true;
							
									String url1="http://app-backend.example/cn/getscore.php?uid="+GlobalConfig.MAPP_DEVICEID;
				            
									// Failures in the score request are only logged; the counts
									// keep the zeros set by initGlobal and TabTest still opens.
									try {
										strResult = HttpUtil.getRequest(url1);
													
										if ((strResult==null)||(strResult.compareTo("null")==0)){
										}
										else {
											JSONArray jsonArray1 = new JSONArray(strResult);
											if (jsonArray1.length()>0){
												GlobalConfig.MAPP_LISTEN_CNT = Integer.valueOf(jsonArray1.optJSONObject(0).getString("listen_cnt"));							
												GlobalConfig.MAPP_RIGHT_CNT = Integer.valueOf(jsonArray1.optJSONObject(0).getString("right_cnt"));
											}
										}
									} catch(Exception e) {
										e.printStackTrace();
									}							
							
									Intent mainIntent = new Intent(Splash.this,TabTest.class);
									runOnUiThread(() -> {
										Splash.this.startActivity(mainIntent);
										Splash.this.finish();
									});
								}
								else {
									// An empty array is handled like an unknown user.
									Intent mainIntent = new Intent(Splash.this,AddUserActivity.class);
									mainIntent.putExtra("flag", "LOGIN");
									runOnUiThread(() -> {
										Splash.this.startActivity(mainIntent);
										Splash.this.finish();
									});
								}
							}
						} catch(Exception e) {
							// Any failure in the lookup shows the network error and closes the
							// splash without opening another screen.
							runOnUiThread(() -> {
								Toast.makeText(Splash.this, getString(R.string.neterror), Toast.LENGTH_LONG).show();
								Splash.this.finish();
							});
							
							e.printStackTrace();
						}
					}
				}.start();
	        }
	        else {
	            // Reached only when the device id is empty; TabTest opens with boolLogin still
	            // false.
	            Toast.makeText(Splash.this, "Sorry, device can not be recognized", Toast.LENGTH_LONG)
			    .show();
			    Intent mainIntent = new Intent(Splash.this,TabTest.class);
			    Splash.this.startActivity(mainIntent);
			    Splash.this.finish();
		    }	        	           
		}
		
		}, SPLASH_DISPLAY_LENGHT);		
	}
    
	public void initGlobal(){
		try {
			// If getPackageInfo throws, the resets below are skipped because they share this try
			// block.
			GlobalConfig.localVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			// Fixed at 1; nothing here asks the server for it.
			GlobalConfig.serverVersion = 1;
		    
			// Placeholder; run() replaces it with the real or fallback device id.
			GlobalConfig.MAPP_DEVICEID = "000000";
			GlobalConfig.MAPP_NAME = "";
			GlobalConfig.MAPP_SIGNATURE = "";
			GlobalConfig.MAPP_SCORE = 0;
			GlobalConfig.MAPP_LISTEN_CNT = 0;
			GlobalConfig.MAPP_RIGHT_CNT=0;
			GlobalConfig.MAPP_BETTER_CNT = 0;
			GlobalConfig.MAPP_IMG = "";
			GlobalConfig.boolLogin = false;			
		} catch(Exception ex) {
			ex.printStackTrace();
		}		
	}
}
