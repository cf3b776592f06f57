package net.zalmeza.radiobarsport.model

/** One episode of a podcast; its station is what plays it. */
class PodcastDetail(val id: Int, val station: Station) {
    fun setType(type: StationType) {
        station.stationType = type
    }
}
