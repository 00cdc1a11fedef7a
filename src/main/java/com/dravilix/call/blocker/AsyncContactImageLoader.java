/*
 * Supplies contact photos for list rows without blocking the main thread. A cache hit is returned
 * at once. Otherwise the default drawable is returned, the photo is read on one background thread,
 * and then it is cached and passed to the caller's ImageCallback from the main looper. The cache
 * is only written on the main thread, through mHandler.
 */
package com.dravilix.call.blocker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads contacts' photos by phone number off the main thread, and keeps them for later rows.
 */
public class AsyncContactImageLoader {

	private final Context mContext;
	private final Drawable mDefaultDrawable;
	private final HashMap<String, Drawable> mImageCache = new HashMap<String, Drawable>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * One thread, so photo loads run one after another in the order they are asked for.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	public AsyncContactImageLoader(Context context, Drawable defaultDrawable) {
		mContext = context;
		mDefaultDrawable = defaultDrawable;
	}

	/**
	 * Returns the cached photo, or the default one while the contact's photo loads; the loaded
	 * photo is then handed to the callback on the main thread.
	 */
	public Drawable loadDrawableForNumber(final String number, final ImageCallback callback) {
		Drawable cached = mImageCache.get(number);
		if (cached != null) {
			return cached;
		}
		mExecutor.execute(new Runnable() {
			public void run() {
				final Drawable drawable = loadPhoto(number);
				mHandler.post(new Runnable() {
					public void run() {
						// The default drawable is cached too when a number has no photo, so that
						// number is not looked up again.
						mImageCache.put(number, drawable);
						callback.imageLoaded(drawable, number);
					}
				});
			}
		});
		return mDefaultDrawable;
	}

	/** The contact's photo thumbnail, or the default when it has none. */
	private Drawable loadPhoto(String number) {
		// Index 2 of the lookup result is the thumbnail URI; it is null when no contact has the
		// number or the contact has no photo.
		String photoUri = ContactsManager.getContactNameThumbId(mContext, number)[2];
		if (photoUri != null) {
			try {
				InputStream in = mContext.getContentResolver().openInputStream(Uri.parse(photoUri));
				Drawable photo = Drawable.createFromStream(in, photoUri);
				in.close();
				if (photo != null) {
					return photo;
				}
			} catch (Exception e) {
				Log.w("AsyncContactImageLoader", "No photo for " + number, e);
			}
		}
		return mDefaultDrawable;
	}

	public interface ImageCallback {
		void imageLoaded(Drawable imageDrawable, String phoneNumber);
	}
}
