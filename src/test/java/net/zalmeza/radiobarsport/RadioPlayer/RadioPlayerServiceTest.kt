package net.zalmeza.radiobarsport.RadioPlayer

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.service.media.MediaBrowserService
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import net.zalmeza.radiobarsport.api.API
import net.zalmeza.radiobarsport.model.SongOnair
import net.zalmeza.radiobarsport.model.Station
import net.zalmeza.radiobarsport.model.StationType
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockingDetails
import org.mockito.Mockito.`when`
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTransportControls::class])
class RadioPlayerServiceTest {
    private val host = ServiceHost()
    private val app = host.app
    private val backend = host.backend
    private val service = host.service
    private val controls = service.mediaController.transportControls
    private val audio = shadowOf(app.getSystemService(AudioManager::class.java))
    private val songs = mutableListOf<SongOnair?>()
    private val castChanges = mutableListOf<Boolean>()

    init {
        service.addListener(object : RadioPlayerService.OnRadioPlayerServiceUpdateListener {
            override fun onCastPlayerChange(isCastPlayer: Boolean) {
                castChanges.add(isCastPlayer)
            }

            override fun onSongOnAirUpdate(songOnair: SongOnair?) {
                songs.add(songOnair)
            }
        })
    }

    @After
    fun stop() = host.stop()

    private fun waitFor(condition: () -> Boolean) = host.waitFor(condition)

    private fun playStation(id: Int) {
        host.browse("__STATIONS__")
        controls.playFromMediaId(id.toString(), null)
        waitFor { service.isPlaying && ready }
    }

    private val ready get() = service.player.playbackState == Player.STATE_READY
    private val idle get() = service.player.playbackState == Player.STATE_IDLE
    private val sessionState get() = service.mediaController.playbackState.state
    private fun title() = host.notification.extras.getString(Notification.EXTRA_TITLE)
    private fun action(title: String) = host.notification.actions.first { it.title == title }.actionIntent

    @Test
    fun startRunsInForegroundWithASessionAndBindsBothWays() {
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertNotNull(service.sessionToken)
        val channel = shadowOf(service).lastForegroundNotification.channelId
        val importance = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(channel).importance
        assertEquals(NotificationManager.IMPORTANCE_LOW, importance)
        assertNotNull(audio.lastAudioFocusRequest.listener)
        assertFalse(service.onBind(Intent(MediaBrowserService.SERVICE_INTERFACE)) is RadioPlayerService.LocalBinder)
        playStation(1)
        host.stop()
        assertTrue(idle)
    }

    @Test
    fun browsingAnswersFoldersStationsPodcastsAndEpisodes() {
        assertEquals(listOf("__STATIONS__", "__PODCASTS__"), host.browse("/").map { it.mediaId })
        val stations = host.browse("__STATIONS__")
        assertEquals(listOf("1", "2"), stations.map { it.mediaId })
        assertTrue(stations.all { it.isPlayable })
        val podcasts = host.browse("__PODCASTS__")
        assertEquals(listOf("__PODCASTS_DETAILS__10", "__PODCASTS_DETAILS__20"), podcasts.map { it.mediaId })
        assertTrue(podcasts.all { it.isBrowsable })
        val episodes = host.browse("__PODCASTS_DETAILS__20")
        assertEquals(listOf("__PODCASTS_DETAILS__201", "__PODCASTS_DETAILS__202"), episodes.map { it.mediaId })
        assertTrue(episodes.all { it.isPlayable })
    }

    @Test
    fun browsingAnswersAnEmptyListOnApiError() {
        API.baseUrl = backend.url + "missing/"
        assertEquals(listOf<Any>(), host.browse("__STATIONS__"))
    }

    @Test
    fun playFromMediaIdPlaysAStationOrAnEpisodeAsPodcast() {
        playStation(2)
        host.browse("__PODCASTS_DETAILS__20")
        listOf("__PODCASTS_DETAILS__102", "__PODCASTS_DETAILS__x", "7").forEach { controls.playFromMediaId(it, null) }
        assertEquals(2, service.station!!.id)
        assertTrue(backend.requests.contains("/stream/2"))
        host.browse("__PODCASTS_DETAILS__10")
        controls.playFromMediaId("__PODCASTS_DETAILS__102", null)
        waitFor { backend.requests.contains("/episode/102") }
        assertEquals(StationType.PODCAST, service.station!!.stationType)
        assertTrue(service.player.playWhenReady)
    }

    @Test
    fun prepareFromAndroidAutoPreparesTheFirstStation() {
        host.browse("/")
        waitFor { service.androidAuto.stations.isNotEmpty() }
        controls.prepare()
        waitFor { ready }
        assertEquals(1, service.station!!.id)
        assertFalse(service.player.playWhenReady)
    }

    @Test
    fun transportControlsPlayPauseAndStop() {
        playStation(1)
        waitFor { sessionState == PlaybackStateCompat.STATE_PLAYING }
        controls.pause()
        waitFor { sessionState == PlaybackStateCompat.STATE_PAUSED }
        controls.play()
        waitFor { sessionState == PlaybackStateCompat.STATE_PLAYING }
        controls.stop()
        waitFor { sessionState == PlaybackStateCompat.STATE_STOPPED }
        assertTrue(idle)
    }

