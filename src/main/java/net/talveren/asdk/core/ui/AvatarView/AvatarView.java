/*
 * Shows an avatar in an ImageView, either as a still bitmap or as an animated GIF. Each setGif
 * variant resets the state to undecoded and shows a first bitmap. Once play() sets playFlag,
 * onDraw calls decode(), which reads the source on a new thread into a GifDecoder and marks it
 * decoded. Later draws step the frame index by the decoder's per-frame delays and call invalidate
 * to keep redrawing. A URL source is looked up in the in-memory IOCache, then in the on-disk
 * FileCache, and is otherwise downloaded on a shared pool of five threads, after which the loader
 * posts decode() to the UI thread.
 */
package net.talveren.asdk.core.ui.AvatarView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HeaderIterator;

import net.talveren.asdk.R;
import net.talveren.asdk.api.GreeUser;
import net.talveren.asdk.api.IconDownloadListener;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.cache.FileCache;
import net.talveren.asdk.core.cache.IOCache;

public class AvatarView extends ImageView {
	private static final String TAG = "AvatarView.java";
	public static final int DECODE_STATUS_UNDECODE = 0;
	public static final int DECODE_STATUS_DECODING = 1;
	public static final int DECODE_STATUS_DECODED = 2;
	public static final int IMAGE_TYPE_UNKNOWN = 0;
	public static final int IMAGE_TYPE_STATIC = 1;
	public static final int IMAGE_TYPE_DYNAMIC = 2;

	/**
	 * Written by the decode thread, STATIC when the decoder reports a zero width or height and
	 * DYNAMIC otherwise, and read by onDraw on the UI thread, hence volatile.
	 */
	public volatile int imageType = IMAGE_TYPE_UNKNOWN;
	/**
	 * Moves from UNDECODE to DECODING in decode() and then to DECODED on the decode thread; every
	 * setGif variant sets it back to UNDECODE.
	 */
	public volatile int decodeStatus = DECODE_STATUS_UNDECODE;

	private Bitmap bitmap;
	private int width;
	private int height;
	private int resId;
	private String filePath;
	private boolean playFlag = false;
	volatile GifDecoder decoder;
	/**
	 * Start time in milliseconds of the frame now shown, used by onDraw to time the next frame
	 * change.
	 */
	volatile long time;
	/**
	 * Frame position in the decoder, wrapped into 0 to frameCount-1 by the increment and decrement
	 * helpers.
	 */
	private int index;
	IOCache ioCache = new IOCache();
	FileCache fileCache;
	// One pool for every avatar view, so its threads do not pile up as views are created.
	static final ExecutorService executorService = Executors.newFixedThreadPool(5);

	public AvatarView(Context context) {
		super(context);
		fileCache = new FileCache(context);
	}

	public AvatarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		fileCache = new FileCache(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (this.bitmap == null)
			return;
		if (this.decodeStatus == AvatarView.DECODE_STATUS_UNDECODE) {
			canvas.drawBitmap(this.bitmap, 0, 0, null);
			// Decoding starts only on the first draw after play(); until then the still first
			// bitmap is all that is shown.
			if (playFlag) {
				decode();
				this.invalidate();
			}
		} else if (decodeStatus == AvatarView.DECODE_STATUS_DECODING) {
			canvas.drawBitmap(this.bitmap, 0, 0, null);
			// Redraws keep coming until the decode thread sets DECODED.
			this.invalidate();
		} else if (decodeStatus == AvatarView.DECODE_STATUS_DECODED) {
			if (this.imageType == AvatarView.IMAGE_TYPE_STATIC) {
				canvas.drawBitmap(this.bitmap, 0, 0, null);
			} else if (this.imageType == AvatarView.IMAGE_TYPE_DYNAMIC) {
				if (playFlag) {
					long ms = System.currentTimeMillis();
					// time moves on by the delay rather than jumping to now, so frames keep their
					// pace: with time 1000, a delay of 100 and now 1150, time becomes 1100 and
					// index goes up one; at most one frame is skipped per draw.
					if (time + decoder.getDelay(index) < ms) {
						time = time + decoder.getDelay(index);
						this.incrementFrameIndex();
					}
					Bitmap bitmap = decoder.getFrame(index);
					if (bitmap != null) {
						canvas.drawBitmap(bitmap, 0, 0, null);
					}
					this.invalidate();
				} else {
					canvas.drawBitmap(decoder.getFrame(index), 0, 0, null);
				}
			} else {
				canvas.drawBitmap(this.bitmap, 0, 0, null);
			}
		}
	}

