/*
 * Loads image thumbnails off the UI thread and caches them in memory and, optionally, on disk.
 * loadThumbnail shows a memory hit at once. On a miss it shows a placeholder and pushes a request
 * onto a shared stack that one background LoaderThread drains. The thread decodes a downscaled
 * bitmap through loadBitmap and stores it. It posts a BitmapDisplayTask to the UI thread only if
 * the view's tag still equals the requested path. The tasks stack is also the monitor that
 * loadThumbnail notifies and the thread waits on.
 */
package com.cyvotec.framework.activity.fileexplorer.filebrowser;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.cyvotec.framework.c.FileHelper;
import com.cyvotec.gwoneui.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

public class ImageLoader {

	public final static String BASE_DIR = Environment.getExternalStorageDirectory().getAbsoluteFile() + 
            "/NaonMobile";


	final int placeholderRes = R.drawable.ic_file_image;
	/**
	 * Keyed by image path; entries stay until clearCache recycles them.
	 */
	private HashMap<String, Bitmap> memoryCache = new HashMap<String, Bitmap>();

	private File cacheDir;
	private SharedPreferences prefs;

	private boolean diskCacheEnabled;
	TaskQueue queue;
	LoaderThread loaderThread;

	public ImageLoader(Context context) {
		queue = new TaskQueue();
		loaderThread = new LoaderThread();
		loaderThread.setPriority(Thread.NORM_PRIORITY - 1);

		// The disk cache goes under external storage when that is mounted, otherwise in the app's
		// cache directory.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			cacheDir = new File(BASE_DIR, "cache_img");
		else
			cacheDir = context.getCacheDir();
		if (!cacheDir.exists())
			cacheDir.mkdirs();

		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		diskCacheEnabled = prefs.getBoolean("cachefiles", true);

		diskCacheEnabled = FileBrowserPreferences.isCacheEnabled(context);

	}

	public void loadThumbnail(String url, Activity activity, ImageView imageView) {
		Bitmap cached;
		synchronized (memoryCache) {
			cached = memoryCache.get(url);
		}
		if (cached != null)
			imageView.setImageBitmap(cached);
		else {
			ImageRequest p = new ImageRequest(url, imageView);
			// Under the stack's lock, any older request for the same view is dropped before the
			// new one is pushed, so a reused view loads only its latest image. notifyAll then
			// wakes the waiting loader thread.
			synchronized (queue.tasks) {
				queue.removeTasksFor(imageView);
				queue.tasks.push(p);
				queue.tasks.notifyAll();
			}

			// The thread starts on the first cache miss; later calls find it already running.
			if (loaderThread.getState() == Thread.State.NEW)
				loaderThread.start();

			imageView.setImageResource(placeholderRes);
		}
	}

    /**
     * Looks first for a disk-cache file named by the MD5 of the path, then in the memory cache,
     * and only then decodes the original file.
     */
    static Bitmap loadBitmap(ImageLoader imageLoader, String url) {
        Bitmap bitmap = null;

        String fileName = String.valueOf(FileHelper.computeMd5(url));
        File f = new File(imageLoader.cacheDir, fileName);

        bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());

