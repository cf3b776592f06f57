package net.zalmeza.radiobarsport.RadioPlayer

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.media.session.MediaController
import android.media.session.MediaSession
import android.os.Bundle
import android.os.Looper
import android.service.media.MediaBrowserService
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import backend.RadioBackend
import net.zalmeza.radiobarsport.api.API
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File

/**
 * The host's part, under Robolectric: the stand-in backend with the API pointed at it, the service
 * created and bound as Android does, and browsing as Android Auto does.
 */
class ServiceHost(dataFile: File = File("stubs/backend.json")) {
    val app = RuntimeEnvironment.getApplication()!!
    val backend = RadioBackend(dataFile = dataFile).also { API.baseUrl = it.url }
    val controller = Robolectric.buildService(RadioPlayerService::class.java).create()!!
    val service = (controller.get().onBind(Intent(app, RadioPlayerService::class.java)) as RadioPlayerService.LocalBinder)
        .service.also { ShadowTransportControls.service = it }

    /** Ends the service, as Android does, and the backend. */
    fun stop() {
        controller.destroy()
        backend.stop()
    }

    val notification: Notification get() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)

    /** Runs the main looper until the condition holds. */
    fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** The children of parentId, through a MediaBrowserCompat bound to the service. */
    fun browse(parentId: String): List<MediaItem> {
        val component = ComponentName(app, RadioPlayerService::class.java)
        val browserBinder = service.onBind(Intent(MediaBrowserService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(component, browserBinder)
        val browser = MediaBrowserCompat(app, component, MediaBrowserCompat.ConnectionCallback(), null)
        browser.connect()
        waitFor { browser.isConnected }
        var children: List<MediaItem>? = null
        browser.subscribe(parentId, object : MediaBrowserCompat.SubscriptionCallback() {
            override fun onChildrenLoaded(parentId: String, items: MutableList<MediaItem>) {
                children = items
            }
        })
        waitFor { children != null }
        browser.disconnect()
        return children!!
    }
}

/**
 * Robolectric has no media session service, so a controller's transport controls reach no session.
 * This shadow hands them to the service's session through its callback binder, as that system
 * service does, and shows the metadata that the session holds.
 */
@Implements(MediaController.TransportControls::class)
class ShadowTransportControls {
    @Implementation fun prepare() = callbacks().onPrepare(PACKAGE, 0, 0)
    @Implementation fun play() = callbacks().onPlay(PACKAGE, 0, 0)
    @Implementation fun pause() = callbacks().onPause(PACKAGE, 0, 0)
    @Implementation fun stop() = callbacks().onStop(PACKAGE, 0, 0)
    @Implementation fun playFromMediaId(mediaId: String, extras: Bundle?) =
        callbacks().onPlayFromMediaId(PACKAGE, 0, 0, mediaId, extras)

    companion object {
        private const val PACKAGE = "android.media.session"

        /** The service whose session the controllers reach. */
        lateinit var service: RadioPlayerService

        /** The metadata that the service's session holds: Robolectric's controllers get none. */
        val metadata: MediaMetadataCompat?
            get() = field(field(session(), "mImpl")!!, "mMetadata") as MediaMetadataCompat?

        private fun session() = field(service, "mediaSession") as MediaSessionCompat

        private fun callbacks() = field(session().mediaSession, "mCbStub") as MediaSession.CallbackStub

        private fun field(owner: Any, name: String): Any? =
            generateSequence<Class<*>>(owner.javaClass) { it.superclass }
                .mapNotNull { type -> type.declaredFields.firstOrNull { it.name == name } }
                .first().apply { isAccessible = true }.get(owner)
    }
}