	private void decode() {
		// The old decoder is dropped and index reset before status becomes DECODING, so onDraw
		// does not read frames while the new decoder is built.
		this.release();// 销毁之前的GifDecoder变量
		this.index = 0;
		this.decodeStatus = AvatarView.DECODE_STATUS_DECODING;// 已经开始解析

		// 开启解析gif动画的线程
		new Thread() {

			@Override
			public void run() {
				// 解析出decoder
				decoder = new GifDecoder();
				// For a URL that is not yet cached, getInputStream() gives null and queues a
				// PhotosLoader, which runs decode() again once the download is stored.
				decoder.read(getInputStream());

				if (decoder.width == 0 || decoder.height == 0) {
					imageType = AvatarView.IMAGE_TYPE_STATIC;// 判断是否为静态图
				} else {
					imageType = AvatarView.IMAGE_TYPE_DYNAMIC;// 判断为动态图
				}
				AvatarView.this.postInvalidate();// 在UI线程中重新绘图

				// 初始化开始时间
				time = System.currentTimeMillis();
				// DECODED is set last, after imageType and time, since onDraw only uses decoder
				// and imageType in that state.
				decodeStatus = AvatarView.DECODE_STATUS_DECODED;
			}

		}.start();
	}

	public void stop() {
		this.playFlag = false;
		// Unlike pause(), stop also rewinds to the first frame.
		this.index = 0;
		this.invalidate();
	}

	public void pause() {
		this.playFlag = false;
		this.invalidate();
	}

	public void play() {
		// Restarting the clock gives the current frame its full delay instead of skipping frames
		// for the time spent paused.
		this.time = System.currentTimeMillis();
		this.playFlag = true;
		this.invalidate();
	}

	public void prevFrame() {
		if (AvatarView.this.decodeStatus == AvatarView.DECODE_STATUS_DECODED) {
			this.decrementFrameIndex();
			this.invalidate();
		}
	}

	public void nextFrame() {
		if (AvatarView.this.decodeStatus == AvatarView.DECODE_STATUS_DECODED) {
			this.incrementFrameIndex();
			this.invalidate();
		}
	}

	private void incrementFrameIndex() {

		this.index++;
		if (this.index >= this.decoder.getFrameCount()) {
			this.index = 0;
		}
	}

	private void decrementFrameIndex() {

		this.index--;
		if (this.index < 0) {
			this.index = this.decoder.getFrameCount() - 1;
		}

	}

	public void setDelay(int ms) {
		// Playback restarts from frame 0 with a fresh start time, because stop() resets index and
		// play() resets time.
		this.stop();
		if (this.decoder != null) {
			this.decoder.setDelay(ms);
		}
		this.play();
	}

	public void release() {
		this.decoder = null;
	}

	private void setGif(int resId, Bitmap bitmap) {
		// filePath is cleared so getInputStream() falls through to the raw resource.
		this.filePath = null;
		this.resId = resId;
		this.imageType = AvatarView.IMAGE_TYPE_UNKNOWN;
		this.decodeStatus = AvatarView.DECODE_STATUS_UNDECODE;
		this.playFlag = false;
		this.bitmap = bitmap;
		this.width = this.bitmap.getWidth();
		this.height = this.bitmap.getHeight();
		// The view is sized to the bitmap with LinearLayout parameters.
		this.setLayoutParams(new LinearLayout.LayoutParams(this.width, this.height));
	}

	private void setGif(String filePath, Bitmap bitmap) {
		this.resId = 0;
		this.filePath = filePath;
		this.imageType = AvatarView.IMAGE_TYPE_UNKNOWN;
		this.decodeStatus = AvatarView.DECODE_STATUS_UNDECODE;
		this.playFlag = false;
		this.bitmap = bitmap;
		// A missing or undecodable file gives no bitmap: nothing is drawn and the size stays.
		if (this.bitmap == null)
			return;
		this.width = this.bitmap.getWidth();
		this.height = this.bitmap.getHeight();
		this.setLayoutParams(new LinearLayout.LayoutParams(this.width, this.height));
	}

	private void setGif(AvatarGif avatarGif) {
		this.resId = 0;
		this.filePath = avatarGif.url;
		this.imageType = AvatarView.IMAGE_TYPE_UNKNOWN;
		this.decodeStatus = AvatarView.DECODE_STATUS_UNDECODE;
		this.playFlag = false;
		// The size comes from the AvatarGif, so the transparent placeholder below has the final
		// size before any image arrives.
		this.width = avatarGif.width;
		this.height = avatarGif.height;
		Bitmap bitmap = BitmapFactory.decodeStream(ioCache.get(avatarGif.url));
		if (bitmap != null) {
			this.bitmap = bitmap;
		} else {
			this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

			// Blank placeholder until the image is loaded
			this.bitmap.eraseColor(Color.TRANSPARENT);
			// The loader stores the downloaded stream in ioCache and then decodes, replacing the
			// placeholder.
			executorService.submit(new PhotosLoader(avatarGif.url));
		}
		this.setLayoutParams(new LinearLayout.LayoutParams(this.width, this.height));
	}

	public void setGif(int id) {
		setGif(id, BitmapFactory.decodeResource(this.getResources(), id));
	}

