package net.zalmeza.radiobarsport.RadioPlayer

import android.app.Notification
import com.google.android.exoplayer2.Player
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * The start, outside the tests: the service in its host with the stand-in backend, browsed as
 * Android Auto does, then playing -Dstation (1 by default) from -Ddata (stubs/backend.json).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTransportControls::class])
class RadioPlayerStart {
    @Test
    fun start() {
        val host = ServiceHost(File(System.getProperty("data", "stubs/backend.json")))
        val service = host.service
        println("Backend at ${host.backend.url}")
        val podcast = host.browse("__PODCASTS__").firstOrNull()?.mediaId
        for (parent in listOfNotNull("/", "__STATIONS__", "__PODCASTS__", podcast)) {
            println("$parent: " + host.browse(parent).map { "${it.mediaId} ${it.description.title}" })
        }
        val stationId = System.getProperty("station", "1")
        if (service.androidAuto.stations.none { it.id.toString() == stationId }) {
            println("No station $stationId here.")
        } else {
            val controls = service.mediaController.transportControls
            controls.playFromMediaId(stationId, null)
            host.waitFor { service.player.playbackState == Player.STATE_READY && service.currentSongOnair != null }
            val extras = host.notification.extras
            println("Notification: ${extras.get(Notification.EXTRA_TITLE)} | ${extras.get(Notification.EXTRA_TEXT)}" +
                " | ${extras.get(Notification.EXTRA_SUB_TEXT)} | " + host.notification.actions.map { it.title })
            println("Song on air: ${service.currentSongOnair?.title} by ${service.currentSongOnair?.artist}")
            println("Session: ${ShadowTransportControls.metadata?.description} ${service.mediaController.playbackState}")
            controls.pause()
            host.waitFor { !service.player.playWhenReady }
            println("Paused: ${service.mediaController.playbackState}")
            controls.stop()
            host.waitFor { service.player.playbackState == Player.STATE_IDLE }
            println("Stopped: ${service.mediaController.playbackState}")
        }
        host.stop()
    }
}
