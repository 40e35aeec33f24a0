/*
 * Wraps one MediaPlayer built from a raw resource. Alongside it, the class tracks the left and
 * right volume, the fade-in targets, the fade durations in seconds and a loop limit. Every
 * playback operation becomes an integer request code and runs through handleRequest, which does
 * nothing once the player has been stopped and released. Fades run as blocking loops on the
 * calling thread and change the volume every 100 ms until they reach a bound. Fade targets,
 * durations and the loop limit must be set before soundFadeIn, soundFadeOut or soundPlay, because
 * those methods read them when they run.
 */
package net.talveren.asdk.core.webviewapp;

import android.content.Context;
import android.media.MediaPlayer;

import net.talveren.asdk.core.GLog;

/**
 * サウンド制御クラス
 */
public class WebViewAppSoundManager {
  // 共通の定数
  /** 1ループのスレッド遅延時間の閾値(ミリ秒) */
  private static final int THREAD_DELAY = 100;

  /** フェードイン時間の初期値 */
  protected static final float WVA_SM_DEFAULT_FADEIN_DURATION = 0;

  /** フェードアウト時間の初期値 */
  protected static final float WVA_SM_DEFAULT_FADEOUT_DURATION = 0;

  /** ループ再生回数の初期値(デフォルトでループになるよう-1) */
  protected static final int WVA_SM_DEFAULT_LOOPCOUNT = -1;
  
  /** Volumeの初期値 */
  protected static final float WVA_SM_DEFAULT_VOLUME = 1.0f;

  /** 最大ボリューム */
  protected static final float WVA_SM_MAX_VOLUME = 1.0f;

  /** 最小ボリューム */
  protected static final float WVA_SM_MIN_VOLUME = 0.0f;

  /** サウンド制御リクエストコード(MediaPlayerの再生開始) */
  private static final int REQ_START_EVENT = 1;

  /** サウンド制御リクエストコード(MediaPlayerの再生終了) */
  private static final int REQ_STOP_EVENT = 2;

  /** サウンド制御リクエストコード(サウンドのフェードイン) */
  private static final int REQ_FADEIN_EVENT = 3;

  /** サウンド制御リクエストコード(サウンドのフェードアウト) */
  private static final int REQ_FADEOUT_EVENT = 4;

  /** サウンド制御リクエストコード(音量設定) */
  private static final int REQ_SETVOLUME_EVENT = 5;

  /** サウンド制御リクエストコード(一時停止) */
  private static final int REQ_PAUSE_EVENT = 6;

  /** サウンド制御リクエストコード(一時停止したものを再生) */
  private static final int REQ_RESUME_EVENT = 7;

  // メンバ変数
  /** MediaPlayer */
  private MediaPlayer mPlayer = null;

  /** 現在設定されている右ボリューム(MediaPlayerの初期音量と同じ) */
  private float mCurrentRightVolume = WVA_SM_DEFAULT_VOLUME;

  /** 現在設定されている左ボリューム(MediaPlayerの初期音量と同じ) */
  private float mCurrentLeftVolume = WVA_SM_DEFAULT_VOLUME;

  /** フェードイン完了時の右ボリューム */
  private float mFadeInTargetRightVolume = 1.0f;

  /** フェードイン完了時の左ボリューム */
  private float mFadeInTargetLeftVolume = 1.0f;

  /** 現在のループカウント */
  private int mCurrentLoopCount = 0;

  /** ループカウント */
  private int mLoopCount = WVA_SM_DEFAULT_LOOPCOUNT;

  /** 再生中のファイル名 */
  private String mCurrentPlayingFileName = null;

  /** フェードイン時間 */
  private float mFadeInDuration = WVA_SM_DEFAULT_FADEIN_DURATION;

  /** フェードアウト時間 */
  private float mFadeOutDuration = WVA_SM_DEFAULT_FADEOUT_DURATION;