        if (bitmap == null) {
            synchronized (imageLoader.memoryCache) {
                if (imageLoader.memoryCache.containsKey(url))
                    bitmap = imageLoader.memoryCache.get(url);
            }

	        if (bitmap == null) {
	            try {
	            	File file = new File(url);
	            	InputStream in = null;
	            	try {
	            	in = new FileInputStream(file);
	            	// decode to get bitmap
	            	// width and height
	            	BitmapFactory.Options options = new BitmapFactory.Options();
	                // The first pass reads only the dimensions. The stream is then closed and
	                // reopened because that pass consumed it.
	                options.inJustDecodeBounds = true;
	                options.inSampleSize = 1;
	                
	                bitmap = BitmapFactory.decodeStream(in, null, options);

	                int height = options.outHeight;
	                int width = options.outWidth; 
	                
	                // where width or height exceeds
	                // 180 pixels it is resized and
	                // reloaded into BitmapFactory
	                int targetSize = 180;
	                if (height > targetSize || width > targetSize) {
	                	
	                	// width and height are halved
	                	// until they're smaller than 180
	                	int halveHeight = height/2;
	                	int halveWidth = width/2;
	                	
	                	int inSampleSize = 1;
	                	
	                	// inSampleSize doubles while both halved sides divided by it stay at least
	                	// 180. Example: for 1000x800 the halves are 500x400; 2 gives 250x200, 4
	                	// gives 125x100 and stops, so inSampleSize is 4 and the decoded bitmap is
	                	// 250x200.
	                	while ((halveHeight/inSampleSize) >= targetSize && (halveWidth/inSampleSize) >= targetSize) {
	                	    inSampleSize *= 2;
	                	}
	                    options.inSampleSize = inSampleSize;
	                	
	                }
	                options.inJustDecodeBounds = false;
	                
	                if (bitmap != null)
		                bitmap.recycle();
	                
	                in.close();
	                
	                in = new FileInputStream(file);
	                
	                bitmap = BitmapFactory.decodeStream(in, null, options);
	                
	                System.gc();
	            	} catch (Exception e) {
	            		e.printStackTrace();
	            	} finally {
				    try {
				        if (in != null) {
				            in.close();
				        }
				    } catch (IOException e) {
				    	e.printStackTrace();
				    }
				    // A successful decode goes into the memory cache here; the loader thread later
				    // puts it again under the same key.
				    if (bitmap != null) {
				        synchronized (imageLoader.memoryCache) {
				            imageLoader.memoryCache.put(url, bitmap);
				        }
				    }
				}
	            } catch (Exception e) {
	            	e.printStackTrace();
	            	return null;
	            }
	        }
        }
        return bitmap;
    }

	/**
	 * PNG is lossless, so the quality 85 is ignored. Errors are swallowed. The file goes under
	 * cacheDir, where loadBitmap reads it.
	 */
	public void saveToDisk(Bitmap bitmap, String url) {
		try {
			File file = new File(cacheDir, String.valueOf(FileHelper.computeMd5(url)));
			FileOutputStream fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 85, fos);
			fos.flush();
			fos.close();
		} catch (Exception e) {
		}
	}

	public void clearCache() {
		// Recycles every cached bitmap, then empties the map, so later loads decode again from
		// disk or from the source file.
		if (memoryCache != null) synchronized (memoryCache) {
			Iterator<String> it = memoryCache.keySet().iterator();
			while(it.hasNext()){
				String key = it.next();
				Bitmap map = memoryCache.get(key);
				if (map != null)
					map.recycle();
			}

			memoryCache.clear();
		}
		System.gc();
	}

	/**
	 * A stack, so the most recent request is served first.
	 */
	class TaskQueue {
		private Stack<ImageRequest> tasks;

		public TaskQueue() {
			tasks = new Stack<ImageRequest>();
		}

		/**
		 * Advances the index only when nothing was removed, because a removal shifts the next
		 * element into the same slot.
		 */
		public void removeTasksFor(ImageView imageView) {
			int i = 0;
			while (i < tasks.size()) {
				if (tasks.get(i).view == imageView)
					tasks.remove(i);
				else
					++i;
			}
		}
	}

	class LoaderThread extends Thread {
		@Override
		public void run() {
			try {
				// Waits on the stack's monitor while it is empty and loads one request per pass.
				// It exits when interrupted, either during the wait or at the end of a pass.
				while (true) {
					synchronized (queue.tasks) {
						if (queue.tasks.size() == 0) {
							queue.tasks.wait();
						}
					}

					if (queue.tasks.size() != 0) {
						ImageRequest task;

						synchronized (queue.tasks) {
							task = queue.tasks.pop();
						}

						Bitmap bmp = loadBitmap(ImageLoader.this, task.url);
						if (diskCacheEnabled)
							saveToDisk(bmp, task.url);

						if (bmp != null) {
							synchronized (memoryCache) {
								memoryCache.put(task.url, bmp);
							}
						}
						// The view's tag must still equal the request path; a view reused for
						// another file in the meantime is left alone.
						String tag = (String) task.view.getTag();
						if (tag.equals(task.url)) {
							BitmapDisplayTask bdt = new BitmapDisplayTask(bmp, task.view);
							// The view's context is cast to Activity so the bitmap is set on the
							// UI thread.
							Activity a = (Activity) task.view.getContext();
							a.runOnUiThread(bdt);
						}
					}

					if (Thread.interrupted())
						break;
				}
			} catch (InterruptedException e) {
			}
		}
	}


	class BitmapDisplayTask implements Runnable {
		Bitmap bitmap;
		ImageView imageView;

		public BitmapDisplayTask(Bitmap bitmap, ImageView imageView) {
			this.bitmap = bitmap;
			this.imageView = imageView;
		}

		@Override
		public void run() {
			// A null bitmap, when decoding failed, falls back to the placeholder.
			if (bitmap != null)
				imageView.setImageBitmap(bitmap);
			else
				imageView.setImageResource(placeholderRes);
		}
	}

	private class ImageRequest {
		public String url;
		public ImageView view;

		public ImageRequest(String url, ImageView imageView) {
			this.url = url;
			this.view = imageView;
		}
	}
}
