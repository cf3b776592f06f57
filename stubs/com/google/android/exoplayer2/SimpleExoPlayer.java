// Stand-in for ExoPlayer 2.9's SimpleExoPlayer (not served): a loader thread reads the media source, dropping the
// audio: BUFFERING until it is open, READY while it reads, ENDED at the end, IDLE on an error, stop or release.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import java.io.IOException;

public class SimpleExoPlayer extends BasePlayer {
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private volatile Thread loader;

  /** There is no sound device to give them to. */
  public void setAudioAttributes(AudioAttributes audioAttributes) {}

  /**
   * resetState is ignored here, whereas the library also resets the timeline and manifest with it.
   */
  public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
    if (resetPosition) seekTo(0);
    update(STATE_BUFFERING, getPlayWhenReady());
    Thread thread = new Thread(() -> load(mediaSource), "SimpleExoPlayer loader");
    thread.setDaemon(true);
    loader = thread;
    thread.start();
  }

  private void load(MediaSource mediaSource) {
    Thread self = Thread.currentThread();
    int endState = STATE_IDLE;
    DataSource dataSource = null;
    try {
      dataSource = mediaSource.open();
      post(self, STATE_READY);
      byte[] audio = new byte[4096];
      while (loader == self && dataSource.read(audio, 0, audio.length) != -1) {}
      endState = STATE_ENDED;
    } catch (IOException e) {
      Log.w("SimpleExoPlayer", "Source error", e);
    } finally {
      if (dataSource != null) dataSource.close();
    }
    post(self, endState);
  }

  /** A state from a loader that was replaced or stopped is dropped. */
  private void post(Thread from, int playbackState) {
    mainHandler.post(() -> {
      if (loader == from) update(playbackState, getPlayWhenReady());
    });
  }

  @Override public void stop(boolean reset) {
    loader = null;
    if (reset) seekTo(0);
    update(STATE_IDLE, getPlayWhenReady());
  }

  @Override public void release() {
    stop(true);
    super.release();
  }
}
