package net.zalmeza.radiobarsport.model

/**
 * A radio station, a podcast or the episode that plays. songOnair is the address that answers the
 * song on air.
 */
class Station(
    val id: Int,
    val name: String,
    val image: String?,
    val stream: String?,
    val streamHd: String?,
    val songOnair: String?,
    var stationType: StationType = StationType.RADIO
)
