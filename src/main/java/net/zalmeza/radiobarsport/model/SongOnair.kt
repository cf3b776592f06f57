package net.zalmeza.radiobarsport.model

class SongOnair(val title: String, val artist: String, val cover: String?)
