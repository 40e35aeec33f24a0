/*
 * Loads bitmaps for URLs either into ImageViews, showing a scaled placeholder while work is
 * pending, or into an IconDownloadListener. An optional ImageCache is checked on the caller's
 * thread for memory hits and in a worker task for disk hits before any download. Each load becomes
 * a Request on mRequestQueue, the queue handed to the ImageFetchThread started in the constructor.
 * For views, the Request rides on an AsyncDrawable set as the view's drawable, so a later load on
 * the same view can find and cancel the earlier task, and a finished task binds only while the
 * view still carries its Request. clearBitmap and clearAll release bitmaps, the cache and the
 * fetch thread.
 */
package net.talveren.asdk.core.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.http.HeaderIterator;

import net.talveren.asdk.api.IconDownloadListener;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.concurrent.Task;
import net.talveren.asdk.core.request.BitmapClient;
import net.talveren.asdk.core.request.OnResponseCallback;

public class ImageFetcher {

	static final String TAG = ImageFetcher.class.getSimpleName();

	public static final int IO_BUFFER_SIZE_BYTES = 1024;
	private Context mContext;
	/**
	 * Optional; every read and write below checks for null, so without a cache each load downloads
	 * again and getBitmap always returns null.
	 */
	private ImageCache mImageCache = null;
	private ImageFetchThread mImageFetchThread;
    /**
     * True, the default, makes ImageDownloader call oauthForceSync; false makes it call
     * oauthForceSyncNoneAuth.
     */
    private boolean mIs3Leg = true;
	private BitmapWorkerTask mBitmapTask;
	/**
	 * Scaled placeholder bitmaps keyed by resource id, width and height; a key is decoded once and
	 * reused until clearBitmap drops its bitmap.
	 */
	private final Hashtable<String, Bitmap> mLoadingImages = new Hashtable<String, Bitmap>(2);
	/**
	 * Shared with the fetch thread built on it in each constructor; tasks call
	 * notifyCompleteRequest on it, and cancelled view loads are taken out with removeRequest.
	 */
	private RequestQueue mRequestQueue =  new RequestQueue();
	
	public ImageFetcher(Context context){
		mContext = context;
		mImageFetchThread = new ImageFetchThread(mRequestQueue);
		mImageFetchThread.start();
	}

	public ImageFetcher(Context context, boolean is3Leg){
		mContext = context;
        mIs3Leg = is3Leg;
		mImageFetchThread = new ImageFetchThread(mRequestQueue);
		mImageFetchThread.start();
	}
	
	public ImageFetcher setImageCache(ImageCache imageCache) {
		mImageCache = imageCache;
		return this;
	}
	
