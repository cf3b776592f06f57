// Stand-in for ExoPlayer 2.9's TransferListener (not served): the service passes none.
package com.google.android.exoplayer2.upstream;

public interface TransferListener {}
