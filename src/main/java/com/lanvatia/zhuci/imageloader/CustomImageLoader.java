/*
 * Loads images for views in three tiers: a process-wide LruCache, a folder of files named by the
 * URL's MD5, and downloads. display() runs on the main thread. It records the latest URL for each
 * view in mViewUrls, then either shows a cached bitmap or shows the default and queues load() on a
 * shared pool of three worker threads. The worker's result is posted back and applied only if
 * mViewUrls still maps the view to that URL, so recycled list rows never show an older request's
 * image.
 */
package com.lanvatia.zhuci.imageloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.lanvatia.zhuci.R;
import com.lanvatia.zhuci.helper.HttpUtil;

/**
 * Loads images from URLs into views. A bitmap in the memory cache shows at once; otherwise the
 * default image shows and a worker thread takes the bitmap from the file cache (a folder under the
 * app's cache folder, one file per URL) or downloads it (through HttpUtil's server rewrite),
 * caches it and sets it on the main thread, as the view's image or, after setBackground(true), as
 * its background. A view that has been given another URL in the meantime is left alone.
 */
public class CustomImageLoader {

	private static final String TAG = "CustomImageLoader";
	private static final String CACHE_FOLDER = "ImageCache";
	/** Decoded bitmaps are scaled down to at most this many pixels a side. */
	private static final int MAX_SIDE = 1024;

	/** Memory cache shared by all loaders, sized to an eighth of the heap (in KB). */
	private static final LruCache<String, Bitmap> sMemoryCache = new LruCache<String, Bitmap>(
			(int) Math.max(1024, Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			// Counts each bitmap in KB, at least 1, to match the cache's KB budget.
			return Math.max(1, value.getByteCount() / 1024);
		}
	};

	/**
	 * Shared by all loaders; daemon threads do not keep the process alive.
	 */
	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "ImageLoader");
			thread.setDaemon(true);
			return thread;
		}
	});

	private final Context mContext;
	private final File mCacheDir;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/** The URL each view was last asked to show. */
	private final Map<View, String> mViewUrls = Collections.synchronizedMap(new WeakHashMap<View, String>());
	private int mDefaultImgId = R.drawable.ic_topic_default_pic;
	private boolean mBackground = false;

	public CustomImageLoader(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mCacheDir = new File(context.getCacheDir(), CACHE_FOLDER);
	}

	/** The drawable shown while loading and when there is no image. */
	public void setDefaultImgId(int resId) {
		mDefaultImgId = resId;
	}

	/** true: images go into the view's background instead of its image. */
	public void setBackground(boolean background) {
		mBackground = background;
	}

	public void DisplayImage(String url, ImageView imageView) {
		display(url, imageView, true);
	}

	/** Like DisplayImage but with no network: shows only what is cached. */
	public void loadLocalImage(String url, ImageView imageView) {
		display(url, imageView, false);
	}

	/**
	 * Shows url in view: from memory at once, else the default image and then, on a worker
	 * thread, from the file cache or (when allowNetwork) the network.
	 */
	protected void display(final String url, final View view, final boolean allowNetwork) {
		if (view == null) {
			return;
		}
		// A missing URL is stored as "", so a result still arriving for the view's earlier URL no
		// longer matches and is dropped.
		mViewUrls.put(view, url == null ? "" : url);
		if (TextUtils.isEmpty(url)) {
			showDefault(view);
			return;
		}
		Bitmap cached = sMemoryCache.get(url);
		if (cached != null) {
			showBitmap(view, cached);
			return;
		}
		// The default image shows at once so a reused view does not keep its old picture while
		// loading.
		showDefault(view);
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// Runs off the main thread; a failed load leaves the default image in place.
				final Bitmap bitmap = load(url, allowNetwork);
				if (bitmap == null) {
					return;
				}
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Applied only if this view has not been given another URL since the
						// request.
						if (url.equals(mViewUrls.get(view))) {
							showBitmap(view, bitmap);
						}
					}
				});
			}
		});
	}

	/** Sets the bitmap as the view's image, or as its background (see setBackground). */
	protected void showBitmap(View view, Bitmap bitmap) {
		if (!mBackground && view instanceof ImageView) {
			((ImageView) view).setImageBitmap(bitmap);
		} else {
			view.setBackground(new BitmapDrawable(mContext.getResources(), bitmap));
		}
	}

	protected void showDefault(View view) {
		// A default id of 0 leaves the view's current image untouched.
		if (mDefaultImgId == 0) {
			return;
		}
		if (!mBackground && view instanceof ImageView) {
			((ImageView) view).setImageResource(mDefaultImgId);
		} else {
			view.setBackgroundResource(mDefaultImgId);
		}
	}

	/** Runs on a worker thread: file cache first, then the network. Null when neither has it. */
	private Bitmap load(String url, boolean allowNetwork) {
		// The cached file is read and written under the URL's MD5 name in the cache folder.
		File file = new File(mCacheDir, fileName(url));
		Bitmap bitmap = null;
		if (file.isFile()) {
			bitmap = decode(file);
		}
		// A cached file that fails to decode falls through to the network, and a good download
		// then overwrites it.
		if (bitmap == null && allowNetwork) {
			byte[] data = HttpUtil.downloadBytes(url);
			if (data != null) {
				bitmap = decode(data);
				if (bitmap != null) {
					// Only bytes that decode as an image are written to the file cache.
					save(file, data);
				} else {
					Log.w(TAG, "not an image: " + url);
				}
			}
		}
		if (bitmap != null) {
			// Filled from the worker thread; LruCache is thread-safe.
			sMemoryCache.put(url, bitmap);
		}
		return bitmap;
	}

	private static Bitmap decode(File file) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// Bounds-only pass: reads the width and height without loading the pixels.
		BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize(bounds);
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	private static Bitmap decode(byte[] data) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize(bounds);
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	private static int sampleSize(BitmapFactory.Options bounds) {
		int sample = 1;
		// Example: 3000x2000 needs sample 4 (750x500); at 2 the width is still 1500, above 1024.
		while (bounds.outWidth / sample > MAX_SIDE || bounds.outHeight / sample > MAX_SIDE) {
			sample *= 2;
		}
		return sample;
	}

	private void save(File file, byte[] data) {
		if (!mCacheDir.isDirectory() && !mCacheDir.mkdirs()) {
			return;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
		} catch (IOException e) {
			Log.w(TAG, "cannot cache " + file + ": " + e);
			// A partly written file is removed so it is not read as a cached image later.
			file.delete();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.w(TAG, "close failed", e);
				}
			}
		}
	}

	/** The cache file name of a URL: the MD5 of the URL in hex. */
	private static String fileName(String url) {
		try {
			// Hex MD5 gives a 32-character name that is safe as a file name for any URL.
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xFF));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException | IOException e) {
			// If hashing fails, the URL's hashCode is used as the name; it may be negative, giving
			// a name like "-123".
			return String.valueOf(url.hashCode());
		}
	}
}