	public void setGif(String filePath) {
		setGif(filePath, BitmapFactory.decodeFile(filePath));
	}

	public void loadAvatar(GreeUser greeUser, int size) {
		AvatarGif gif = greeUser.createAvatarGif(size);
		// Avatars whose URL does not end in ".gif" bypass the GIF path and are shown as a
		// thumbnail bitmap through the listener.
		if (!gif.url.endsWith(".gif")) {
			greeUser.loadThumbnail(size, new IconDownloadListener() {

				@Override
				public void onFailure(int statusCode, HeaderIterator headers, String url) {
					AvatarView.this.setImageResource(R.drawable.ic_launcher);// 错误的情况
																				// 显示ic_launcher
				}

				@Override
				public void onSuccess(Bitmap bitmap) {
					AvatarView.this.setImageBitmap(bitmap);
				}
			});

		} else {
			AvatarView.this.setGif(greeUser.createAvatarGif(size));
		}
	}

	/**
	 * get a stream for the gif source, which may be a url, a plain file or a raw resource
	 * 
	 * @return the cached or local stream, or null while a url is being fetched in the background
	 */
	final InputStream getInputStream() {
		InputStream is = null;
		// Sources are tried in order: a URL, then a plain file path, then a raw resource when
		// resId is positive.
		if (filePath != null) {
			try {
				// throws if filePath is not a url, so it is read as a plain file
				new URL(filePath);
				is = ioCache.get(filePath);
				if (is != null)
					return is;
				executorService.submit(new PhotosLoader(filePath));
				return null;
			} catch (MalformedURLException e) {
				try {
					return new FileInputStream(new File(filePath));
				} catch (FileNotFoundException e1) {
				}
			}
		}

		// resId 0 means no resource, as the file and AvatarGif setters set it.
		if (resId > 0) {
			is = this.getContext().getResources().openRawResource(resId);
		}
		return is;
	}

	/**
	 * Task for the queue
	 */
	class PhotosLoader implements Runnable {

		String url;

		PhotosLoader(String url) {
			this.url = url;
		}

		@Override
		public void run() {
			// Gives the disk-cached file, or downloads it first.
			InputStream is = getInputStream(url);
			// A failed fetch decodes nothing: decode() would queue this loader again, without end.
			if (is == null)
				return;
			// Putting the stream in the memory cache lets the getInputStream() call made by
			// decode() find it.
			ioCache.put(url, is);
			// decode() drops the decoder that onDraw uses, so it runs on the UI thread, as does
			// invalidate().
			post(new Runnable() {

				@Override
				public void run() {
					decode();
					invalidate();
				}
			});
		}
	}

	/**
	 * Looks in the disk cache first; on a miss it downloads into the cache file and opens that
	 * file.
	 */
	private InputStream getInputStream(String url) {
		File f = fileCache.getFile(url);

		// from SD cache
		try {
			FileInputStream inputStream = new FileInputStream(f);
			if (inputStream != null)
				return inputStream;
		} catch (FileNotFoundException e) {
			GLog.e(TAG, e.getLocalizedMessage());
		}

		// from web
		InputStream inputStream = null;
		OutputStream os = null;
		Object conn = null;
		try {
			// Connect and read time out after 30 seconds each, and redirects are followed.
			conn = new URL(url).openConnection();
			((HttpURLConnection) conn).setConnectTimeout(30000);
			((HttpURLConnection) conn).setReadTimeout(30000);
			((HttpURLConnection) conn).setInstanceFollowRedirects(true);
			inputStream = ((HttpURLConnection) conn).getInputStream();
			os = new FileOutputStream(f);
			IOUtil.CopyStream(inputStream, os);
			os.close();
			inputStream.close();
			// the network stream is used up by the copy, so read back the cached file
			return new FileInputStream(f);
		} catch (Throwable ex) {
			GLog.e(TAG, ex.getLocalizedMessage());
			// A failed download leaves no partial file in the cache.
			f.delete();
			// OutOfMemoryError is caught here too, as a Throwable, and the memory cache is emptied
			// to free space.
			if (ex instanceof OutOfMemoryError)
				ioCache.clear();
			return null;
		} finally {
			try {
				if (os != null)
					os.close();
			} catch (IOException e) {
			}
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {
			}
			// The connection is closed on success and failure alike.
			if (conn != null)
				((HttpURLConnection) conn).disconnect();
		}
	}

	public static class AvatarGif {
		public String url;
		public int height;
		public int width;

		/**
		 * The constructor takes height before width.
		 */
		public AvatarGif(String url, int height, int width) {
			this.url = url;
			this.height = height;
			this.width = width;
		}
	}

	/**
	 * Empties both the in-memory and on-disk caches.
	 */
	public void clearCache() {
		ioCache.clear();
		fileCache.clear();
	}

}
