// Stand-in for ExoPlayer 2.9's media-session extension (not served): publishes the player's state as the session's
// PlaybackStateCompat, and the queue navigator's description of the player's item as the session's metadata.
package com.google.android.exoplayer2.ext.mediasession;

import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import com.google.android.exoplayer2.Player;

public final class MediaSessionConnector {
  public interface PlaybackPreparer {}

  private final MediaSessionCompat mediaSession;
  private final Player.EventListener playerListener = (playWhenReady, playbackState) -> publishPlaybackState();
  private TimelineQueueNavigator queueNavigator;
  private Player player;

  public MediaSessionConnector(MediaSessionCompat mediaSession) { this.mediaSession = mediaSession; }

  public void setQueueNavigator(TimelineQueueNavigator queueNavigator) { this.queueNavigator = queueNavigator; }

  /**
   * No session callback is set and playbackPreparer is ignored, so play or pause sent through the
   * session never reaches the player, unlike the library.
   */
  public void setPlayer(Player player, PlaybackPreparer playbackPreparer) {
    if (this.player != null) this.player.removeListener(playerListener);
    this.player = player;
    if (player == null) return;
    player.addListener(playerListener);
    publishPlaybackState();
    invalidateMediaSessionMetadata();
  }

  public void invalidateMediaSessionMetadata() {
    if (player == null || queueNavigator == null) return;
    MediaDescriptionCompat description = queueNavigator.getMediaDescription(player, player.getCurrentWindowIndex());
    mediaSession.setMetadata(new MediaMetadataCompat.Builder()
        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, description.getMediaId())
        .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, description.getTitle())
        .putText(MediaMetadataCompat.METADATA_KEY_TITLE, description.getTitle())
        .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, description.getSubtitle())
        .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, description.getDescription())
        .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, description.getIconBitmap())
        .build());
  }

  private void publishPlaybackState() {
    int playbackState = player.getPlaybackState();
    int state = playbackState == Player.STATE_BUFFERING ? PlaybackStateCompat.STATE_BUFFERING
        : playbackState != Player.STATE_READY ? PlaybackStateCompat.STATE_STOPPED
        : player.getPlayWhenReady() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
    // The actions are fixed whatever the state and the speed is always 1, where the library
    // derives both from the player.
    mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
        .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP)
        .setState(state, player.getCurrentPosition(), 1f)
        .build());
  }
}
