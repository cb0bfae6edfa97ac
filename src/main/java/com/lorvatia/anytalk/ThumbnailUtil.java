package com.lorvatia.anytalk;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

public class ThumbnailUtil {
	// The centred thumbnail of the picked picture; null when the picture could not be decoded
	public static Bitmap extractThumbnail(Bitmap source, int width, int height) {
		if (source == null) {
			return null;
		}
		return ThumbnailUtils.extractThumbnail(source, width, height);
	}
}
