package com.lorvatia.anytalk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

/**
 * Fetches pictures by URL on a background thread and keeps them. A picture already held is
 * answered at once; otherwise loadDrawable returns null and the callback gets the picture on the
 * main thread once it has loaded.
 */
public class AsyncImageLoader {
	private HashMap<String, Drawable> imageCache = new HashMap<String, Drawable>();
	private Handler handler = new Handler(Looper.getMainLooper());

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	public Drawable loadDrawable(final Context context, final String imageUrl, final ImageCallback imageCallback) {
		Drawable cachedImage = imageCache.get(imageUrl);
		if (cachedImage != null) {
			return cachedImage;
		}
		new Thread() {
			@Override
			public void run() {
				final Drawable drawable = loadImageFromUrl(context, imageUrl);
				if (drawable == null) {
					return;
				}
				handler.post(new Runnable() {
					public void run() {
						imageCache.put(imageUrl, drawable);
						imageCallback.imageLoaded(drawable, imageUrl);
					}
				});
			}
		}.start();
		return null;
	}

	private static Drawable loadImageFromUrl(Context context, String imageUrl) {
		try {
			InputStream is = new URL(imageUrl).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
