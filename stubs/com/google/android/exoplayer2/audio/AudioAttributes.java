// Stand-in for ExoPlayer 2.9's AudioAttributes (not served): the stand-in player has no sound device to give them to.
package com.google.android.exoplayer2.audio;

public final class AudioAttributes {
  public static final class Builder {
    /**
     * Values are ignored here; the library's builder keeps them in the built attributes.
     */
    public Builder setContentType(int contentType) { return this; }

    public Builder setUsage(int usage) { return this; }

    public AudioAttributes build() { return new AudioAttributes(); }
  }
}
