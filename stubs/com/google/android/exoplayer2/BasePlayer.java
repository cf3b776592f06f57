// Stand-in for ExoPlayer 2.9's BasePlayer (not served): state, position and listeners shared by the stand-in players.
// Changes are made and heard on the main looper.
package com.google.android.exoplayer2;

import android.os.SystemClock;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BasePlayer implements Player {
  private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
  private int playbackState = STATE_IDLE;
  private boolean playWhenReady;
  private long positionMs;
  private long positionAt;

  @Override public void addListener(EventListener listener) { listeners.add(listener); }

  @Override public void removeListener(EventListener listener) { listeners.remove(listener); }

  @Override public int getPlaybackState() { return playbackState; }

  @Override public boolean getPlayWhenReady() { return playWhenReady; }

  @Override public void setPlayWhenReady(boolean playWhenReady) { update(playbackState, playWhenReady); }

  /** The position advances while the player is ready and meant to play. */
  @Override public long getCurrentPosition() {
    boolean playing = playbackState == STATE_READY && playWhenReady;
    return positionMs + (playing ? SystemClock.elapsedRealtime() - positionAt : 0);
  }

  /** The stand-ins hold one item at a time. */
  @Override public int getCurrentWindowIndex() { return 0; }

  /**
   * Protected here and only records the position, floored at zero; the library's public seekTo
   * seeks within the current window.
   */
  protected void seekTo(long positionMs) {
    this.positionMs = Math.max(0, positionMs);
    positionAt = SystemClock.elapsedRealtime();
  }

  protected void update(int playbackState, boolean playWhenReady) {
    seekTo(getCurrentPosition());
    if (playbackState == this.playbackState && playWhenReady == this.playWhenReady) return;
    this.playbackState = playbackState;
    this.playWhenReady = playWhenReady;
    for (EventListener listener : listeners) listener.onPlayerStateChanged(playWhenReady, playbackState);
  }

  protected void release() { listeners.clear(); }
}
