// Stand-in for ExoPlayer 2.9's cast extension (not served): follows the Cast sessions and stands in for the Cast
// device's playback: the loaded item is READY, stop makes it IDLE.
package com.google.android.exoplayer2.ext.cast;

import com.google.android.exoplayer2.BasePlayer;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;

public final class CastPlayer extends BasePlayer {
  public interface SessionAvailabilityListener {
    void onCastSessionAvailable();

    void onCastSessionUnavailable();
  }

  private SessionAvailabilityListener sessionAvailabilityListener;
  private MediaQueueItem currentItem;

  public CastPlayer(CastContext castContext) {
    castContext.getSessionManager().addSessionManagerListener(new SessionManagerListener<CastSession>() {
      @Override public void onSessionStarted(CastSession session, String sessionId) { available(true); }
      @Override public void onSessionResumed(CastSession session, boolean wasSuspended) { available(true); }
      @Override public void onSessionEnded(CastSession session, int error) { available(false); }
      @Override public void onSessionSuspended(CastSession session, int reason) {}
      @Override public void onSessionStarting(CastSession session) {}
      @Override public void onSessionStartFailed(CastSession session, int error) {}
      @Override public void onSessionEnding(CastSession session) {}
      @Override public void onSessionResuming(CastSession session, String sessionId) {}
      @Override public void onSessionResumeFailed(CastSession session, int error) {}
    }, CastSession.class);
  }

  private void available(boolean available) {
    if (sessionAvailabilityListener == null) return;
    if (available) {
      sessionAvailabilityListener.onCastSessionAvailable();
    } else {
      sessionAvailabilityListener.onCastSessionUnavailable();
    }
  }

  public void setSessionAvailabilityListener(SessionAvailabilityListener listener) {
    sessionAvailabilityListener = listener;
  }

  /** The item that the Cast device plays, or null. */
  public MediaQueueItem getCurrentItem() { return currentItem; }

  /** A position of C.TIME_UNSET or less starts the item from its beginning. */
  public void loadItem(MediaQueueItem item, long positionMs) {
    // Nothing is sent to a Cast device: the item is kept and READY is set at once, whereas the
    // library loads it through the remote media client and reports that client's state.
    currentItem = item;
    seekTo(positionMs);
    update(STATE_READY, getPlayWhenReady());
  }

  @Override public void stop(boolean reset) {
    if (reset) currentItem = null;
    update(STATE_IDLE, getPlayWhenReady());
  }
}
