/*
 * Runs on a background thread started by NaviBarView.setButtonParams. It first waits until none of
 * the six navigation buttons is still loading an image. It then computes a width and height for
 * each button into navi.sizes and passes them to each button's updateSize. A button with a loaded
 * image is scaled to the bar's height, keeping its aspect ratio; any other button gets 0 by 0. If
 * the widths together overflow the bar, every loaded button shrinks by one shared factor, and the
 * new bar height is posted to the UI thread.
 */
package jp.co.norvitra.millionliveapk;

class ButtonLoadWaiter implements Runnable {
	final NaviBarView navi;
	final MainActivity activity;
	
	ButtonLoadWaiter(NaviBarView navi, MainActivity activity) {
		this.navi = navi;
		this.activity = activity;
	}
	
	@Override
	public void run() {
		boolean isNotComplete = false;
		do {
			DebugLog.log("Load thread waiting.");
			// 長いのでずっとロードしているなら休む
			if (isNotComplete) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
			isNotComplete = false;
			// ロードが完了していないのあれば終わるまで待つ
			for (int i=0; i<6; ++i) {
				if (navi.buttons[i].getLoadImageState() == NaviButton.LoadState.Loading) {
					DebugLog.log(" ....break ["+i+"]");
					isNotComplete = true;
					break;
				}
			}
		} while (isNotComplete);
		DebugLog.log("Load thread wait complete.");

		int naviHeight = navi.container.getHeight();
		int naviWidth = navi.container.getWidth();
		int sumWidth = 0;
		// ボタンの縮尺を計算、画像がないものは幅０で配置
		for (int i=0; i<6; ++i) {
			// 画像がある -> ButtonSizeを計上、ない -> 0
			if (navi.buttons[i].getLoadImageState() == NaviButton.LoadState.ImageLoaded) {
				// Example: a bar 100 high and a 200x50 source give a scale of 2.0, so the button
				// becomes 400 wide and 100 high.
				float scale = (float)naviHeight / (float)navi.buttons[i].getSrcHeight();
				navi.sizes[i].height = naviHeight;
				navi.sizes[i].width = (int)(scale * navi.buttons[i].getSrcWidth());
				sumWidth += navi.sizes[i].width;
			} else {
				navi.sizes[i].width = 0;
				navi.sizes[i].height = 0;
			}
		}
		// サイズが収まらない場合縮小する
		if (naviWidth < sumWidth) {
			// Example: widths summing to 1200 in a 960-wide bar give a scale of 0.8, so a 100-high
			// bar becomes 80 high and a 400-wide button becomes 320 wide.
			float scale = (float)naviWidth / (float)sumWidth;
			int height = (int)((float)naviHeight * scale);
			for (int i=0; i<6; ++i) {
				if (navi.buttons[i].getLoadImageState() == NaviButton.LoadState.ImageLoaded) {
					navi.sizes[i].height = height;
					navi.sizes[i].width = (int)((float)navi.sizes[i].width * scale);
				}
			}
			navi.postNaviHeight(activity, height);
		}
		// ボタンをさっき計算したサイズに変更して表示
		for (int i=0; i<6; ++i) {
			navi.buttons[i].updateSize(activity, navi.sizes[i].width, navi.sizes[i].height);
		}
	}
}
