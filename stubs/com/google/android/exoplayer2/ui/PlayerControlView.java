// Stand-in for ExoPlayer 2.9's PlayerControlView (not served): a view that follows the player it is given.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.widget.FrameLayout;
import com.google.android.exoplayer2.Player;

public class PlayerControlView extends FrameLayout {
  private Player player;

  public PlayerControlView(Context context) { super(context); }

  public void setPlayer(Player player) { this.player = player; }
}