  /** コンストラクタ */
  public WebViewAppSoundManager(Context context, int resID, String fileName) {
    // MediaPlayer.create both creates and prepares the player from the resource, so start can be
    // called without a separate prepare step.
    setMediaPlayer(MediaPlayer.create(context, resID));

    setCurrentPlayingFileName(fileName);

    // Errors are only logged. Returning false leaves the error unhandled, and MediaPlayer then
    // calls the completion listener, so with a finite loop limit a failed play counts toward that
    // limit.
    mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
      public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        GLog.d("WVA_MP", "Media Player Error: " + what);
        return false;
      }
    });
  }

  /** 再生回数を１つ進める */
  final void addCurrentLoopCount() {
    mCurrentLoopCount++;
  }

  /** 現在の再生回数を得る */
  final int getCurrentLoopCount() {
    return mCurrentLoopCount;
  }

  /** フェードイン処理時間を獲得する */
  private float getFadeInDuration() {
    return mFadeInDuration;
  }

  /** フェードイン時の左チャンネルの音量を獲得する */
  private float getFadeInTargetLeftVolume() {
    return mFadeInTargetLeftVolume;
  }

  /** フェードイン時の右チャンネルの音量を獲得する */
  private float getFadeInTargetRightVolume() {
    return mFadeInTargetRightVolume;
  }

  /** フェードアウト時間を獲得する */
  private float getFadeOutDuration() {
    return mFadeOutDuration;
  }

  /** 再生回数の最大値を返却する */
  final int getLoopCount() {
    return mLoopCount;
  }

  /** 現在設定されている左チャンネルの音量を設定する */
  private void setCurrentLeftVolume(float currentLeftVolume) {
    mCurrentLeftVolume = currentLeftVolume;
  }

  /** 再生しているサウンド名を設定する */
  private void setCurrentPlayingFileName(String currentPlayingFileName) {
    mCurrentPlayingFileName = currentPlayingFileName;
  }

  /** 現在設定されている右チャンネルの音量を設定する */
  private void setCurrentRightVolume(float currentRightVolume) {
    mCurrentRightVolume = currentRightVolume;
  }

  /** MediaPlayerオブジェクトを設定する */
  private void setMediaPlayer(MediaPlayer player) {
    mPlayer = player;
  }

  /** 左チャンネルの音量を返却する */
  protected float getCurrentLeftVolume() {
    return mCurrentLeftVolume;
  }
  
  /** 再生しているサウンド名を返却する */
  public String getCurrentPlayingFileName(){
    return mCurrentPlayingFileName;
  }

  /** 右チャンネルの音量を返却する */
  protected float getCurrentRightVolume() {
    return mCurrentRightVolume;
  }

  /** メディアプレイヤーオブジェクトを返却する */
  public MediaPlayer getMediaPlayer() {
    return mPlayer;
  }

  /** メディア操作にまつわるリクエストの処理を担当するメソッド */
  public void handleRequest(int reqEvent) {
    // After soundStop has released the player and cleared the field, every later request returns
    // here without effect, including fades and volume changes.
    if (null == mPlayer) {
      // null check
      return;
    }

    if (reqEvent == REQ_FADEIN_EVENT) {
      // フェードインの制御
      if (mPlayer.isPlaying()) {
        // 少しずつ音量をあげていく(0.1秒ごとの増分)
        float deltaRightVolume = getFadeInTargetRightVolume() /
          (getFadeInDuration() / 0.1f);
        // Each step adds the target divided by the number of 0.1-second steps in the duration: a
        // target of 1.0 over 0.5 s gives 5 steps of 0.2. Only the target is divided, so the step
        // size ignores the starting volume.
        float deltaLeftVolume = getFadeInTargetLeftVolume() /
          (getFadeInDuration() / 0.1f);

        // The current volume starts at 1.0, so unless soundSetVolume lowered it first, the first
        // pass already reaches a target of 1.0 and returns. From 0 with steps of 0.2, the volume
        // rises 0.2 per pass until the next value would reach the target, and then the target
        // itself is used.
        while (true) {
          float nextRightVolume = getCurrentRightVolume() + deltaRightVolume;
          float nextLeftVolume = getCurrentLeftVolume() + deltaLeftVolume;

          // Clamping to the target, rather than stepping past it, makes the exit test below
          // succeed even when the step does not divide the target evenly.
          if (nextRightVolume < getFadeInTargetRightVolume()) {
            // 最大音量を越えそうなら最大値を代入
            setCurrentRightVolume(nextRightVolume);
          } else {
            setCurrentRightVolume(getFadeInTargetRightVolume());
          }

          if (nextLeftVolume < getFadeInTargetLeftVolume()) {
            // 最大音量を越えそうなら最大値を代入
            setCurrentLeftVolume(nextLeftVolume);
          } else {
            setCurrentLeftVolume(getFadeInTargetLeftVolume());
          }

          // 実際にボリュームを変更
          mPlayer.setVolume(getCurrentLeftVolume(), getCurrentRightVolume());

          // 最大値に達したら抜ける
          if (getCurrentLeftVolume() >= getFadeInTargetLeftVolume() &&
            getCurrentRightVolume() >= getFadeInTargetRightVolume()) {
            return;
          }

          // The sleep blocks whichever thread called soundFadeIn for the whole fade. An interrupt
          // is printed and the loop goes straight on to the next step.
          try {
            // 次のループまで繰り返しの閾値分だけスレッドを止める
            Thread.sleep(THREAD_DELAY);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }

      }
    } else if (reqEvent == REQ_FADEOUT_EVENT) {
      // フェードアウトの制御
      if (mPlayer.isPlaying()) {
        // 少しずつ音量を落としていく(0.1秒ごとの減分)
        float deltaRightVolume = getCurrentRightVolume() /
          (getFadeOutDuration() / 0.1f);
        // The step is the volume at the start of the fade divided by the number of 0.1-second
        // steps: 0.8 over 2 s gives 20 steps of 0.04, so both channels reach 0 on about the same
        // pass.
        float deltaLeftVolume = getCurrentLeftVolume() /
          (getFadeOutDuration() / 0.1f);

        while (true) {
          float nextRightVolume = getCurrentRightVolume() - deltaRightVolume;
          float nextLeftVolume = getCurrentLeftVolume() - deltaLeftVolume;

          // Values at or below zero are clamped to 0, so the exit test can match exactly despite
          // float rounding.
          if (nextRightVolume > WVA_SM_MIN_VOLUME) {
            // 最小音量を越えそうなら最小値を代入
            setCurrentRightVolume(nextRightVolume);
          } else {
            setCurrentRightVolume(WVA_SM_MIN_VOLUME);
          }

          if (nextLeftVolume > WVA_SM_MIN_VOLUME) {
            // 最小音量を下回りそうなら最小値を代入
            setCurrentLeftVolume(nextLeftVolume);
          } else {
            setCurrentLeftVolume(WVA_SM_MIN_VOLUME);
          }

          // 実際にボリュームを変更
          mPlayer.setVolume(getCurrentLeftVolume(), getCurrentRightVolume());

          // 最小値に達したら抜ける
          if (getCurrentLeftVolume() <= WVA_SM_MIN_VOLUME && getCurrentRightVolume() <= WVA_SM_MIN_VOLUME) {
            return;
          }

          try {
            // 次のループまで繰り返しの閾値分だけスレッドを止める
            Thread.sleep(THREAD_DELAY);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }
    } else if (reqEvent == REQ_START_EVENT) {
      // 再生開始
      mPlayer.start();
    } else if (reqEvent == REQ_STOP_EVENT) {
      // 再生終了
      if (null != mPlayer) {
        // The player is released and the field cleared after stopping, so this manager cannot play
        // the sound again.
        mPlayer.stop();
        mPlayer.release();
        mPlayer = null;
      }
    } else if (reqEvent == REQ_SETVOLUME_EVENT) {
      // 音量設定
      mPlayer.setVolume(getCurrentLeftVolume(), getCurrentRightVolume());
    } else if (reqEvent == REQ_PAUSE_EVENT) {
      // 一時停止
      mPlayer.pause();
    } else if (reqEvent == REQ_RESUME_EVENT) {
      // そのまま再生
      mPlayer.start();
    } else {
      // Error
      GLog.d("WVA_MP", "Error: unknown event, msg:" + reqEvent);
    }
  }

  /** フェードイン処理時間(単位は秒)を設定する */
  public void setFadeInDuration(float fadeInDuration) {
    mFadeInDuration = fadeInDuration;
  }

  /** フェードアウト処理時間(単位は秒)を設定する */
  public void setFadeOutDuration(float fadeOutDuration) {
    mFadeOutDuration = fadeOutDuration;
  }

  /** 再生回数の最大値を設定する */
  public void setLoopCount(int nLoopCount) {
    mLoopCount = nLoopCount;
  }

  /** サウンドのフェードイン処理を行うメソッド */
  public void soundFadeIn() {
    handleRequest(REQ_FADEIN_EVENT);
  }

  /** サウンドのフェードアウト処理を行うメソッド */
  public void soundFadeOut() {
    handleRequest(REQ_FADEOUT_EVENT);
  }

  /** サウンドの一時停止処理を行う */
  protected void soundPause() {
    handleRequest(REQ_PAUSE_EVENT);
  }

  /** サウンドの再生処理を行うメソッド */
  public void soundPlay() {
    // A loop limit of -1 hands looping to the player itself, and no completion listener is set.
    // Any other value counts completed plays in the listener below.
    if (-1 == getLoopCount()) {
      // メンバ変数が-1の場合は無限ループ
      mPlayer.setLooping(true);
    } else {
      // メンバ変数が-1以外の値の場合は、その値に基づいてループさせる
      mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaplayer) {
          addCurrentLoopCount();
          // The counter is incremented before the test, so the limit is the total number of plays.
          // A limit of 3 stops after the third completion; 0 and 1 both stop after the first.
          if (getLoopCount() <= getCurrentLoopCount()) {
            soundStop();
          } else {
            // ループ再生
            mediaplayer.seekTo(0);
            // Seeking back to the start and calling start replays the same prepared player without
            // preparing it again.
            mediaplayer.start();
          }
        }
      });
    }
    // サウンドの再生
    handleRequest(REQ_START_EVENT);
  }

  /** サウンドの一時停止を再開させる処理を行う */
  protected void soundResume() {
    handleRequest(REQ_RESUME_EVENT);
  }

  /**
   *  フェードイン処理後の各音の音量を設定する
   */
  public void soundSetFadeInTargetVolume(float fadeInTargetLeftVolume, float fadeInTargetRightVolume) {
    mFadeInTargetLeftVolume = fadeInTargetLeftVolume;
    mFadeInTargetRightVolume = fadeInTargetRightVolume;
  }

  /** 音量をセットするメソッド */
  public void soundSetVolume(float left, float right) {
    // The stored volumes are also the starting point of both fades, so calling this with 0 before
    // soundFadeIn is what makes a fade-in start from silence.
    setCurrentRightVolume(right);
    setCurrentLeftVolume(left);

    handleRequest(REQ_SETVOLUME_EVENT);
  }

  /** サウンドの停止処理を行うメソッド */
  public void soundStop() {
    handleRequest(REQ_STOP_EVENT);
  }
}
