// Stand-in for ExoPlayer 2.9's PlayerControlView (not served): a plain view that shows no controls.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.widget.FrameLayout;
import com.google.android.exoplayer2.Player;

public class PlayerControlView extends FrameLayout {
  public PlayerControlView(Context context) { super(context); }

  /**
   * The player is ignored; the library's view shows and drives its controls.
   */
  public void setPlayer(Player player) {}
}
