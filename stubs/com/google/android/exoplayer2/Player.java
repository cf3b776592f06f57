// Stand-in for ExoPlayer 2.9's Player interface (not served): the members that the service and the stand-ins use.
package com.google.android.exoplayer2;

public interface Player {
  int STATE_IDLE = 1;
  int STATE_BUFFERING = 2;
  int STATE_READY = 3;
  int STATE_ENDED = 4;

  /**
   * The library's EventListener has many more callbacks.
   */
  interface EventListener {
    void onPlayerStateChanged(boolean playWhenReady, int playbackState);
  }

  void addListener(EventListener listener);

  void removeListener(EventListener listener);

  int getPlaybackState();

  boolean getPlayWhenReady();

  void setPlayWhenReady(boolean playWhenReady);

  long getCurrentPosition();

  int getCurrentWindowIndex();

  void stop(boolean reset);
}
