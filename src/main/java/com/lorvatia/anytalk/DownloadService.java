/*
 * Shows a toast, copies the file from the "link" URL to a local file on a new worker thread, and
 * then posts back to the main thread. There it reports success or failure in a second toast and
 * stops itself for this start request. The worker and the main thread share only the boolean
 * result, which is captured in the posted Runnable.
 */
package com.lorvatia.anytalk;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the new version named by MyRecordActivity.checkVersion ("link", "name") into
 * GlobalConfig.downloadDir on external storage, then stops itself.
 */
public class DownloadService extends Service {
	/**
	 * Created when the service is constructed, which is on the main thread, so the posted Runnable
	 * can show a Toast and call stopSelf.
	 */
	private Handler handler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service only runs through startService.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String strLink = intent.getStringExtra("link");
		final String strName = intent.getStringExtra("name");
		Toast.makeText(this, getString(R.string.downloading), Toast.LENGTH_LONG).show();

		new Thread() {
			@Override
			public void run() {
				final boolean boolOK = download(strLink, strName);
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(DownloadService.this,
								getString(boolOK ? R.string.downloadok : R.string.downloadng), Toast.LENGTH_LONG).show();
						// stopSelf(startId) stops the service only if no later start request has
						// arrived, so an earlier download finishing does not end a later one still
						// running.
						stopSelf(startId);
					}
				});
			}
		}.start();
		// If the process is killed, the system does not recreate the service to redo the download.
		return START_NOT_STICKY;
	}

	private boolean download(String strLink, String strName) {
		try {
			File dir = new File(Environment.getExternalStorageDirectory(), GlobalConfig.downloadDir);
			dir.mkdirs();
			InputStream is = new URL(strLink).openStream();
			// For example, a name of "anytalk2" writes anytalk2.apk under downloadDir, replacing
			// any file of that name.
			FileOutputStream fOut = new FileOutputStream(new File(dir, strName + ".apk"));
			byte[] buffer = new byte[4096];
			int length;
			while ((length = is.read(buffer)) != -1) {
				// Only the count returned by read is written, because the last chunk is usually
				// shorter than 4096 bytes.
				fOut.write(buffer, 0, length);
			}
			fOut.close();
			is.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
