package net.zalmeza.radiobarsport.model

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.support.v4.media.MediaDescriptionCompat
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.common.images.WebImage
import net.zalmeza.radiobarsport.api.API
import net.zalmeza.radiobarsport.api.ApiCallback

/** What plays now: the station, then the song on air. */
class CurrentTrack {
    var title: String = ""
    var subTitle: String? = null
    var description: String? = null
    var bitmapURL: String? = null
    var bitmap: Bitmap? = null
    private var station: Station? = null

    val mediaDescription: MediaDescriptionCompat
        get() = MediaDescriptionCompat.Builder()
            .setMediaId(station?.id?.toString())
            .setTitle(title)
            .setSubtitle(subTitle)
            .setDescription(description)
            .setIconBitmap(bitmap)
            .setIconUri(bitmapURL?.let { Uri.parse(it) })
            .build()

    /** The track for a Cast device: live for a radio, buffered for a podcast. */
    val mediaQueueItem: MediaQueueItem
        get() {
            val metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK)
            metadata.putString(MediaMetadata.KEY_TITLE, title)
            metadata.putString(MediaMetadata.KEY_ARTIST, description ?: "")
            bitmapURL?.let { metadata.addImage(WebImage(Uri.parse(it))) }
            val streamType =
                if (station?.stationType == StationType.PODCAST) MediaInfo.STREAM_TYPE_BUFFERED
                else MediaInfo.STREAM_TYPE_LIVE
            val mediaInfo = MediaInfo.Builder(station?.stream ?: "")
                .setStreamType(streamType)
                .setContentType("audio/mpeg")
                .setMetadata(metadata)
                .build()
            return MediaQueueItem.Builder(mediaInfo).build()
        }

    fun updateWith(song: SongOnair, context: Context, done: () -> Unit) {
        title = song.title
        description = song.artist
        loadBitmap(song.cover, done)
    }

    /** With keepSong false, the title, artist and cover are the station's. */
    fun updateWith(station: Station, keepSong: Boolean, context: Context, done: () -> Unit) {
        this.station = station
        subTitle = station.name
        if (!keepSong) {
            title = station.name
            description = null
            bitmapURL = station.image
        }
        loadBitmap(bitmapURL, done)
    }

    /** done runs on the main thread once the cover is loaded, or has failed to load. */
    private fun loadBitmap(url: String?, done: () -> Unit) {
        bitmapURL = url
        if (url == null) {
            bitmap = null
            done()
            return
        }
        API().getBitmap(url, object : ApiCallback<Bitmap> {
            override fun onSuccess(model: Bitmap) = finish(model)

            override fun onError(error: String) = finish(null)

            // A cover that arrives after another update was asked for is dropped.
            private fun finish(loaded: Bitmap?) {
                if (url == bitmapURL) bitmap = loaded
                done()
            }
        })
    }
}
