/*
 * Keeps decoded bitmaps for image paths, which are relative to GSOGlobals.img_base_url, in two
 * in-memory maps, optionally backed by files in the app's external files folder, and fetches
 * missing ones over HTTP. A lookup checks the persistent map, then the volatile map when asked,
 * then disk, then the network. The synchronous methods block the calling thread. The async ones
 * return only what is already at hand and start a DownloadImageTask, which stores the result and
 * calls back on the UI thread. Disk caching needs a Context from setContext first.
 */
package com.renladex.gsoclient.Data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.renladex.gsoclient.ClientUI.GSOClient;
import com.renladex.gsoclient.ClientUI.IGSOImageCallback;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GSODataImageProvider {
	private static final String tag = "GSODataImageProvider";
	
	/**
	 * The object from getInstance also writes downloads to disk, while the one from
	 * getThemeInstance keeps them in memory only; both are created lazily, with no locking.
	 */
	private static GSODataImageProvider _singleton = null;
	private static GSODataImageProvider _themeSingleton = null;
	
	private Context	_context = null;
	private int dpi = 160;  // default to mid-level density
	private int dxSmall = 32;
	
	// Download tasks add to both maps from their background threads.
	private Map<String,Bitmap> _imageMap = Collections.synchronizedMap(new HashMap<String,Bitmap>());
	/**
	 * Bitmaps requested as volatile go here, in an LruCache built with capacity CACHE_SIZE,
	 * instead of into _imageMap.
	 */
	private Map<String,Bitmap> _volatileImageMap = null;
	// The UI thread adds and clears, a download task removes from its background thread.
	private List<String> _downloading = Collections.synchronizedList(new ArrayList<String> ());
	private static final int CACHE_SIZE = 5;
	private boolean _cacheBitmaps = false;

	public GSODataImageProvider(boolean cacheBitmaps) {
		_cacheBitmaps = cacheBitmaps;
		_volatileImageMap = Collections.synchronizedMap(new LruCache<String,Bitmap>(CACHE_SIZE));
		
        DisplayMetrics metrics = new DisplayMetrics();
        GSOClient.getInstance().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        dpi = metrics.densityDpi;
        // The scaled size is snapped down to 24, 32, 48, 64 or 128: dpi 240 gives 48, dpi 320
        // gives 64, dpi 480 gives 96 and so 64, and dpi 120 gives 24.
        dxSmall = (dpi * 32) / 160;
        if (dxSmall >= 128) {
        	dxSmall = 128;
        }
        else if (dxSmall < 128 && dxSmall >= 64) {
        	dxSmall = 64;
        }
        else if (dxSmall < 64 && dxSmall >= 48) {
        	dxSmall = 48;
        }
        else if (dxSmall < 48 && dxSmall >= 32) {
        	dxSmall = 32;
        }
        else {
        	dxSmall = 24;
        }
	}

	public static GSODataImageProvider getInstance() {
		if (_singleton == null) {
			_singleton = new GSODataImageProvider(true);
		}
		return(_singleton);
	}

	public static GSODataImageProvider getThemeInstance() {
		if (_themeSingleton == null) {
			_themeSingleton = new GSODataImageProvider(false);
		}
		return(_themeSingleton);
	}

	public void setContext(Context context) {
		_context = context;
	}

	/**
	 * Deletes the disk copy of each key before emptying the map, but only when storage is writable
	 * and this instance caches to disk.
	 */
	private synchronized void clearMap(Map<String,Bitmap> themeImages, boolean hasIntStorage) {
        for (Map.Entry<String,Bitmap> entry : themeImages.entrySet()) {
        	 String imageUrl = entry.getKey();
        	 // eliminate locally cached as well, to save user space
        	 if (hasIntStorage && _cacheBitmaps) {
        		 File file = cacheFile(imageUrl);
        		 if (file != null) {
        			 file.delete();
        		 }
        	 }
        }

		// clear collection
		themeImages.clear();
	}

	public void clear() {
		// check to see if we have storage
        boolean hasIntStorage = false;
        // Only MEDIA_MOUNTED counts here, not read-only, because clearMap deletes files.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { 
          hasIntStorage = true;
        }
        clearMap(_imageMap, hasIntStorage);
        clearMap(_volatileImageMap, hasIntStorage);
		_downloading.clear();
	}

	public boolean hasBitmap(String imageUrl) {
		boolean ret;

		ret = _imageMap.containsKey(imageUrl);
		if (!ret) {
			ret = _volatileImageMap.containsKey(imageUrl);
		}
		return(ret);
	}

	private Map<String,Bitmap> fetchMap(boolean volatileBitmap) {
		return volatileBitmap ? _volatileImageMap : _imageMap;
	}

	public void add(String imageUrl, Bitmap bitmap) {
	    add(imageUrl,bitmap,false);
	}

	public void add(String imageUrl, Bitmap bitmap, boolean volatileBitmap) {
		Map<String,Bitmap> imageMap = fetchMap(volatileBitmap);
		// The first bitmap stored for a URL is kept and later adds are ignored, while a finished
		// DownloadImageTask uses put and overwrites.
		if (!imageMap.containsKey(imageUrl)) {
			imageMap.put(imageUrl, bitmap);
		}
	}
	
	public String smallBitmapUrl(String imageUrl) {
		// Swaps every "32.png" for the density size, so with dxSmall 64 "icons/star32.png" becomes
		// "icons/star64.png"; a URL without that suffix is returned unchanged.
		return imageUrl.replace("32.png", Integer.toString(dxSmall) + ".png");
	}

	public Bitmap smallBitmapForUrl(String imageUrl) {
		return(smallBitmapForUrl(imageUrl,false));
	}
	
	public Bitmap bitmapForUrl(String imageUrl) {
		return(bitmapForUrl(imageUrl,false));
	}

	public Bitmap smallBitmapForUrl(String imageUrl, boolean volatileBitmap) {
		String smallUrl = smallBitmapUrl(imageUrl);
		return(bitmapForUrl(smallUrl,volatileBitmap));
	}

	private Bitmap _bitmapForUrl(String imageUrl, boolean volatileBitmap, boolean skipLocalLoad) {
		Bitmap ret = null;
		
		if (imageUrl == null) {
			return null;
		}
		
		// The persistent map is always checked first, and the volatile map only on request. A
		// download is then stored in whichever map was read last, so volatile requests fill the
		// volatile map.
		Map<String,Bitmap> imageMap = fetchMap(false);
		ret = imageMap.get(imageUrl);
		if (volatileBitmap && ret == null) {
			imageMap = fetchMap(volatileBitmap);
			ret = imageMap.get(imageUrl);
		}
		if (ret == null) {
			ret = _downloadImage(imageUrl, skipLocalLoad);
			if (ret != null) {
				imageMap.put(imageUrl, ret);
			}
		}

		return ret;
	}
	
	public Bitmap bitmapForUrl(String imageUrl, boolean volatileBitmap) {
		return _bitmapForUrl(imageUrl, volatileBitmap, false /*don't skip load*/);
	}

	public Bitmap downloadBitmapIfNeeded(String imageUrl, boolean volatileBitmap) {
		// With disk caching on, this returns null when the file already exists, since it only
		// makes sure a copy is on disk and does not load it.
		return _bitmapForUrl(imageUrl, volatileBitmap, true); // skip load
	}
	
	private Bitmap _downloadImage(String imageUrl, boolean skipLocalLoad) {
		Bitmap bitmap = null;
		
		if (_cacheBitmaps) {
			if (skipLocalLoad) {
				if (cachedBitmapExists(imageUrl)) {
					return null;
				}
			} else {
				bitmap = bitmapFromCache(imageUrl);
				if (bitmap != null) {
					return bitmap;
				}
			}
		}
		try {
			URL url = new URL(GSOGlobals.img_base_url + imageUrl);
			URLConnection connection = url.openConnection();
			HttpURLConnection httpConnection = (HttpURLConnection)connection;

			// Only status 200 is decoded; any other status, a failed connection or an undecodable
			// body leaves bitmap null.
			if (httpConnection.getResponseCode() == 200) {
				InputStream in = httpConnection.getInputStream();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
				// An answer that is no image is not written, so a later call asks for it again.
				if(_cacheBitmaps && bitmap != null){
					cacheBitmap(imageUrl,bitmap);
				}
			}
			httpConnection.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	public Bitmap asyncBitmapForUrl(String imageUrl, IGSOImageCallback callback) {
	    return asyncBitmapForUrl(imageUrl,callback,false);
	}

	public Bitmap asyncSmallBitmapForUrl(String imageUrl, IGSOImageCallback callback) {
        return asyncSmallBitmapForUrl(imageUrl,callback,false);
    }

	public Bitmap asyncBitmapForUrl(String imageUrl, IGSOImageCallback callback, boolean volatileBitmap) {
		Bitmap ret = null;

		Map<String,Bitmap> imageMap = fetchMap(false);
		ret = imageMap.get(imageUrl);
		if (volatileBitmap && ret == null) {
			imageMap = fetchMap(volatileBitmap);
			ret = imageMap.get(imageUrl);
		}
		if (ret == null) {
			// Only volatile requests read the disk copy here, on the caller's thread, and a hit is
			// returned without being put into a map. Non-volatile requests leave the disk read to
			// the background task.
			if(volatileBitmap && _cacheBitmaps){
				ret = bitmapFromCache(imageUrl);
			}
			if(ret == null){
				// One task runs per URL at a time. A second caller for the same URL gets null, and
				// its callback is never registered, so only the first caller is told when the
				// download ends.
				if(!_downloading.contains(imageUrl)){
					_downloading.add(imageUrl);
					(new DownloadImageTask()).execute(new DownloadImageCall(imageUrl, callback, volatileBitmap));
				}
			}
		}

		return ret;
	}

	public Bitmap asyncSmallBitmapForUrl(String imageUrl, IGSOImageCallback callback, boolean volatileBitmap) {
		String smallUrl = smallBitmapUrl(imageUrl);
	    return asyncBitmapForUrl(smallUrl,callback,volatileBitmap);
	}

	private boolean cachedBitmapExists(String imageUrl){
		boolean exists = false;
		String state = Environment.getExternalStorageState();
		// Read-only storage is enough here because this only checks whether the file exists.
		if((Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) && (_context != null)){
			File file = cacheFile(imageUrl);
			exists = (file != null) && file.exists();
		}
		return exists;
	}

	private File cacheFile(String imageUrl) {
		File base = _context.getExternalFilesDir(null);
		File file = new File(base, imageUrl);
		try {
			// Both paths are made canonical so the file must stay inside the base folder. With
			// base /x/files, "a/b.png" gives /x/files/a/b.png and passes, while "../y" leaves the
			// folder and yields null. Adding the separator keeps /x/files2 from matching the
			// prefix /x/files. When there is no external folder, the current directory is the
			// base.
			String basePath = (base != null ? base : new File("")).getCanonicalPath();
			String filePath = file.getCanonicalPath();
			if (!filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		return file;
	}

	private Bitmap bitmapFromCache(String imageUrl){
		Bitmap bitmap = null;
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)){
			if(_context == null){
				return bitmap;
			}
			try{
				File file = cacheFile(imageUrl);
				if (file == null) {
					return null;
				}
				FileInputStream in = new FileInputStream(file);
				BufferedInputStream buf = new BufferedInputStream(in);
				// The whole file is read into memory and decoded in one step.
				byte[] bMapArray = new byte[buf.available()];
				buf.read(bMapArray);
				bitmap = BitmapFactory.decodeByteArray(bMapArray, 0,bMapArray.length);
				if(in != null){
					in.close();
				}
				if(buf != null){
					buf.close();
				}
				return bitmap;
			} catch (FileNotFoundException e){
			} catch (IOException e) {
			}
		}
		// Read from a path kept inside the cache folder, not from the URL taken as a path.
		File file = (_context != null) ? cacheFile(imageUrl) : null;
		// Reached when storage is not mounted or the read above threw.
		bitmap = (file != null && file.exists()) ? BitmapFactory.decodeFile(file.getPath()) : null;
		return bitmap;
	}

	private void cacheBitmap(String imageUrl, Bitmap bitmap){
		// Writing needs fully mounted storage, so on read-only storage the bitmap stays in memory
		// only.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && (_context != null)){
			try{
				File file = cacheFile(imageUrl);
				if (file == null) {
					return;
				}
				OutputStream stream = new FileOutputStream(file);
				// PNG is lossless, so the quality value 80 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 80, stream);
				stream.close();
			} catch(FileNotFoundException e){
				e.printStackTrace();
			} catch(IOException e){
				e.printStackTrace();
			}
		}
	}

	// store the call information for the download
	private class DownloadImageCall {
		/**
		 * Holds one async request's URL, callback and map choice, passed from asyncBitmapForUrl to
		 * DownloadImageTask.
		 */
		public String url;
		public IGSOImageCallback callback;
		public boolean volatileBitmap;

		public DownloadImageCall(String url, IGSOImageCallback callback, boolean volatileBitmap) {
			this.url = url;
			this.callback = callback;
			this.volatileBitmap = volatileBitmap;
		}
	}
	private class DownloadImageTask extends AsyncTask<DownloadImageCall, Void, Bitmap> {
		/**
		 * Set on the background thread and read in onPostExecute, which AsyncTask runs after
		 * doInBackground returns.
		 */
		private DownloadImageCall call;

		protected Bitmap doInBackground(DownloadImageCall... calls) {
			call = calls[0];
			// With disk caching on, this still reads an existing disk copy before going to the
			// network.
			Bitmap ret = _downloadImage(call.url,false /* always download */);
			// The URL is freed before onPostExecute stores the bitmap, so a request arriving in
			// between finds neither an entry nor a pending download and starts another task.
			_downloading.remove(call.url);
			return ret;
		}

		protected void onPostExecute(Bitmap result) {
			// On failure nothing is stored and no callback is made, so callers get no notice that
			// the download failed.
			if(result != null){
				Map<String,Bitmap> imageMap = fetchMap(call.volatileBitmap);
				imageMap.put(call.url, result);
				try {
					// An exception from the callback is caught and printed, so it does not
					// propagate out of onPostExecute.
					call.callback.onImageDownloadComplete(call.url,result);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}
}
