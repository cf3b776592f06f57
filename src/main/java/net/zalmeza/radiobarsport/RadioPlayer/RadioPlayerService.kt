/*
 * A media browser service that plays radio streams and podcast episodes through ExoPlayer and
 * publishes them to car and other media browsers, a media session, a foreground notification and,
 * when a Cast session exists, a Cast player. onCreate builds the local player, notification
 * manager, media session, connector, noisy-headphone receiver and audio focus listener, and every
 * later call relies on those lateinit fields. Browse requests go to the androidAuto loaders.
 * Playing by media id picks a station, then prepare builds an ICY-aware source for it and play
 * starts it. Each ICY metadata change asks the API for the song on air, whose callback refreshes
 * currentTrack, the notification and the session metadata. currentPlayer points at either the
 * local player or castPlayer, and change swaps between them.
 */
package net.zalmeza.radiobarsport.RadioPlayer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.media.AudioManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.annotation.RequiresApi
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaBrowserServiceCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.cast.CastPlayer
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.gms.cast.framework.CastContext

import net.zalmeza.radiobarsport.R
import net.zalmeza.radiobarsport.api.API
import net.zalmeza.radiobarsport.api.ApiCallback
import net.zalmeza.radiobarsport.model.CurrentTrack
import net.zalmeza.radiobarsport.model.SongOnair
import net.zalmeza.radiobarsport.model.Station
import net.zalmeza.radiobarsport.model.StationType

import okhttp3.OkHttpClient

import saschpe.exoplayer2.ext.icy.IcyHttpDataSourceFactory

class RadioPlayerService : MediaBrowserServiceCompat() {
    /**
     * Serves the browse tree and keeps the loaded stations, podcast details and radio selection
     * that the session callbacks read when a car or browser asks to prepare or play.
     */
    val androidAuto: AndroidAutoDataSource = AndroidAutoDataSource()

    /**
     * Key into androidAuto.podcastDetails for the episode list last delivered to a browser; while
     * it is empty, onPlayFromMediaId skips the podcast lookup entirely.
     */
    var currentPodcastId: String = ""

    /**
     * Routes a browse request by parent id: the root, the podcast list, the station list, or any
     * id containing the podcast-details marker (checked case-insensitively and separately from the
     * when, so "__PODCASTS_DETAILS__7" reaches only that branch). Each loader callback flips sent
     * when it answers, and an id that matches nothing is detached and never answered here.
     */
    override fun onLoadChildren(parentMediaId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        var sent = false;
        when (parentMediaId) {
            "/" -> {
                androidAuto.getRoot {
                    result.sendResult(it)
                    sent = true
                }
            }
            "__PODCASTS__" -> {
                androidAuto.getPodcasts {
                    result.sendResult(it)
                    sent = true
                }
            }
            "__STATIONS__" -> {
                androidAuto.getStations {
                    result.sendResult(it)
                    sent = true
                }
            }
        }

        if (parentMediaId.contains("__PODCASTS_DETAILS__", true)) {

            androidAuto.getPodcastsDetails(parentMediaId) {
                // Recorded only when the details actually arrive, so an episode is looked up in
                // the list the browser was last shown.
                currentPodcastId = parentMediaId;
                result.sendResult(it)
                sent = true
            }
        }

        // The result is sent later when no loader answered synchronously
        if (!sent) {
            // The framework requires either sendResult or detach before this method returns;
            // detaching lets a loader's later callback still deliver the list.
            result.detach()
        }
    }

    /**
     * No client check is made, so every caller browses from "/"; search is declared unsupported,
     * and browsable and playable items get the same style hint.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {

        // Every client is accepted; browsing starts at "/".
        val extra = Bundle().apply {
            putBoolean("android.media.browse.SEARCH_SUPPORTED", false);
            putBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED", true);
            putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1);
            putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1)
        }
        return BrowserRoot("/", extra)
    }

    /**
     * Subclass instance whose compact notification view always shows the action at index 1.
     */
    private lateinit var playerNotificationManager: CustomPlayerNotificationManager
    lateinit var mediaSessionConnector: MediaSessionConnector
    lateinit var mediaController: MediaControllerCompat
    private lateinit var audioManager: AudioManager
    private lateinit var userAgent: String
    /**
     * Set only in prepare; change checks isInitialized before reusing it on the local player.
     */
    lateinit var mediaSource: MediaSource

