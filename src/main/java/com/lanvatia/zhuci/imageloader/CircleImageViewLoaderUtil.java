/*
 * Configures the shared Universal Image Loader instance for avatars. Configuration happens under a
 * class lock, so concurrent first calls initialise it only once. Every later call returns the same
 * loader and keeps the cache folder and options chosen by the first call.
 */
package com.lanvatia.zhuci.imageloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import android.content.Context;

import com.lanvatia.zhuci.R;
import com.lanvatia.zhuci.helper.HttpUtil;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

/**
 * Sets up the Universal Image Loader used for round avatars: once per process, with a disk cache
 * in the app's cache folder under the given name, the account icon as the stand-in image, and
 * downloads going through HttpUtil's server rewrite.
 */
public class CircleImageViewLoaderUtil {

	/**
	 * Returns the (initialised) UIL instance. The first call initialises it; the folder name of
	 * that call is the one used.
	 */
	public static ImageLoader initImageLoader(Context context, ImageLoader current, String cacheName) {
		// A loader passed by the caller is configured instead of the global one.
		ImageLoader loader = current != null ? current : ImageLoader.getInstance();
		synchronized (CircleImageViewLoaderUtil.class) {
			if (!loader.isInited()) {
				// The configuration outlives the screen, so it holds the application context, not
				// an activity.
				final Context appContext = context.getApplicationContext() != null
						? context.getApplicationContext() : context;
				// A null name uses the folder "UIL"; a mkdirs failure is not checked.
				File cacheDir = new File(context.getCacheDir(), cacheName == null ? "UIL" : cacheName);
				cacheDir.mkdirs();
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.showImageForEmptyUri(R.drawable.default_account_icon)
						.showImageOnFail(R.drawable.default_account_icon)
						.cacheInMemory(true)
						.cacheOnDisk(true)
						.build();
				ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(appContext)
						.diskCache(new UnlimitedDiskCache(cacheDir))
						.imageDownloader(new BaseImageDownloader(appContext) {
							@Override
							protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
								// Only the network fetch URL is rewritten; cache keys stay the URI
								// the caller passed.
								return super.getStreamFromNetwork(HttpUtil.rewriteUrl(imageUri), extra);
							}
						})
						.defaultDisplayImageOptions(options)
						.build();
				loader.init(config);
			}
		}
		return loader;
	}
}