    /**
     * Returns true when the view has no pending request, or its task was loading other data and is
     * now cancelled and dequeued; false means the same data is in flight. Since data is set only
     * once doInBackground starts, a task still waiting in the queue never counts as the same work,
     * so asking twice for one URL cancels the queued task and queues a new one.
     */
    private boolean cancelPotentialWork(Object data, ImageView imageView) {
        final Request request = getBitmapRequest(imageView);

        if (request != null) {
                ImageViewBitmapWorkerTask task = (ImageViewBitmapWorkerTask) request.getTask();
            if (task != null) {
                final Object taskData = task.data;
                if (taskData != null && taskData.equals(data)) {
                    // The same work is already in progress.
                    return false;
                }
                task.cancel(true);
                mRequestQueue.removeRequest(request);
                GLog.d(TAG, "cancelled " + taskData);
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }
	
	/**
	 * Loads one URL for one ImageView at the given size; the view is held weakly so a queued task
	 * does not keep it alive.
	 */
	private class ImageViewBitmapWorkerTask extends Task<String, Void, Bitmap> {
	    private final WeakReference<ImageView> mImageViewReference;
	    private Object data;
	    private int mWidth;
	    private int mHeight;
	    
	    public ImageViewBitmapWorkerTask(ImageView imageView, int width, int height) {
	    	mImageViewReference = new WeakReference<ImageView>(imageView);
	    	mWidth = width;
	    	mHeight = height;
	    }
	    
	    @Override
	    protected Bitmap doInBackground(String... params) {
	        // Recorded here so cancelPotentialWork can compare it with a newer request for the
	        // same view.
	        data = params[0];
	        final String dataString = String.valueOf(data);
	        Bitmap bitmap = null;
	
	        // Skips disk and network once the view has been rebound to another request, since the
	        // result could never be shown. Without an image cache only the network is tried.
	        if (!isCancelled() && getAttachedImageView() != null) {
	            if (mImageCache != null) {
	                bitmap = mImageCache.getFromDisk(dataString);
	            }
	            if (bitmap == null) {
		            bitmap = processBitmap(dataString, mWidth, mHeight);
				}
	        }
	        if (bitmap != null && mImageCache != null) {
	            mImageCache.put(dataString, bitmap);
	        }
	
	        return bitmap;
	    }
	
	    @Override
	    protected void onPostExecute(Bitmap bitmap) {
	        // Read before the cancel check; null when the view was collected or now carries
	        // another request, in which case the bitmap is dropped but the queue is still
	        // notified.
	        final ImageView imageView = getAttachedImageView();
	        if (!isCancelled()) {
	            mRequestQueue.notifyCompleteRequest();
	            if (bitmap != null && imageView != null) {
	                imageView.setImageBitmap(bitmap);
	            }
	        }
	    }
	
	    /**
	     * Returns the view only while its drawable is an AsyncDrawable whose request holds this
	     * very task.
	     */
	    private ImageView getAttachedImageView() {
	        final ImageView imageView = mImageViewReference.get();
	        final Request request = getBitmapRequest(imageView);
	
	        if (request != null && this == request.getTask() && imageView != null) {
	            return imageView;
	        }
	
	        return null;
	    }
	}
	
    /**
     * A custom Drawable that will be attached to the imageView while the work is in progress.
     * Contains a reference to the actual worker task, so that it can be stopped if a new binding is
     * required, and makes sure that only the last started worker task can bind its result.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        private Request mRequest;
        
        public AsyncDrawable(Resources res, Bitmap bitmap, Request request) {
            super(res, bitmap);
            mRequest = request;
        }
        
        public Request getRequest() {
            return mRequest;
        }
    }
    
    /**
     * Null for a null view or for any other drawable, such as a bitmap already bound.
     */
    private static Request getBitmapRequest(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getRequest();
            }
        }
        return null;
    }
	
    private boolean isValidUrl(String urlString) {
		return !TextUtils.isEmpty(urlString) && urlString.startsWith("http");
	}
	
	/**
	 * The memory cache is read on the caller's thread. cancelPotentialWork runs before the hit is
	 * used, so even a hit cancels a pending task for another URL on this view; if the same URL is
	 * already loading and the cache misses, nothing changes.
	 */
	private void loadImage(String urlString, ImageView imageView, Bitmap loadingBitmap, int width, int height) {
		Bitmap bitmap = null;
		if (mImageCache != null) {
			bitmap = mImageCache.getFromMemCache(urlString);
		}
		if (cancelPotentialWork(urlString, imageView) && bitmap == null) {
			ImageViewBitmapWorkerTask task = new ImageViewBitmapWorkerTask(imageView, width, height);
			Request request = new Request(urlString, task);
			AsyncDrawable drawable = new AsyncDrawable(mContext.getResources(), loadingBitmap, request);
		    if(imageView != null){
		    	imageView.setImageDrawable(drawable);
		    }
		    mRequestQueue.putRequest(request);
	    } else if (bitmap != null && imageView != null) {
	    	imageView.setImageBitmap(bitmap);
	    }
	}
		
	/**
	 * Builds or reuses a placeholder from resId scaled toward width by height, then loads the URL
	 * into the view; an invalid URL is logged and the view is left untouched.
	 */
	public void loadImage(String urlString, ImageView imageView, int resId, int width, int height) {
		GLog.d(TAG, "request       : " + urlString);
		if (!isValidUrl(urlString)) {
			GLog.e(TAG, "invalid       : " + urlString);
			return;
		}
		// The parts are joined with separators, so 1,23,4 and 12,3,4 give different keys.
		String key = String.valueOf(resId) + "_" + String.valueOf(width) + "_" + String.valueOf(height);
		if (!mLoadingImages.containsKey(key)) {
			try {
				Bitmap src = null;
				try {
					src = BitmapFactory.decodeResource(mContext.getResources(), resId);
				} catch (Resources.NotFoundException e) {
					GLog.printStackTrace(TAG, e);
				}
				// If decoding failed nothing is stored, a null placeholder is passed on, and the
				// next call with this key tries to decode again.
				if (src != null) {
					int srcW = src.getWidth();
					int srcH = src.getHeight();
					// Create a matrix for the scaling and add the scaling data
					Matrix matrix = new Matrix();
					float scaleWidth = 1;
					float scaleHeight = 1;
					// Both factors divide by the longer source side: a 200x100 resource with a
					// 100x100 target gets 0.5 and 0.5 and becomes 100x50, keeping its shape only
					// when width equals height.
					if (srcW > srcH) {
						scaleWidth = ((float) width) / srcW;
						scaleHeight = ((float) height) / srcW;
					} else {
						scaleWidth =((float) width) /srcH;
						scaleHeight =((float) height) /srcH;
					}
					matrix.postScale(scaleWidth, scaleHeight);
					Bitmap dest = Bitmap.createBitmap(src, 0, 0, srcW, srcH, matrix, true);
					mLoadingImages.put(key, dest);
				}
			} catch (Resources.NotFoundException e) {
				GLog.printStackTrace(TAG, e);
			}
		}
		loadImage(urlString, imageView, mLoadingImages.get(key), width, height);
	}