    private lateinit var mediaSession: MediaSessionCompat
    lateinit var player: SimpleExoPlayer
    /**
     * Either player or castPlayer; transport calls, the notification and isPlaying all go through
     * it, while isCastPlayer compares it to castPlayer.
     */
    lateinit var currentPlayer: Player
    private lateinit var notificationManager: NotificationManagerCompat

    /**
     * Music/media attributes applied to the local player in onCreate.
     */
    private val audioAttributes =
        AudioAttributes.Builder()
            .setContentType(C.CONTENT_TYPE_MUSIC)
            .setUsage(C.USAGE_MEDIA)
            .build()

    /**
     * Name of the private preferences file; prepare reads its "hd" flag.
     */
    private var myPreferences = "myPrefs"
    private lateinit var sharedPreferences: SharedPreferences

    /**
     * Shared by the placeholder foreground notification and the player notification, so the second
     * posts in the first one's slot.
     */
    private val NOTIFICATION_ID = 1
    /**
     * These strings serve both as broadcast Intent actions and as the keys the custom action
     * receiver returns, builds and compares.
     */
    private val CUSTOM_STOP_ACTION = "stop-action"
    private val CUSTOM_PLAY_ACTION = "play-action"
    private val CUSTOM_PAUSE_ACTION = "pause-action"

    /**
     * Display state read by the notification adapter, the queue navigator and the session
     * metadata; prepare and stop refill it from the station, the API callback from the song on
     * air.
     */
    var currentTrack = CurrentTrack()
    /**
     * Last selected station; play re-prepares it when the player is not ready, and transient focus
     * loss reads its type.
     */
    var station: Station? = null
    var currentSongOnair: SongOnair? = null

    /**
     * Lets in-process clients reach this service instance directly.
     */
    inner class LocalBinder : Binder() {
        internal val service: RadioPlayerService
            get() = this@RadioPlayerService
    }

