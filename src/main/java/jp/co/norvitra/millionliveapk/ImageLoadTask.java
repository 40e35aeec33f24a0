/*
 * Background task that downloads a navigation button's image from the URL passed as its first
 * parameter, reads the whole body into memory and decodes it twice. The first decode reads only
 * the bounds, to record the source size on the button. The second decode builds a bitmap
 * subsampled against the navigation bar's size. On success it stores the drawable, the URL and the
 * ImageLoaded state on the button. On any exception it closes whichever stream is still open and
 * calls button.reset().
 */
package jp.co.norvitra.millionliveapk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

class ImageLoadTask extends AsyncTask<String, Integer, Void> {

	final NaviButton button;
	
	ImageLoadTask(NaviButton button) {
		this.button = button;
	}

	protected Void loadImage(String... params) {
		String urlStr = params[0];
		InputStream is = null;
		ByteArrayOutputStream contentBuffer = null;

		// リソースロード
		try {
			URL url = new URL(urlStr);
			is = (InputStream) url.getContent();

			// http バッファに読み込む
			contentBuffer = new ByteArrayOutputStream();
			byte buf[] = new byte[1024];
			int len = 0;
			while((len = is.read(buf)) > 0) {
				contentBuffer.write(buf, 0, len);
			}
			is.close();
			is = null;
			contentBuffer.close();

			// http バッファを元にBitmapFactoryオプション設定でサイズだけ取得.
			byte[] httpContent = contentBuffer.toByteArray();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(httpContent, 0, httpContent.length, options);
			button.srcWidth = options.outWidth;
			button.srcHeight = options.outHeight;

			// 実際にはメニューバーより大きい画像を読み込む必要はないので、サイズだけ分かれば十分。
			final int divideX = button.srcWidth / button.navimenuBar.getNaviBarWidth();
			final int divideY = button.srcHeight / button.navimenuBar.getNaviBarHeight();

			// どちらの縮尺が小さい(中間にならずそのまま)か
			int bSample = Math.min(divideX, divideY);
			// 必要縮尺が1より小さくならないようにする
			if (bSample < 1) {
				bSample = 1;
			}
			
			options.inJustDecodeBounds = false;
			// BitmapFactory uses a power of two for inSampleSize, so a value of 3 decodes the same
			// as 2.
			options.inSampleSize = bSample;
			// ByteArray -> Bitmap に変換して保存しておく
			Bitmap bmp = BitmapFactory.decodeByteArray(httpContent, 0, httpContent.length, options);
			button.resourceName = urlStr;
			button.drawable = new BitmapDrawable(button.activity.getResources(), bmp);
			// A resourceId of -1 makes NaviButtonUpdater skip the resource branch and show the
			// drawable instead.
			button.resourceId = -1;
			button.loadState = NaviButton.LoadState.ImageLoaded;

			return null;
		} catch (Exception e) {
		}
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		if(contentBuffer != null) {
			try {
				contentBuffer.close();
			} catch (IOException e) {
			}
		}
    	button.reset();
		return null;
	}
	
	@Override
	protected Void doInBackground(String... params) {
		return loadImage(params);
	}
}
