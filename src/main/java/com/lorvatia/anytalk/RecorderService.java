/*
 * Records microphone audio to a temporary ".amr" file and plays it back, driven by broadcasts of
 * AddReadActivity.CTL_ACTION that carry an integer "control" extra: 1 starts recording, 2 stops
 * it, 3 plays the file and 4 stops playback. Progress is reported back as
 * AddReadActivity.UPDATE_ACTION broadcasts whose "update" extra is the shared status code. Stop
 * and stop-playback act only when status shows the matching start succeeded. Playback reads
 * myRecAudioFile, so it relies on an earlier start having created the file.
 */
package com.lorvatia.anytalk;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class RecorderService extends Service {

	private MediaRecorder mMediaRecorder;
	private MediaPlayer mpAudio;
	private File myRecAudioDir;
	private File myRecAudioFile;
	/**
	 * Base name prefix; after the file is created this holds the real file name, which is sent as
	 * "recname".
	 */
	private String strTempFile = "ataudio_";
	/**
	 * Status codes: 0x11 recording started, 0x12 recording, 0x13 recording stopped, 0x14 playing,
	 * 0x15 playback ended, 0x16 playback error.
	 */
	int status = 0x11;
	/**
	 * Overwritten by every received broadcast from its "did" extra, defaulting to 0.
	 */
	private int iDid;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is controlled only through broadcasts.
		return null;
	}

	@Override
	public void onCreate() {
		// 创建IntentFilter
		IntentFilter filter = new IntentFilter();
		// The receiver listens only for control broadcasts.
		filter.addAction(AddReadActivity.CTL_ACTION);
		// 注册Broadcast Receiver
		this.serviceReceiver = new MyReceiver();
		this.registerReceiver(serviceReceiver, filter);
		
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Unregister first so no command can arrive while the recorder and player are being
		// released.
		this.unregisterReceiver(serviceReceiver);
		if (mMediaRecorder != null) {
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
		if (mpAudio != null) {
			mpAudio.release();
			mpAudio = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	public class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing "control" gives -1, which matches no case, so the broadcast does nothing
			// beyond updating iDid.
			int control = intent.getIntExtra("control", -1);
			iDid=intent.getIntExtra("did", 0);
			switch (control) {
			case 1:
				status = 0x11;
				// 开始录制
				strTempFile="ataudio_";
				// For example, did 7 gives the prefix "ataudio_7_" plus the device id;
				// createTempFile then adds random characters and ".amr".
				strTempFile=strTempFile+String.valueOf(iDid)+"_"+GlobalConfig.MAPP_DEVICEID;
				myRecAudioDir = Environment.getExternalStorageDirectory();
				try {
					myRecAudioFile = File.createTempFile(strTempFile,
							".amr", myRecAudioDir);
					strTempFile = myRecAudioFile.getName();
				} catch (IOException e1) {
					e1.printStackTrace();
					// On failure nothing is broadcast and status stays 0x11, so a later stop
					// command is ignored.
					break;
				}
				// A start while already recording drops the previous recorder before a new one is
				// made.
				if (mMediaRecorder != null) {
					mMediaRecorder.release();
				}
				mMediaRecorder = new MediaRecorder();
				// MediaRecorder needs this order (source, format, encoder, output file, prepare,
				// start), or it throws IllegalStateException.
				mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mMediaRecorder
						.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
				mMediaRecorder
						.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
				mMediaRecorder
						.setOutputFile(myRecAudioFile.getAbsolutePath());
				try {
					mMediaRecorder.prepare();
				} catch (IllegalStateException e) {
					e.printStackTrace();
					mMediaRecorder.release();
					mMediaRecorder = null;
					// The recorder is dropped and status stays 0x11, so stop is ignored.
					break;
				} catch (IOException e) {
					e.printStackTrace();
					mMediaRecorder.release();
					mMediaRecorder = null;
					break;
				}

				mMediaRecorder.start();
				Log.d("********","complete prepare service record");
				// 发送广播
				Intent sendIntent = new Intent(
						AddReadActivity.UPDATE_ACTION);
				// Listeners get 0x11 first; only afterwards does status become 0x12, which enables
				// stop.
				sendIntent.putExtra("update", status);
				sendBroadcast(sendIntent);
				// 改变状态
				status = 0x12;
				break;
			case 2:
				// Stop acts only while recording, so a stop without a successful start is a no-op.
				if (status == 0x12) {
					// 停止录制
					mMediaRecorder.stop();
					mMediaRecorder.release();
					mMediaRecorder = null;
					// 改变状态
					status = 0x13;
					// 停止录制后发送广播
					Intent sendIntent1 = new Intent(
							AddReadActivity.UPDATE_ACTION);
					sendIntent1.putExtra("update", status);
					// Listeners receive both the full path and the bare file name of the
					// recording.
					sendIntent1.putExtra("recpath", myRecAudioFile.getAbsolutePath());
					sendIntent1.putExtra("recname", strTempFile);
					sendBroadcast(sendIntent1);
				}
				break;
			case 3:
				// 播放录制的文件
				status = 0x14;
				// A play request during playback releases the current player before making a new
				// one.
				if (mpAudio != null) {
					mpAudio.release();
				}
				// MediaPlayer.create returns an already prepared player, or null when the file
				// cannot be opened.
				mpAudio = MediaPlayer.create(RecorderService.this,
						Uri.parse(myRecAudioFile.getAbsolutePath()));
				if (mpAudio == null) {
					// The recording cannot be opened: told as a playback error
					status = 0x16;
					Intent sendIntent3 = new Intent(
							AddReadActivity.UPDATE_ACTION);
					sendIntent3.putExtra("update", status);
					sendBroadcast(sendIntent3);
					break;
				}
				mpAudio.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					// 播放完成后发送广播
					@Override
					public void onCompletion(MediaPlayer mp) {
						// 改变状态
						status = 0x15;
						try {
							// Releasing here and clearing the field lets a later play or stop see
							// that no player is active.
							mpAudio.release();
							mpAudio = null;
						} catch (Exception e) {
							e.printStackTrace();
						}
						Intent sendIntent = new Intent(
								AddReadActivity.UPDATE_ACTION);
						sendIntent.putExtra("update", status);
						sendBroadcast(sendIntent);

					}// end onCompletion

				});

				mpAudio.setOnErrorListener(new MediaPlayer.OnErrorListener() {

					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						try {
	                        // 改变状态
	                        status = 0x16;

	                        Intent sendIntent = new Intent(
	                        		AddReadActivity.UPDATE_ACTION);
	                        sendIntent.putExtra("update", status);
	                        sendBroadcast(sendIntent);
						} catch (Exception e) {
	                        e.printStackTrace();
						}

						// Returning false makes MediaPlayer also call the completion listener, so
						// an error sends 0x16 and then 0x15.
						return false;
					}// end onError
				});

				if (mpAudio != null) {
					// The created player is already prepared; stopping it moves it to the stopped
					// state, from which prepare() below is allowed again.
					mpAudio.stop();
				}
				try {
					// Prepare failures are only logged and start() is still called.
					mpAudio.prepare();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				mpAudio.start();
				break;
			case 4:
				// Acts only while status is 0x14; after completion status is 0x15, so the released
				// player is not touched.
				if (status == 0x14) {
					// 改变状态
					status = 0x15;
					mpAudio.stop();
					mpAudio.release();
					mpAudio = null;

					// 停止播放后发送广播
					Intent sendIntent2 = new Intent(
							AddReadActivity.UPDATE_ACTION);
					sendIntent2.putExtra("update", status);
					sendBroadcast(sendIntent2);
				}
				break;
			}
		}
	}
	/**
	 * Set in onCreate and unregistered in onDestroy.
	 */
	MyReceiver serviceReceiver;
}