    private val binder = LocalBinder()
    /**
     * Clients binding with the media browser action get the browser service binder; any other
     * bind, including one with a null intent, gets LocalBinder.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return if (SERVICE_INTERFACE == intent?.action) {
            super.onBind(intent)
        } else binder
    }

    private val api = API();

    /**
     * Receives the song on air requested on each ICY metadata change. invalidateMetadata runs both
     * inside the lambda passed to updateWith and right after the call, and the lambda also writes
     * title, subtitle, artist and artwork URI straight into the session.
     */
    private val callback = object : ApiCallback<SongOnair> {
        override fun onSuccess(model: SongOnair) {
            currentSongOnair = model;
            mListener?.onSongOnAirUpdate(model);
            currentTrack.updateWith(model, this@RadioPlayerService, {
                invalidateMetadata();

                mediaSession.setMetadata(MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, currentTrack.title)
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentTrack.title)
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, currentTrack.subTitle)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentTrack.description)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, currentTrack.bitmapURL)
                    .build())
            });
            invalidateMetadata()
        }

        // Only the song and the listener are cleared; currentTrack keeps its last text, so the
        // notification is unchanged.
        override fun onError(error: String) {
            currentSongOnair = null;
            mListener?.onSongOnAirUpdate(null);
        }
    }

    override fun onCreate() {
        super.onCreate()

        val context = this

        sharedPreferences = getSharedPreferences(myPreferences, Context.MODE_PRIVATE)
        // Local player; it stays the current player until a Cast session becomes available.
        player = ExoPlayerFactory.newSimpleInstance(
            context,
            DefaultRenderersFactory(context),
            DefaultTrackSelector(),
            DefaultLoadControl()
        )

        player.setAudioAttributes(audioAttributes)
        notificationManager = NotificationManagerCompat.from(this)

        userAgent = Util.getUserAgent(
            context,
            getString(R.string.app_name2)
        )
        // Nothing plays until play sets this back to true.
        player.playWhenReady = false
        currentPlayer = player


        // Same usage and content type as the field, applied a second time.
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.CONTENT_TYPE_MUSIC)
            .build()
        player.setAudioAttributes(audioAttributes)


        // Feeds the player notification from currentTrack on each rebuild.
        val mediaDescriptionAdapter = object : PlayerNotificationManager.MediaDescriptionAdapter {
            override fun createCurrentContentIntent(player: Player?): PendingIntent? {
                // With no launch intent the notification gets no tap action.
                val openUI = packageManager.getLaunchIntentForPackage(packageName) ?: return null
                return PendingIntent.getActivity(
                    context, 0, openUI,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }

            override fun getCurrentSubText(player: Player?): String? {
                return currentTrack.subTitle
            }

            override fun getCurrentContentText(player: Player?): String? {
                return currentTrack.description
            }

            // An empty track title falls back to the default title resource.
            override fun getCurrentContentTitle(player: Player?): String {
                var title = currentTrack.title;
                if (title.isEmpty()) {
                    title = getString(R.string.titolodefault)
                }
                return title
            }

            // The bitmap callback is never used, so new artwork shows only when the notification
            // is rebuilt, for example through invalidateMetadata.
            override fun getCurrentLargeIcon(
                player: Player?,
                callback: PlayerNotificationManager.BitmapCallback?
            ): Bitmap? {
                return currentTrack.bitmap
            }
        }



        // Stop is always offered, plus play or pause chosen from isPlaying; for a paused player
        // the list is [stop, play], so index 1, which the compact view shows, is the play/pause
        // slot.
        val customActionReceiver = object : PlayerNotificationManager.CustomActionReceiver {
            override fun getCustomActions(player: Player?): MutableList<String> {
                val act = mutableListOf<String>()
                act.add(CUSTOM_STOP_ACTION)
                if (player != null) {
                    if (isPlaying) {
                        act.add(CUSTOM_PAUSE_ACTION)
                    }else{
                        act.add(CUSTOM_PLAY_ACTION)
                    }
                }
                return act
            }

            // Builds all three actions as broadcasts limited to this package; they share
            // instanceId as request code but differ by Intent action, so each gets its own
            // PendingIntent, and FLAG_CANCEL_CURRENT replaces any older one.
            override fun createCustomActions(
                context: Context?,
                instanceId: Int
            ): MutableMap<String, NotificationCompat.Action> {

                val act = mutableMapOf<String, NotificationCompat.Action>()

                val stopIntent = Intent(CUSTOM_STOP_ACTION)
                    .setPackage(context?.packageName)
                stopIntent.putExtra("action", CUSTOM_STOP_ACTION)

                val actionStop = NotificationCompat.Action(
                    net.zalmeza.radiobarsport.R.drawable.exo_icon_stop, "Stop",
                    PendingIntent.getBroadcast(context, instanceId, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT)
                )

                val playIntent = Intent(CUSTOM_PLAY_ACTION)
                    .setPackage(context?.packageName)
                playIntent.putExtra("action", CUSTOM_PLAY_ACTION)
                val actionPlay = NotificationCompat.Action(
                    net.zalmeza.radiobarsport.R.drawable.exo_icon_play,
                    "Play",
                    PendingIntent.getBroadcast(context, instanceId, playIntent, PendingIntent.FLAG_CANCEL_CURRENT)
                )

                val pauseIntent = Intent(CUSTOM_PAUSE_ACTION)
                    .setPackage(context?.packageName)
                pauseIntent.putExtra("action", CUSTOM_PAUSE_ACTION)
                val actionPause = NotificationCompat.Action(
                    net.zalmeza.radiobarsport.R.drawable.exo_icon_pause,
                    "Pause",
                    PendingIntent.getBroadcast(context, instanceId, pauseIntent, PendingIntent.FLAG_CANCEL_CURRENT)
                )



                act[CUSTOM_STOP_ACTION] = actionStop
                act[CUSTOM_PLAY_ACTION] = actionPlay
                act[CUSTOM_PAUSE_ACTION] = actionPause

                return act

            }

            // Maps a custom action name to stop, play or pause; a null or unknown name does
            // nothing.
            override fun onCustomAction(player: Player?, action: String?, intent: Intent?) {
                if (action != null) {
                    if (action.equals(CUSTOM_STOP_ACTION)) {
                        stop()
                    } else if (action.equals(CUSTOM_PLAY_ACTION)) {
                        play()
                    } else if (action.equals(CUSTOM_PAUSE_ACTION)) {
                        pause()
                    }
                }
            }

        }

        // userAgent is passed as the channel id, the same id startForeground creates its channel
        // with.
        playerNotificationManager =
             CustomPlayerNotificationManager(
                context,
                userAgent,
                NOTIFICATION_ID,
                mediaDescriptionAdapter,
                 customActionReceiver
            )
        // Dismissing the player notification stops the service, and posting it re-promotes the
        // service to foreground.
        playerNotificationManager.setNotificationListener(object :
            PlayerNotificationManager.NotificationListener {
            override fun onNotificationCancelled(notificationId: Int) {
                stopSelf()
            }

            override fun onNotificationStarted(notificationId: Int, notification: Notification?) {
                startForeground(notificationId, notification)
            }
        })

        // Posts a minimal notification first so the service is in the foreground before the player
        // notification exists.
        startForeground()

        playerNotificationManager.setPlayer(currentPlayer)

        // Routes the notification's stop through the custom stop action instead of the built-in
        // one.
        playerNotificationManager.setStopAction(CUSTOM_STOP_ACTION)

        // With built-in play/pause, navigation, seek steps and chronometer turned off, the buttons
        // come only from the custom receiver.
        playerNotificationManager.setUsePlayPauseActions(false)
        playerNotificationManager.setUseNavigationActions(false)
        playerNotificationManager.setUseChronometer(false)
        playerNotificationManager.setFastForwardIncrementMs(0)
        playerNotificationManager.setRewindIncrementMs(0)
        playerNotificationManager.setVisibility(Notification.VISIBILITY_PUBLIC)

         mediaSession = MediaSessionCompat(context, userAgent)


        // The same token goes to the notification and to the browser service, so both work with
        // this one session.
        playerNotificationManager.setMediaSessionToken(mediaSession.sessionToken)
         setSessionToken(mediaSession.sessionToken);
        // A controller on the service's own session, used only to switch the noisy receiver with
        // playback state.
        mediaController = MediaControllerCompat(context, mediaSession)
        mediaController.registerCallback(MediaControllerCallback())

        mediaSessionConnector = MediaSessionConnector(mediaSession)
        // Every queue window is described by currentTrack, whatever its index.
        mediaSessionConnector.setQueueNavigator(
            object : TimelineQueueNavigator(mediaSession) {
                override fun getMediaDescription(
                    player: Player,
                    windowIndex: Int
                ): MediaDescriptionCompat {
                    return currentTrack.mediaDescription
                }
            }
        )

        // Attached without a playback preparer.
        mediaSessionConnector.setPlayer(currentPlayer, null)
        becomingNoisyReceiver = BecomingNoisyReceiver(
            context,
            mediaSession.sessionToken
        )

        // Session transport commands arrive here and are forwarded to this service's prepare,
        // play, pause and stop.
        mediaSession.setCallback(object : MediaSessionCompat.Callback() {


            override fun onPrepare() {
                super.onPrepare()
                // Preparing takes the station currently held by androidAuto.radio.
                station = androidAuto.radio.station
                prepare(androidAuto.radio.station);
            }

            // Podcast ids are tried first, only once a detail list was loaded:
            // "__PODCASTS_DETAILS__42" loses the marker, parses to 42 and is matched against
            // episode ids in that list. If no episode matches, the id falls through to the station
            // lookup.
            override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
                super.onPlayFromMediaId(mediaId, extras)
                if (mediaId != null) {
                    if (currentPodcastId.isNotEmpty()) {
                        if (mediaId.contains("__PODCASTS_DETAILS__", true)) {

                            val actualId = mediaId.replace("__PODCASTS_DETAILS__", "").toIntOrNull()

                            val episodio = androidAuto.podcastDetails[currentPodcastId]?.filter {
                                it.id == actualId
                            }?.firstOrNull()

                            if (episodio != null) {
                                // The episode is marked with the podcast type before its station
                                // is taken and prepared.
                                episodio.setType(StationType.PODCAST)
                                station = episodio.station
                                prepare(episodio.station)
                                play()
                                return
                            }

                        }
                    }
                    if (androidAuto.stations.isNotEmpty()) {
                        // Station media ids are numeric. An id that no station has plays nothing.
                        val tmpStation = androidAuto.stations.filter {
                            it.id == mediaId.toIntOrNull()
                        }.firstOrNull() ?: return
                        station = tmpStation
                        prepare(tmpStation)
                        play()
                    }


                }
            }

            override fun onStop() {
                super.onStop()
                stop()
            }

            override fun onPause() {
                super.onPause()
                pause()
            }

            override fun onPlay() {
                super.onPlay()
                play()
            }

        })

        mediaSession.setFlags(
            MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or
                    MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
        );

        // Always reserve space for actions.
        val extras = Bundle()
        extras.putBoolean(
            "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS",
            true
        )
        extras.putBoolean(
            "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT",
            true
        )
        extras.putBoolean(
            "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_QUEUE",
            true
        )
        mediaSession.setExtras(extras)

        mediaSession.isActive = true


        // Focus gains resume through play. A transient loss stops a radio station but keeps focus
        // requested, so a later gain reaches this listener and play re-prepares the stream; other
        // types, or no station at all, are only paused. Permanent loss stops and abandons focus.
        // Any other value, such as a duckable loss, leaves playback unchanged.
        onAudioFocusChange =
            object : AudioManager.OnAudioFocusChangeListener {
                override fun onAudioFocusChange(focusChange: Int) {
                    Log.d(
                        "*** ",
                        "In onAudioFocusChange (" + this.toString()
                            .substringAfterLast("@") + "), focus changed to = " + focusChange
                    )
                    when (focusChange) {
                        AudioManager.AUDIOFOCUS_GAIN -> {
                            play()
                        }
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT -> {
                            play()
                        }
                        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                            when (station?.stationType ?: StationType.PODCAST) {
                                StationType.RADIO -> {
                                    stop(false)
                                }
                                else -> {
                                    pause()
                                }
                            }

                        }
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK -> {
                            play()
                        }
                        AudioManager.AUDIOFOCUS_LOSS -> {
                            stop()
                        }
                    }
                }
            }
        // Focus is requested once at creation and again in every play.
        audioManager = (getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        audioManager.requestAudioFocus(
            onAudioFocusChange,
            // Use the music stream.
            AudioManager.STREAM_MUSIC,
            // Request permanent focus.
            AudioManager.AUDIOFOCUS_GAIN
        )


    }


    /**
     * Watches the service's own session to tie the noisy receiver to playback state.
     */
    private inner class MediaControllerCallback :
        MediaControllerCompat.Callback() {
        /**
         * Metadata changes reuse the controller's current playback state, if any.
         */
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            mediaController.playbackState?.let { updateNotification(it) }
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            state?.also { updateNotification(it) }
        }

        /**
         * Despite the name it touches no notification; it only registers or unregisters the noisy
         * receiver, and both calls are guarded by its registered flag.
         */
        private fun updateNotification(playbackState: PlaybackStateCompat) {
            val updatedState = playbackState.state
            Log.i("Marlo","updatedState == "+updatedState);

            // Listen for headphone unplugging only while playing or buffering
            if (updatedState == PlaybackStateCompat.STATE_BUFFERING || updatedState == PlaybackStateCompat.STATE_PLAYING) {
                becomingNoisyReceiver.register()
            } else {
                becomingNoisyReceiver.unregister()
            }
        }


    }

    /**
     * Always returns index 1, whatever names are passed; with only the custom list present that is
     * play or pause.
     */
    private class CustomPlayerNotificationManager(context: Context?, channelId: String?, notificationId: Int, mediaDescriptionAdapter: MediaDescriptionAdapter?, customActionReceiver: CustomActionReceiver?) :
        PlayerNotificationManager(context, channelId, notificationId, mediaDescriptionAdapter, customActionReceiver) {
        override fun getActionIndicesForCompactView(actionNames: MutableList<String>, player: Player): IntArray {
            return intArrayOf(1)
            }
    }

    /**
     * Assigned in onCreate before the first focus request; stop, reset and onDestroy abandon focus
     * with it.
     */
    private lateinit var onAudioFocusChange: AudioManager.OnAudioFocusChangeListener

    /**
     * The notification is detached before the player is released, and the receiver and focus are
     * released after the session.
     */
    override fun onDestroy() {
        mediaSession.release()
        playerNotificationManager.setPlayer(null)
        player.release()
        becomingNoisyReceiver.unregister()
        audioManager.abandonAudioFocus(onAudioFocusChange)
        super.onDestroy()
    }

    /**
     * Placeholder foreground notification; below Android O the empty channel id is ignored by the
     * compat builder.
     */
    private fun startForeground() {
        val channelId =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel(userAgent, userAgent)
            } else {
                // If earlier version channel ID is not used
                ""
            }

        val notification = NotificationCompat.Builder(this, channelId)
            .setOngoing(true)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()

        startForeground(NOTIFICATION_ID, notification)
    }

    /**
     * Returns its id so the caller can pass it straight to the builder; creating a channel with an
     * existing id again leaves that channel's importance unchanged.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(
        channelId: String,
        channelName: String
    ): String {
        // IMPORTANCE_LOW keeps the channel silent; the player notification shares it and shows.
        val notificationChannel =
            NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)
        notificationChannel.lightColor = Color.BLUE
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val service = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(notificationChannel)

        return channelId
    }

    /**
     * Chooses the stream, builds the ICY data source, refreshes the track and loads either the
     * Cast or the local player. A station with no usable URL returns early but still becomes
     * this.station if none was selected before.
     */
    fun prepare(
        station: Station
    ) {
        if (this.station == null){
            this.station = station
        }

        var stationUrl: String? = null;

        // HD
        val isHd = sharedPreferences.getBoolean("hd",false)
        // With "hd" on, streamHd is preferred and stream is the fallback; with "hd" off, stream is
        // used even when streamHd exists.
        if (isHd){
            if (station.streamHd != null){
                stationUrl = station.streamHd
            }else{
                stationUrl = station.stream
            }
        }else{
            stationUrl = station.stream
        }
        // End HD

        if (stationUrl == null) {
            return
        }
        this.station = station
        val mediaUrl = Uri.parse(stationUrl)

        // A new HTTP client is built on every prepare.
        val client = OkHttpClient.Builder()
            .build()

        val dataSourceFactory =
            DefaultDataSourceFactory(
                this,
                null,
                IcyHttpDataSourceFactory.Builder(
                    client
                )
                    .setUserAgent(userAgent)
                    .setIcyHeadersListener { icyHeaders ->
                        // ICY headers changed
                        Log.d("XXX", String.format("onIcyHeaders: %s", icyHeaders.toString()));
                    }
                    .setIcyMetadataChangeListener {
                        // The lambda reads the prepare parameter station, so the API is asked
                        // about the station being prepared, and only when it has a songOnair
                        // value.
                        Log.d("XXX", String.format("onIcyMetaData: %s", it.streamTitle));


                        if (station != null) {
                            if (station.songOnair != null) {
                                api.getSongOnair(station.songOnair, callback);
                            }
                        }
                    }
                    .build()

            )

        val mediaSourceFactory =
            ExtractorMediaSource.Factory(dataSourceFactory)
                .setExtractorsFactory(DefaultExtractorsFactory())


        // Kept so change can restart it on the local player after a Cast session ends.
        mediaSource = (mediaSourceFactory.createMediaSource(mediaUrl))
        // Re-attaches the notification, which reset detaches.
        playerNotificationManager.setPlayer(currentPlayer)
        currentTrack.updateWith(station, false, this, {
            invalidateMetadata()
        })
        invalidateMetadata()
        // The Cast player loads currentTrack's queue item from position 0 instead of the ExoPlayer
        // source; the local player prepares with position and state both reset.
        if (isCastPlayer){
            castPlayer?.loadItem(currentTrack.mediaQueueItem,0);
        }else{
            player.prepare(mediaSource, true, true)
        }
    }

    /**
     * stop(true) resets the current player to idle, so a later play re-prepares the station.
     * currentTrack goes back to the station's own info, and focus is abandoned unless the caller
     * passes false, as transient focus loss does.
     */
    fun stop(
        abandonAudioFocus: Boolean = true
    ) {
        currentPlayer.stop(true)
        mListener?.onSongOnAirUpdate(null)
        val selected = station

        if (selected?.stream != null) {
            // Applies to the local player even while Cast is current, whenever the station has a
            // stream.
            player.setPlayWhenReady(false)
        }

        if (selected != null) {
            currentTrack.updateWith(selected, false, this, {
                invalidateMetadata()
            })
            invalidateMetadata()
        }

        if (abandonAudioFocus) {
            audioManager.abandonAudioFocus(onAudioFocusChange)
        }

    }

    /**
     * The player stays prepared, so a following play takes the ready branch and resumes without
     * rebuilding the source.
     */
    fun pause() {
        currentPlayer.playWhenReady = false
    }

    /**
     * Example: after pause the state is still READY, so only playWhenReady flips; after stop it is
     * IDLE, so the station is prepared again. A player still BUFFERING is not READY either and is
     * prepared again from scratch.
     */
    fun play() {
        // Resume when already prepared, otherwise prepare the current station first
        if (currentPlayer.playbackState == Player.STATE_READY){
            currentPlayer.playWhenReady = true
            audioManager.requestAudioFocus(
                onAudioFocusChange,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN
            )
            return;
        }

        val selected = station

        // With no station selected there is nothing to prepare, and focus is not requested.
        if (selected == null) {
            return
        }

        prepare(selected);
        currentPlayer.setPlayWhenReady(true)
        audioManager.requestAudioFocus(
            onAudioFocusChange,
            // Use the music stream.
            AudioManager.STREAM_MUSIC,
            // Request permanent focus.
            AudioManager.AUDIOFOCUS_GAIN
        )

    }

    /**
     * Stops the player, detaches the notification and drops focus; the next prepare re-attaches
     * the notification.
     */
    fun reset() {
        currentPlayer.stop(true)
        playerNotificationManager.setPlayer(null)


        audioManager.abandonAudioFocus(onAudioFocusChange)
    }

    private lateinit var becomingNoisyReceiver: BecomingNoisyReceiver


    /**
     * Pauses through the session when headphones are unplugged, so the pause runs the session
     * callback's onPause and then this service's pause. The registered flag keeps register and
     * unregister paired, since unregistering a receiver that is not registered throws.
     */
    private class BecomingNoisyReceiver(
        private val context: Context,
        sessionToken: MediaSessionCompat.Token
    ) :
        BroadcastReceiver() {
        private var registered = false
        private val noisyIntentFilter: IntentFilter
        private val controller: MediaControllerCompat
        fun register() {
            if (!registered) {
                context.registerReceiver(this, noisyIntentFilter)
                registered = true
            }
        }

        fun unregister() {
            if (registered) {
                context.unregisterReceiver(this)
                registered = false
            }
        }

        override fun onReceive(context: Context, intent: Intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY == intent.action) {
                controller.transportControls.pause()
            }
        }

        /**
         * Runs after the property declarations and gives the filter and controller their values
         * before register can be called.
         */
        init {
            noisyIntentFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
            controller = MediaControllerCompat(context, sessionToken)
        }
    }


    /**
     * Single observer told about Cast switches and song-on-air changes, with null meaning nothing
     * is known.
     */
    interface OnRadioPlayerServiceUpdateListener {
        fun onCastPlayerChange(isCastPlayer: Boolean)
        fun onSongOnAirUpdate(songOnair: SongOnair?)
    }

    /**
     * Only one listener is held; addListener replaces any previous one.
     */
    private var mListener: OnRadioPlayerServiceUpdateListener? = null


    fun addListener(listener: OnRadioPlayerServiceUpdateListener) {
        mListener = listener;
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Asks the system to recreate the service if it is killed while started.
        return START_STICKY
    }

    /**
     * Null until setupCastPlayer runs, so isCastPlayer is false before then.
     */
    var castPlayer: CastPlayer? = null;

    val isCastPlayer: Boolean
        get() = currentPlayer == castPlayer

    /**
     * Example: prepared but paused is false; buffering with playWhenReady set is true.
     */
    val isPlaying: Boolean
        // not playing when idle (never prepared), when the media has ended or if paused
        get() = currentPlayer.playbackState != Player.STATE_ENDED &&
                currentPlayer.playbackState != Player.STATE_IDLE &&
                currentPlayer.playWhenReady


    /**
     * Creates a Cast player and switches both currentPlayer and the given control view when a Cast
     * session appears or disappears.
     */
    fun setupCastPlayer(controlView: PlayerControlView, castContext: CastContext) {

        castPlayer = CastPlayer(
            castContext
        )

        castPlayer?.setSessionAvailabilityListener(object : CastPlayer.SessionAvailabilityListener {
            override fun onCastSessionAvailable() {
                val localCastPlayer = castPlayer
                if (localCastPlayer != null) {
                    change(localCastPlayer)
                    controlView.setPlayer(localCastPlayer)
                }
            }

            override fun onCastSessionUnavailable() {
                change(player)
                controlView.setPlayer(player)
            }
        })
    }

    /**
     * Switching to the player already current does nothing. The old player's position is kept
     * unless it had ended, in which case it is C.TIME_UNSET; only the Cast branch uses it, so
     * local at 90000 ms loads on Cast at 90000 ms. The new player always ends with playWhenReady
     * true, even if playback was paused.
     */
    fun change(currentPlayer: Player) {
        if (this.currentPlayer == currentPlayer) return

        var pos = C.TIME_UNSET;
        if (this.currentPlayer.playbackState != Player.STATE_ENDED) {
            pos= this.currentPlayer.currentPosition;
        }
        // stop from playing on the current player
        this.currentPlayer.stop(true)

        // prepare the new player with the song
        this.currentPlayer = currentPlayer;
        mListener?.onCastPlayerChange(isCastPlayer)
        playerNotificationManager.setPlayer(currentPlayer)
        if (isCastPlayer) {
            castPlayer?.loadItem(currentTrack.mediaQueueItem,pos);
        }else if (::mediaSource.isInitialized) {
            // The local player restarts the existing media source, if any, from the start but
            // keeps its other state.
            player.prepare(mediaSource, true, false)
        }
        currentPlayer.playWhenReady = true
    }

    // functional helpers

    fun invalidateMetadata() {
        // refresh the notification and the media session metadata from the current track
        playerNotificationManager.invalidate()
        mediaSessionConnector.invalidateMediaSessionMetadata()



    }

}
