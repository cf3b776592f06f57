// Stand-in for ExoPlayer 2.9's DefaultRenderersFactory (not served): there is no renderer here.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {
  /**
   * The context is ignored and no renderers are made, unlike the library's factory.
   */
  public DefaultRenderersFactory(Context context) {}
}
