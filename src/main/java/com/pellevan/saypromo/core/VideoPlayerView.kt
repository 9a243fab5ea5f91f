/*
 * Plays one video file at a time with MediaPlayer on this view's texture surface and sizes the
 * view to the video's aspect. play releases any earlier player, reads muted and scale from the
 * listener's state, and prepares the new player asynchronously. The prepared callback starts
 * playback unless pause came first, and start reports the position and duration to the listener.
 * The surface and the player can appear in either order, and whichever arrives second attaches the
 * surface to the player. The paused and prepared flags together decide whether pause, resume and
 * preparation actually touch the player.
 */
package com.pellevan.saypromo.core

import android.content.Context
import android.media.MediaPlayer
import android.util.AttributeSet
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import com.pellevan.saypromo.widget.SayPromoFrameLayout
import kotlin.math.max
import kotlin.math.min

/** Plays a video file with Android's media player, fitted into its bounds or filling them. */
class VideoPlayerView(context: Context, attrs: AttributeSet?) : TextureView(context, attrs), TextureView.SurfaceTextureListener {

    /**
     * Must be set before play, which reads scale and muted from its state at that moment; every
     * player event and tap goes through it.
     */
    private var listener: VideoPlayerListener? = null
    internal var player: MediaPlayer? = null
    /**
     * True from the prepared callback until release; pause and resume only call the player while
     * it is set.
     */
    private var prepared = false
    /**
     * Not reset by release or play, so a pause made before or during preparation holds playback
     * until resume.
     */
    private var paused = false
    private var fill = false
    private var videoWidth = 0
    private var videoHeight = 0
    /**
     * Null until the texture is available and again after it is destroyed; the player is given
     * whatever surface is current.
     */
    private var surface: Surface? = null

    init {
        surfaceTextureListener = this
        setOnClickListener { listener?.onClicked() }
    }

    fun setListener(listener: VideoPlayerListener?) {
        this.listener = listener
    }

    /**
     * Values of zero or less make onMeasure fall back to the default measure.
     */
    fun setVideoSize(width: Int, height: Int) {
        videoWidth = width
        videoHeight = height
        requestLayout()
    }

    fun play(file: String) {
        // Releasing first keeps at most one MediaPlayer alive and resets prepared for the new one.
        release()
        val state = listener?.state
        // Without a listener the state is null, and the video is fitted.
        fill = state?.scale is VideoScaleFill
        if (fill) {
            // the video covers the whole container, which then fills the screen
            (parent as? SayPromoFrameLayout)?.setContentSize(0, 0)
        }
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        mediaPlayer.setOnPreparedListener {
            prepared = true
            if (state?.muted == true) {
                it.setVolume(0f, 0f)
            }
            // A pause that arrived during preparation stops playback from starting here.
            if (!paused) {
                start()
            }
        }
        // The surface may still be null here; onSurfaceTextureAvailable hands it to the player
        // later.
        mediaPlayer.setSurface(surface)
        mediaPlayer.setOnCompletionListener { listener?.onCompleted() }
        mediaPlayer.setOnErrorListener { _, what, extra ->
            listener?.onError(what, extra)
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            true
        }
        try {
            mediaPlayer.setDataSource(file)
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            // A failure in setDataSource or prepareAsync goes to the listener on the same path as
            // player errors, as an unknown error with extra MEDIA_ERROR_IO.
            listener?.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO)
        }
    }

    fun pause() {
        paused = true
        if (prepared) {
            player?.pause()
        }
    }

    fun resume() {
        // A resume without an earlier pause does nothing, so it cannot call start on a video that
        // is already playing.
        if (!paused) {
            return
        }
        paused = false
        if (prepared) {
            start()
        }
    }

    fun release() {
        player?.release()
        player = null
        // paused is kept, so a pause still holds after the player is replaced.
        prepared = false
    }

    private fun start() {
        val mediaPlayer = player ?: return
        mediaPlayer.start()
        // Reports the start position so the progress bar runs from there; after a resume this is
        // the paused position.
        listener?.onStarted(mediaPlayer.currentPosition, mediaPlayer.duration)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // Without a video size, or with a zero size on either axis, the default measure is used.
        if (videoWidth <= 0 || videoHeight <= 0 || width == 0 || height == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        val scaleX = width.toFloat() / videoWidth
        val scaleY = height.toFloat() / videoHeight
        // For example, a 1920x1080 video in a 1080x1920 view gives scaleX 0.5625 and scaleY 1.778:
        // fit uses 0.5625 for 1080x607, while fill uses 1.778 for 3413x1920, which overflows the
        // view's width.
        val scale = if (fill) max(scaleX, scaleY) else min(scaleX, scaleY)
        setMeasuredDimension((videoWidth * scale).toInt(), (videoHeight * scale).toInt())
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        surface = Surface(texture)
        player?.setSurface(surface)
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        player?.setSurface(null)
        surface?.release()
        surface = null
        // Returning true tells TextureView that the SurfaceTexture can be released now; the
        // Surface built on it is released just above.
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
}
