// Stand-in for ExoPlayer 2.9's PlayerNotificationManager (not served): posts the player's MediaStyle notification
// with the custom actions and tells its NotificationListener. It draws no standard actions.
package com.google.android.exoplayer2.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.app.NotificationCompat.MediaStyle;
import android.support.v4.media.session.MediaSessionCompat;
import com.google.android.exoplayer2.Player;
import java.util.List;
import java.util.Map;

public class PlayerNotificationManager {
  public interface MediaDescriptionAdapter {
    String getCurrentContentTitle(Player player);
    PendingIntent createCurrentContentIntent(Player player);
    String getCurrentContentText(Player player);
    String getCurrentSubText(Player player);
    Bitmap getCurrentLargeIcon(Player player, BitmapCallback callback);
  }

  public interface BitmapCallback {
    void onBitmap(Bitmap bitmap);
  }

  public interface CustomActionReceiver {
    Map<String, NotificationCompat.Action> createCustomActions(Context context, int instanceId);
    List<String> getCustomActions(Player player);
    void onCustomAction(Player player, String action, Intent intent);
  }

  public interface NotificationListener {
    void onNotificationStarted(int notificationId, Notification notification);
    void onNotificationCancelled(int notificationId);
  }

  private static int instanceIdCounter;

  private final Context context;
  private final String channelId;
  private final int notificationId;
  private final MediaDescriptionAdapter mediaDescriptionAdapter;
  private final CustomActionReceiver customActionReceiver;
  private final Map<String, NotificationCompat.Action> actions;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final Player.EventListener playerListener = (playWhenReady, playbackState) -> post(null);
  private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      if (player != null) customActionReceiver.onCustomAction(player, intent.getAction(), intent);
    }
  };
  private NotificationListener notificationListener;
  private Player player;
  private MediaSessionCompat.Token mediaSessionToken;
  private String stopAction;
  private boolean useChronometer = true;
  private int visibility = NotificationCompat.VISIBILITY_PRIVATE;
  private boolean started;

  public PlayerNotificationManager(Context context, String channelId, int notificationId,
      MediaDescriptionAdapter mediaDescriptionAdapter, CustomActionReceiver customActionReceiver) {
    this.context = context.getApplicationContext();
    this.channelId = channelId;
    this.notificationId = notificationId;
    this.mediaDescriptionAdapter = mediaDescriptionAdapter;
    this.customActionReceiver = customActionReceiver;
    actions = customActionReceiver.createCustomActions(context, instanceIdCounter++);
  }

  public final void setNotificationListener(NotificationListener notificationListener) {
    this.notificationListener = notificationListener;
  }

  /** A player shows the notification once it is past IDLE; null cancels it. */
  public final void setPlayer(Player player) {
    if (this.player == player) return;
    if (this.player != null) this.player.removeListener(playerListener);
    this.player = player;
    if (player == null) {
      cancel();
      return;
    }
    player.addListener(playerListener);
    if (player.getPlaybackState() != Player.STATE_IDLE) post(null);
  }

  public final void setStopAction(String stopAction) { this.stopAction = stopAction; }

  // No standard action shows here, so these change nothing: the custom actions are the controls.
  public final void setUsePlayPauseActions(boolean usePlayPauseActions) {}
  public final void setUseNavigationActions(boolean useNavigationActions) {}
  public final void setFastForwardIncrementMs(long fastForwardMs) {}
  public final void setRewindIncrementMs(long rewindMs) {}

  public final void setUseChronometer(boolean useChronometer) { this.useChronometer = useChronometer; }

  public final void setVisibility(int visibility) { this.visibility = visibility; }

  public final void setMediaSessionToken(MediaSessionCompat.Token token) { mediaSessionToken = token; }

  public void invalidate() {
    if (started) post(null);
  }

  /** The indices, in actionNames, of the actions that the compact notification shows. */
  protected int[] getActionIndicesForCompactView(List<String> actionNames, Player player) { return new int[0]; }

  private void post(Bitmap largeIcon) {
    if (player == null) return;
    List<String> actionNames = customActionReceiver.getCustomActions(player);
    if (largeIcon == null) {
      largeIcon = mediaDescriptionAdapter.getCurrentLargeIcon(player, bitmap -> mainHandler.post(() -> post(bitmap)));
    }
    // No setWhen is made, so the chronometer counts from the moment each notification is built,
    // not from the playback position as in the library.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
        .setSmallIcon(context.getApplicationInfo().icon)
        .setContentTitle(mediaDescriptionAdapter.getCurrentContentTitle(player))
        .setContentText(mediaDescriptionAdapter.getCurrentContentText(player))
        .setSubText(mediaDescriptionAdapter.getCurrentSubText(player))
        .setLargeIcon(largeIcon)
        .setContentIntent(mediaDescriptionAdapter.createCurrentContentIntent(player))
        .setVisibility(visibility)
        .setUsesChronometer(useChronometer && player.getPlayWhenReady());
    for (String name : actionNames) builder.addAction(actions.get(name));
    MediaStyle style = new MediaStyle().setMediaSession(mediaSessionToken)
        .setShowActionsInCompactView(getActionIndicesForCompactView(actionNames, player));
    // Only a custom action can serve as the stop action here, since the library's own stop action
    // is never built.
    NotificationCompat.Action stop = actions.get(stopAction);
    if (stop != null) {
      builder.setDeleteIntent(stop.actionIntent);
      style.setShowCancelButton(true).setCancelButtonIntent(stop.actionIntent);
    }
    Notification notification = builder.setStyle(style).build();
    NotificationManagerCompat.from(context).notify(notificationId, notification);
    if (!started) {
      started = true;
      IntentFilter filter = new IntentFilter();
      for (String name : actions.keySet()) filter.addAction(name);
      context.registerReceiver(actionReceiver, filter);
      if (notificationListener != null) notificationListener.onNotificationStarted(notificationId, notification);
    }
  }

  private void cancel() {
    if (!started) return;
    started = false;
    NotificationManagerCompat.from(context).cancel(notificationId);
    context.unregisterReceiver(actionReceiver);
    if (notificationListener != null) notificationListener.onNotificationCancelled(notificationId);
  }
}