	/**
	 * A memory hit calls onSuccess at once on the caller's thread; otherwise a request is queued
	 * with size 0, so the bitmap is not scaled. These requests are never deduplicated or
	 * cancelled, and mBitmapTask holds only the latest task.
	 */
	public void loadImage(String urlString, IconDownloadListener listener) {
		Bitmap bitmap = null;
		if (mImageCache != null) {
			bitmap = mImageCache.getFromMemCache(urlString);
		}
		if (bitmap != null) {
			if (listener != null) {
				listener.onSuccess(bitmap);
			}
		} else {
			mBitmapTask = new BitmapWorkerTask(urlString, 0, 0, listener);
			Request request = new Request(urlString, mBitmapTask);
		    mRequestQueue.putRequest(request);
		}
	}

	/**
	 * Tries the disk tier before memory; null when neither holds the URL or no cache was set.
	 */
	public Bitmap getBitmap(String urlString) {
		if (mImageCache == null) {
			GLog.e(TAG, "ImageChace is null. Must instantiate first.");
			return null;
		}
		Bitmap bitmap = mImageCache.getFromDisk(urlString);
		if (bitmap == null) {
			bitmap = mImageCache.getFromMemCache(urlString);
		}
		return bitmap;
	}

	private class BitmapWorkerTask extends Task<String, Void, Bitmap> {
	    private String mUrl;
	    private int mWidth;
	    private int mHeight;
	    private IconDownloadListener mListener;
	    
	    public BitmapWorkerTask(String url, int width, int height, IconDownloadListener listener) {
	    	mUrl = url;
	    	mWidth = width;
	    	mHeight = height;
	    	mListener = listener;
	    }
	    
	    @Override
	    protected Bitmap doInBackground(String... params) {
	        Bitmap bitmap = null;
	        // Unlike the view task, a cancelled task skips only the disk read and still downloads.
	        if (mImageCache != null && !isCancelled()) {
	            bitmap = mImageCache.getFromDisk(mUrl);
	        }
	        if (bitmap == null) {
	            bitmap = processNoScaleBitmap(mUrl, mWidth, mHeight);
	        }
	        if (bitmap != null && mImageCache != null) {
	            mImageCache.put(mUrl, bitmap);
	        }
	
	        return bitmap;
	    }
	
	    @Override
	    protected void onPostExecute(Bitmap bitmap) {
	        if (!isCancelled()) {
	            mRequestQueue.notifyCompleteRequest();
	            // Any null result reports status 500; the listener hears nothing when the task was
	            // cancelled.
	            if (bitmap == null && mListener != null) {
	            	mListener.onFailure(500, null, "Failure on retreival of the Bitmap");
	            } else if (mListener != null) {
	            	 mListener.onSuccess(bitmap);
	            }
	        }
	    }
	}
	
	/**
	 * Downloads and applies the same longer-side scaling as the placeholder; null when the
	 * download yields nothing.
	 */
	private Bitmap processBitmap(String urlString, int width, int height) {
		Bitmap dest = null;
		Bitmap src = new ImageDownloader(mIs3Leg).download(urlString);
		if (src != null) {
			int srcW = src.getWidth();
			int srcH = src.getHeight();
			// Create a matrix for the scaling and add the scaling data
			Matrix matrix = new Matrix();
			float scaleWidth = 1;
			float scaleHeight = 1;
			if (srcW > srcH) {
				scaleWidth = ((float) width)/srcW;
				scaleHeight = ((float) height)/srcW;
			} else {
				scaleWidth = ((float) width)/srcH;
				scaleHeight = ((float) height)/srcH;
			}
			matrix.postScale(scaleWidth, scaleHeight);
			dest = Bitmap.createBitmap(src, 0, 0, srcW, srcH, matrix, true);
			GLog.d(TAG, "download from : " + urlString);
		}
		return dest;
	}

