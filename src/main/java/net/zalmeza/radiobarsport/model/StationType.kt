package net.zalmeza.radiobarsport.model

enum class StationType {
    RADIO,
    PODCAST
}
