package net.zalmeza.radiobarsport.RadioPlayer

import android.net.Uri
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaDescriptionCompat
import net.zalmeza.radiobarsport.api.API
import net.zalmeza.radiobarsport.api.ApiCallback
import net.zalmeza.radiobarsport.model.PodcastDetail
import net.zalmeza.radiobarsport.model.Station

/** Android Auto's browse tree, loaded from the radio's API. An API error answers an empty list. */
class AndroidAutoDataSource {
    /** The radio that Android Auto prepares: the first station that the API lists. */
    class Radio {
        lateinit var station: Station
    }

    private val api = API()
    val radio = Radio()
    var stations: List<Station> = listOf()
    val podcastDetails = mutableMapOf<String, List<PodcastDetail>>()

    /** Answers the two folders at once, and loads the stations for the radio. */
    fun getRoot(callback: (MutableList<MediaItem>) -> Unit) {
        getStations {}
        callback(mutableListOf(
            item("__STATIONS__", "Stazioni", null, MediaItem.FLAG_BROWSABLE),
            item("__PODCASTS__", "Podcast", null, MediaItem.FLAG_BROWSABLE)
        ))
    }

    fun getStations(callback: (MutableList<MediaItem>) -> Unit) = api.getStations(answer(callback) { model ->
        stations = model
        model.firstOrNull()?.let { radio.station = it }
        model.map { item(it.id.toString(), it.name, it.image, MediaItem.FLAG_PLAYABLE) }
    })

    fun getPodcasts(callback: (MutableList<MediaItem>) -> Unit) = api.getPodcasts(answer(callback) { model ->
        model.map { item(PODCASTS_DETAILS + it.id, it.name, it.image, MediaItem.FLAG_BROWSABLE) }
    })

    /** The episodes of the podcast whose media id is parentMediaId, kept under that id. */
    fun getPodcastsDetails(parentMediaId: String, callback: (MutableList<MediaItem>) -> Unit) =
        api.getPodcastDetails(parentMediaId.replace(PODCASTS_DETAILS, ""), answer(callback) { model ->
            podcastDetails[parentMediaId] = model
            model.map { item(PODCASTS_DETAILS + it.id, it.station.name, it.station.image, MediaItem.FLAG_PLAYABLE) }
        })

    private fun <T> answer(callback: (MutableList<MediaItem>) -> Unit, items: (T) -> List<MediaItem>) =
        object : ApiCallback<T> {
            override fun onSuccess(model: T) = callback(items(model).toMutableList())

            override fun onError(error: String) = callback(mutableListOf())
        }

    private fun item(mediaId: String, title: String, icon: String?, flags: Int) = MediaItem(
        MediaDescriptionCompat.Builder()
            .setMediaId(mediaId)
            .setTitle(title)
            .setIconUri(icon?.let { Uri.parse(it) })
            .build(),
        flags
    )

    private companion object {
        const val PODCASTS_DETAILS = "__PODCASTS_DETAILS__"
    }
}
