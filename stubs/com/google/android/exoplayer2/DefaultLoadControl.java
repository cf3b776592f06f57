// Stand-in for ExoPlayer 2.9's DefaultLoadControl (not served): the stand-in player reads as the stream comes.
package com.google.android.exoplayer2;

/**
 * Empty, unlike the library's DefaultLoadControl, which implements LoadControl and sets buffer
 * sizes.
 */
public class DefaultLoadControl {}