    @Test
    fun binderPreparesTheHdStreamWhenPreferred() {
        app.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit().putBoolean("hd", true).commit()
        host.browse("__STATIONS__")
        service.androidAuto.stations.forEach { service.prepare(it) }
        waitFor { backend.requests.contains("/stream/2") }
        assertTrue(backend.requests.contains("/stream/1/hd"))
        assertFalse(backend.requests.contains("/stream/1"))
    }

    @Test
    fun binderPlaysNothingWithoutStationAndKeepsAStationWithoutStream() {
        service.play()
        assertTrue(idle)
        val silent = Station(9, "Muta", null, null, null, null)
        service.prepare(silent)
        assertSame(silent, service.station)
        assertTrue(idle)
    }

    @Test
    fun nowPlayingFeedsTheNotificationAndTheSession() {
        service.prepare(Station(8, "", null, backend.url + "stream/1", null, null))
        waitFor { ready }
        assertEquals("In onda", title())
        service.prepare(Station(9, "Radio Prova", backend.url + "cover.png", backend.url + "stream/2", null, null))
        waitFor { host.notification.extras.get(Notification.EXTRA_LARGE_ICON) != null }
        assertEquals("Radio Prova", title())
        assertEquals("Radio Prova", host.notification.extras.getString(Notification.EXTRA_SUB_TEXT))
        assertEquals("9", ShadowTransportControls.metadata!!.description.mediaId)
        assertEquals("Radio Prova", ShadowTransportControls.metadata!!.description.title)
    }

    @Test
    fun songOnAirReachesTheListenerAndTheSessionAndAnErrorClearsIt() {
        playStation(1)
        val artist = { ShadowTransportControls.metadata?.getString(MediaMetadataCompat.METADATA_KEY_ARTIST) }
        waitFor { songs.isNotEmpty() && artist() == songs.last()?.artist }
        val song = songs.last()!!
        assertEquals(song.title, ShadowTransportControls.metadata!!.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        assertEquals(song.title, title())
        service.prepare(Station(9, "Rotta", null, backend.url + "stream/2", null, backend.url + "songonair/99"))
        waitFor { songs.last() == null && service.currentSongOnair == null }
    }

    @Test
    fun notificationActionsStopPlayAndPause() {
        val ui = ComponentName(app, "Ui")
        val packages = shadowOf(app.packageManager).apply { addActivityIfNotPresent(ui) }
        packages.addIntentFilterForActivity(ui, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        playStation(1)
        assertEquals(ui, shadowOf(host.notification.contentIntent).savedIntent.component)
        waitFor { host.notification.actions.map { it.title } == listOf("Stop", "Pause") }
        action("Pause").send()
        waitFor { !service.player.playWhenReady && host.notification.actions[1].title == "Play" }
        action("Play").send()
        waitFor { service.isPlaying }
        action("Stop").send()
        waitFor { idle }
        service.reset()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun audioFocusChangesStopPauseAndPlay() {
        playStation(1)
        val focus = audio.lastAudioFocusRequest.listener
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertTrue(idle)
        assertNull(audio.lastAbandonedAudioFocusListener)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        waitFor { service.isPlaying && ready }
        service.station!!.stationType = StationType.PODCAST
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertTrue(ready && !service.player.playWhenReady)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertTrue(idle)
        assertNotNull(audio.lastAbandonedAudioFocusListener)
    }

    @Test
    fun becomingNoisyWhilePlayingPauses() {
        playStation(1)
        waitFor { sessionState == PlaybackStateCompat.STATE_PLAYING }
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        waitFor { !service.player.playWhenReady }
    }

    @Test
    fun castSessionMovesPlaybackToTheCastPlayerAndBack() {
        val castContext = mock(CastContext::class.java)
        val sessionManager = mock(SessionManager::class.java)
        `when`(castContext.sessionManager).thenReturn(sessionManager)
        service.setupCastPlayer(mock(PlayerControlView::class.java), castContext)
        val session = mock(CastSession::class.java)
        @Suppress("UNCHECKED_CAST")
        val sessions = mockingDetails(sessionManager).invocations.first().arguments[0] as SessionManagerListener<CastSession>
        sessions.onSessionStarted(session, "cast")
        sessions.onSessionEnded(session, 0)
        playStation(1)
        sessions.onSessionStarted(session, "cast")
        val castPlayer = service.castPlayer!!
        assertSame(castPlayer, service.currentPlayer)
        assertEquals(backend.url + "stream/1", castPlayer.currentItem.media.contentId)
        assertEquals(Player.STATE_READY, castPlayer.playbackState)
        assertTrue(idle)
        sessions.onSessionEnded(session, 0)
        assertSame(service.player, service.currentPlayer)
        waitFor { service.isPlaying }
        assertEquals(listOf(true, false, true, false), castChanges)
    }
}
