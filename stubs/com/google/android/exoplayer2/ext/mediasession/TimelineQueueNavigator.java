// Stand-in for ExoPlayer 2.9's TimelineQueueNavigator (not served): describes the player's item for the session.
package com.google.android.exoplayer2.ext.mediasession;

import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import com.google.android.exoplayer2.Player;

/**
 * The library's class also publishes the session queue and handles skipping.
 */
public abstract class TimelineQueueNavigator {
  public TimelineQueueNavigator(MediaSessionCompat mediaSession) {}

  public abstract MediaDescriptionCompat getMediaDescription(Player player, int windowIndex);
}
