/*
 * Callback for a finished image download, giving the source URL and its bitmap.
 */
package com.renladex.gsoclient.ClientUI;

import android.graphics.Bitmap;

public interface IGSOImageCallback {
	public abstract void onImageDownloadComplete(String url, Bitmap bmp);
}