	private Bitmap processNoScaleBitmap(String urlString, int width, int height) {
		Bitmap src = new ImageDownloader(mIs3Leg).download(urlString);
		if (src != null) {
			GLog.d(TAG, "download from : " + urlString);
			// Scaled to exactly width by height only when both are positive; the listener path
			// passes 0 and 0 and gets the bitmap as downloaded.
			if (width > 0 && height > 0) {
				return Bitmap.createScaledBitmap(src, width, height, true);
			}
		}
		return src;
	}
	
	/**
	 * download returns whatever the callback stored in mBitmap by the time the client call
	 * returns, so a failure leaves null; volatile makes a store from the callback's thread visible
	 * to the returning thread.
	 */
	class ImageDownloader {
		volatile Bitmap mBitmap;
        private boolean mIs3Leg = true;
		
		public ImageDownloader(boolean is3Leg) {
			super();
            mIs3Leg = is3Leg;
		}

		public Bitmap download(final String urlString) {
			// Reset first so a reused instance cannot return an earlier result.
			mBitmap = null;
			final BitmapClient client = new BitmapClient();
			Map<String, Object> params = new HashMap<String, Object>();
			// The cookie CookieManager holds for this URL is sent under the key cookie.
			params.put("cookie", CookieManager.getInstance().getCookie(urlString));
			GLog.d(TAG, "download start " + urlString);
			if(mIs3Leg){
				client.oauthForceSync(urlString, 0, params,
						new OnResponseCallback<Bitmap>() {
							@Override
							public void onFailure(int statusCode,
									HeaderIterator headers, String body) {
								GLog.d(TAG, "downlaod fail " + urlString);
							}
	
							@Override
							public void onSuccess(int statusCode,
									HeaderIterator headers, Bitmap body) {
								ImageDownloader.this.mBitmap = body;
								GLog.d(TAG, "downlaod success " + urlString);
							}
						});
			}else{
				client.oauthForceSyncNoneAuth(urlString, 0, params,
						new OnResponseCallback<Bitmap>() {
							@Override
							public void onFailure(int statusCode,
									HeaderIterator headers, String body) {
								GLog.d(TAG, "downlaod fail " + urlString);
							}
	
							@Override
							public void onSuccess(int statusCode,
									HeaderIterator headers, Bitmap body) {
								ImageDownloader.this.mBitmap = body;
								GLog.d(TAG, "downlaod success " + urlString);
							}
						});
			}

			return mBitmap;
		}
	}
	
	/**
	 * Recycles every bitmap found under the view tree, and drops it from the memory cache and
	 * mLoadingImages, so the next load of its URL or placeholder makes a new one.
	 */
	public void clearBitmap(final View view) {
	    // Only children of a ViewGroup are visited, so passing an ImageView itself does nothing;
	    // nested groups are walked recursively.
	    if (view instanceof ViewGroup) {
	    	final ViewGroup root = (ViewGroup) view;
		    final int count = root.getChildCount();
		    for (int i = 0; i < count; ++i) {
		        final View childView = root.getChildAt(i);
		        
		        if (childView instanceof ViewGroup) {
		            clearBitmap(childView);
		        } else if (childView instanceof ImageView) {
		            final ImageView imageView = (ImageView)childView;
		            final Drawable drawable = imageView.getDrawable();
		            // Detached before the bitmap is recycled so the view never draws a recycled
		            // bitmap. An AsyncDrawable is a BitmapDrawable, so a placeholder still on
		            // screen is recycled and dropped from mLoadingImages too.
		            imageView.setImageDrawable(null);
		            if (drawable instanceof BitmapDrawable) {
		            	final Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
		            	if (bitmap != null && !bitmap.isRecycled()) {
		            		// Dropped from the placeholders and the memory cache first, so no later
		            		// load sets the recycled bitmap on a view.
		            		mLoadingImages.values().removeAll(Collections.singleton(bitmap));
		            		if (mImageCache != null) {
		            			mImageCache.removeFromMemCache(bitmap);
		            		}
			            	bitmap.recycle();
		            	}
		            }
		        }
		    }
	    }
	}
	
	/**
	 * Closes the cache and asks the fetch thread to finish; no method here starts the thread
	 * again.
	 */
	public void clearAll() {
	    if(mImageCache != null){
	    	mImageCache.close();
	    }
	    mImageFetchThread.requestFinish();
	}
}
