// Stand-in for ExoPlayer 2.9's DefaultExtractorsFactory (not served): the stand-in player extracts nothing.
package com.google.android.exoplayer2.extractor;

public class DefaultExtractorsFactory {}
