/*
 * Runs one pending ad show full screen, taken from the SDK ad store. The show is a video, a web
 * page, or a video followed by a web page, and the activity reports start, completion or failure
 * through the show's callback. onCreate takes the pending show, binds the views and starts the
 * first screen. Each screen start turns the ad's close position, close mode, content and logo
 * position into an AdUiState and applies each part to the views. Close-button timing runs as
 * coroutines on the task scope plus value animators; onPause cancels them and onResume rebuilds
 * the close button from the remaining active time.
 */
package com.pellevan.saypromo.core

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import com.pellevan.saypromo.R
import com.pellevan.saypromo.SayPromoThrowable
import com.pellevan.saypromo.widget.SayPromoFrameLayout
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay

/**
 * Five lifecycle overrides are final: onBackPressed, onCreate, onDestroy, onPause and onResume, so
 * subclasses cannot change this show flow.
 */
abstract class AdActivity : Activity() {

    /**
     * Created in onCreate before the pending-show check, so onPause and onDestroy can use it even
     * when the activity finishes at once.
     */
    private lateinit var scope: TaskScope

    /**
     * Restarted at each screen start and at each accepted close tap; onCloseClicked compares it
     * with minVisibleDuration to drop taps.
     */
    internal lateinit var visibleTime: Stopwatch
    /**
     * Restarted at each screen start; nothing in this class reads it.
     */
    internal lateinit var contentTime: Stopwatch
    /**
     * Paused in onPause and resumed in onResume, so restoreCloseButton subtracts only foreground
     * time from the close delay.
     */
    private lateinit var activeTime: Stopwatch

    private lateinit var containerLayout: SayPromoFrameLayout
    internal lateinit var closeTextView: TextView
    internal lateinit var videoPlayerView: VideoPlayerView
    internal lateinit var closeImageView: View
    private lateinit var closeSpace: View
    private lateinit var logoImageView: View
    internal lateinit var progressView: View
    internal lateinit var closeLayout: ViewGroup
    private lateinit var webPlayerView: WebPlayerView

    internal lateinit var content: AdContent
    internal lateinit var callback: ShowCallback
    /**
     * True from onPause until the end of onResume; restoreCloseButton uses it to tell a return
     * from pause apart from the first resume after onCreate.
     */
    private var paused = false
    internal var clickAction: ClickAction? = null

    /**
     * Each animator is kept so it can be cancelled before another of its kind starts, and whenever
     * the screen pauses, changes or is destroyed.
     */
    private var fractionAnimator: ValueAnimator? = null
    private var progressWidthAnimator: ValueAnimator? = null
    private var closeWidthAnimator: ValueAnimator? = null

    /**
     * Stays IdleScreen until a screen starts. It is set to ClosedScreen just before a close or
     * failure finishes the activity, which keeps onDestroy from reporting a failure.
     */
    private var state: ScreenState = IdleScreen
    /**
     * Holds the last applied UI; restoreCloseButton compares a modified copy with it and
     * re-applies only the parts that differ.
     */
    private var uiState: AdUiState = AdUiState(null, null, null, null)

    final override fun onBackPressed() {
        // skip by close button only
    }

    final override fun onCreate(savedInstanceState: Bundle?) {
        val flags = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN)

        // The immersive full-screen flags are applied before super.onCreate and before any layout
        // is inflated.
        window.decorView.systemUiVisibility = flags
        super.onCreate(savedInstanceState)

        val component = sdkComponent(this)
        val adStore = component.adStore().get()
        val clock = component.clock().get()
        this.scope = component.taskScopeFactory().get().create()
        this.visibleTime = Stopwatch(clock, false)
        this.contentTime = Stopwatch(clock, false)
        this.activeTime = Stopwatch(clock, true)
        val pending = adStore.takePendingShow()
        // With no pending show, the activity finishes without sending any event. Because state
        // stays IdleScreen, onDestroy never touches the uninitialized callback.
        if (pending == null) {
            this.finish()
            return
        }
        this.content = pending.content
        this.callback = pending.callback
        this.clickAction = pending.clickAction

        // The started event goes out before the layout is inflated, so callback must already be
        // assigned.
        sendEvent(this.callback, ShowStartedEvent())

        setContentView(R.layout.sp_activity_ad)

        this.closeImageView = this.findViewById(R.id.sp_close_image_view)
        this.closeLayout = this.findViewById(R.id.sp_close_linear_layout)
        this.closeSpace = this.findViewById(R.id.sp_close_space)
        this.closeTextView = this.findViewById(R.id.sp_close_text_view)
        this.containerLayout = this.findViewById(R.id.sp_container_frame_layout)
        this.logoImageView = this.findViewById(R.id.sp_logo_image_view)
        this.progressView = this.findViewById(R.id.sp_progress_view)
        this.videoPlayerView = this.findViewById(R.id.sp_video_player_view)
        this.webPlayerView = this.findViewById(R.id.sp_web_player_view)

        // Only the first screen starts here. For VideoWithWebContent, the web part starts from
        // onCloseClicked once the video is closed; any other content type leaves the state idle.
        when (val adContent = pending.content) {
            is VideoWithWebContent -> startShow(adContent.video)
            is VideoContent -> startShow(adContent.video)
            is WebContent -> startWebShow(adContent.web)
            else -> {}
        }
    }

    final override fun onDestroy() {
        val currentState = this.state
        // In the idle state the callback and views may never have been set, so cleanup and
        // reporting are skipped.
        if (currentState !is IdleScreen) {
            // Timers and animators are stopped before the players are released, so no countdown
            // step or animation frame runs against a released player.
            scope.cancelTasks()

            fractionAnimator?.cancel()
            fractionAnimator = null
            progressWidthAnimator?.cancel()
            progressWidthAnimator = null
            closeWidthAnimator?.cancel()
            closeWidthAnimator = null

            releaseVideo()
            releaseWeb()

            scope.cancel()

            // a show that was not closed by the user is reported as failed
            if (currentState !is ClosedScreen) {
                sendEvent(callback, ShowFailedEvent(SayPromoThrowable.Show.Finished()))
            }
        }
        super.onDestroy()
    }

    final override fun onPause() {
        // Pausing activeTime keeps background time from counting toward the close delay.
        this.paused = true
        activeTime.pause()
        // This stops a running countdown or delayed-reveal coroutine partway through; onResume
        // rebuilds it through restoreCloseButton.
        scope.cancelTasks()

        fractionAnimator?.cancel()
        fractionAnimator = null
        progressWidthAnimator?.cancel()
        progressWidthAnimator = null
        closeWidthAnimator?.cancel()
        closeWidthAnimator = null

        // Only video playback is paused here; the web screen has nothing to pause.
        if (state is VideoScreen) {
            videoPlayerView.pause()
        }
        super.onPause()
    }

    final override fun onResume() {
        super.onResume()

        val flags = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN)

        // The flags are re-applied on every resume because the system can clear them, for instance
        // when the user reveals the bars or another window covers the ad.
        window.decorView.systemUiVisibility = flags

        // restoreCloseButton runs before paused is cleared, because it returns early unless paused
        // is true.
        when (val currentState = this.state) {
            is VideoScreen -> {
                restoreCloseButton(currentState.ad.closeMode)
                videoPlayerView.resume()
            }
            is WebScreen -> {
                restoreCloseButton(currentState.ad.closeMode)
            }
            else -> {}
        }

        this.paused = false
        activeTime.resume()
    }

    /**
     * Setting ClosedScreen first keeps onDestroy from sending a second, generic failure event.
     * This is internal and not called within this class.
     */
    internal fun failShow(show: SayPromoThrowable.Show) {
        this.state = ClosedScreen
        sendEvent(callback, ShowFailedEvent(show))
        this.finish()
    }

    /**
     * Setting ClosedScreen before finish makes onDestroy treat this as a normal close and send
     * nothing more.
     */
    internal fun finishWithSuccess() {
        this.state = ClosedScreen
        sendEvent(callback, ShowCompletedEvent())
        this.finish()
    }

    /**
     * onCloseClicked and onDestroy both call this, so for a closed video it runs twice; release
     * must tolerate a repeated call.
     */
    internal fun releaseVideo() {
        videoPlayerView.setListener(null)
        videoPlayerView.release()
    }

    /**
     * Only the listener is detached. This runs from onCloseClicked and again from onDestroy.
     */
    internal fun releaseWeb() {
        webPlayerView.setListener(null)
    }

    /**
     * Gives the countdown text width in pixels: 0 below minVisibleDuration, 28 dp under 10
     * seconds, 38 dp from 10 seconds on. For example, at 420 dpi, 9 s gives 28*420/160 = 73 px and
     * 12 s gives 38*420/160 = 99 px after truncation.
     */
    internal fun durationToWidth(duration: Duration): Int {
        return if (duration < minVisibleDuration) {
            0
        } else {
            val dp = if (duration < 10.seconds) 28 else 38
            dpToPx(dp)
        }
    }

    internal fun openClickAction(action: ClickAction?) {
        // Each launch is wrapped in runCatching, so a URI that no activity can handle is silently
        // ignored. A null action or a null URL does nothing.
        when (action) {
            is UrlClickAction -> {
                val url = action.url ?: return
                runCatching {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            }
            is DeepLinkClickAction -> {
                val deepLink = action.deepLink
                // startActivity returns Unit, so getOrNull yields Unit on success and null on any
                // exception; a non-null value means the deep link was launched.
                val opened = if (deepLink != null) {
                    runCatching {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)))
                    }.getOrNull()
                } else {
                    null
                }
                if (opened != null) {
                    return
                }
                // the deep link could not be opened, fall back to the plain url
                val fallbackUrl = action.fallbackUrl ?: return
                runCatching {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)))
                }
            }
            else -> {}
        }
    }

    /**
     * The 0..100 integer values are never used. Only animatedFraction, going from 0 to 1 over 200
     * ms through the accelerate interpolator, is handed to onUpdate to fade the close controls in.
     */
    internal fun animateFraction(onUpdate: (Float) -> Unit) {
        fractionAnimator?.cancel()
        fractionAnimator = null

        val animator = ValueAnimator.ofInt(0, 100)
        animator.duration = 200L
        animator.interpolator = AccelerateInterpolator()
        animator.addUpdateListener {
            onUpdate(it.animatedFraction)
        }
        animator.start()

        fractionAnimator = animator
    }

    /**
     * Grows progressView linearly from the played share to the full content width over the
     * remaining total minus position milliseconds. For example, with width 1080, position 2500 and
     * total 10000, it starts at 270 px and runs for 7500 ms. total must be above zero and position
     * no larger than total.
     */
    internal fun animateProgressWidth(position: Int, total: Int) {
        progressWidthAnimator?.cancel()
        progressWidthAnimator = null

        val width = containerLayout.contentWidth()

        val animator = ValueAnimator.ofInt(width * position / total, width)
        animator.duration = (total - position).toLong()
        animator.interpolator = LinearInterpolator()
        animator.addUpdateListener {
            val value = it.animatedValue as Int
            // The width is written and layout is requested only when the integer value changes,
            // which avoids a layout pass on frames that round to the same width.
            if (value != progressView.layoutParams.width) {
                progressView.layoutParams.width = value
                progressView.requestLayout()
            }
        }
        animator.start()

        progressWidthAnimator = animator
    }

    internal fun animateCloseWidth(width: Int) {
        closeWidthAnimator?.cancel()
        closeWidthAnimator = null

        // The animation starts from the view's current measured width, not from its layoutParams
        // width, so it continues from whatever is on screen.
        val animator = ValueAnimator.ofInt(closeTextView.width, width)
        animator.duration = 200L
        animator.interpolator = AccelerateInterpolator()
        animator.addUpdateListener {
            val value = it.animatedValue as Int
            if (value != closeTextView.layoutParams.width) {
                closeTextView.layoutParams.width = value
                closeTextView.requestLayout()
            }
        }
        animator.start()

        closeWidthAnimator = animator
    }

    internal fun onCloseClicked() {
        // ignore taps that come too early after the previous one
        if (visibleTime.elapsed() < minVisibleDuration) {
            return
        }
        // startShow and startWebShow also restart this, so a fast second tap right after the video
        // closes cannot also skip the web part.
        visibleTime.restart()
        // Only the video and web screens react to the tap; idle and closed states ignore it.
        when (this.state) {
            is VideoScreen -> {
                releaseVideo()
                val adContent = this.content
                if (adContent is VideoWithWebContent) {
                    startWebShow(adContent.web)
                } else {
                    finishWithSuccess()
                }
            }
            is WebScreen -> {
                releaseWeb()
                finishWithSuccess()
            }
            else -> {}
        }
    }

    /**
     * Countdown shows a dimmed, non-clickable image plus the seconds, then enables the tap and
     * fades the image in. Visible is clickable at once with the text hidden. Hidden hides
     * everything until its delay ends, then fades in.
     */
    private fun applyCloseButton(closeButton: CloseButtonState?) {
        when (closeButton) {
            is CloseButtonCountdown -> {
                closeImageView.alpha = 0.5f
                closeImageView.visibility = View.VISIBLE
                closeImageView.setOnClickListener(null)
                closeLayout.alpha = 1.0f
                closeLayout.visibility = View.VISIBLE
                closeTextView.alpha = 1.0f
                closeTextView.visibility = View.VISIBLE

                val countdown = closeButton.duration
                // inWholeSeconds truncates, so a 5.7 s countdown first shows 5.
                val wholeSeconds = countdown.inWholeSeconds.toInt()
                closeTextView.text = wholeSeconds.toString()
                val width = durationToWidth(countdown)
                if (width != closeTextView.layoutParams.width) {
                    closeTextView.layoutParams.width = width
                    closeTextView.requestLayout()
                }
                // For 5.7 s, the coroutine first waits 0.7 s, then takes five one-second steps
                // showing 4, 3, 2, 1 and 0 while shrinking the text. After 5.7 s in total, the tap
                // is enabled and alpha goes from 0.5 to 1. cancelTasks stops it part way.
                scope.launch {
                    var secondsLeft = wholeSeconds
                    delay(countdown - secondsLeft.seconds)
                    while (secondsLeft > 0) {
                        delay(1.seconds)
                        secondsLeft--
                        closeTextView.text = secondsLeft.toString()
                        animateCloseWidth(durationToWidth(secondsLeft.seconds))
                    }
                    closeImageView.setOnClickListener {
                        onCloseClicked()
                    }
                    animateFraction { fraction ->
                        closeImageView.alpha = 0.5f + 0.5f * fraction
                    }
                }
            }
            is CloseButtonVisible -> {
                closeImageView.alpha = 1.0f
                closeImageView.visibility = View.VISIBLE
                closeImageView.setOnClickListener {
                    onCloseClicked()
                }
                closeLayout.alpha = 1.0f
                closeLayout.visibility = View.VISIBLE
                closeTextView.alpha = 0.0f
                closeTextView.visibility = View.GONE
            }
            is CloseButtonHidden -> {
                closeImageView.alpha = 0.0f
                closeImageView.visibility = View.GONE
                closeImageView.setOnClickListener(null)
                closeLayout.alpha = 0.0f
                closeLayout.visibility = View.GONE
                closeTextView.alpha = 0.0f
                closeTextView.visibility = View.GONE
                // After the delay, the image and layout become visible at alpha 0 and fade to 1
                // with the tap enabled; the countdown text stays gone.
                scope.launch {
                    delay(closeButton.duration)
                    closeImageView.visibility = View.VISIBLE
                    closeLayout.visibility = View.VISIBLE
                    closeImageView.setOnClickListener {
                        onCloseClicked()
                    }
                    animateFraction { fraction ->
                        closeImageView.alpha = fraction
                        closeLayout.alpha = fraction
                    }
                }
            }
            else -> {}
        }
    }

    private fun startShow(ad: VideoAd) {
        // Work left over from the previous screen is stopped first, so a video-screen countdown
        // cannot fire on the web screen.
        scope.cancelTasks()

        fractionAnimator?.cancel()
        fractionAnimator = null
        progressWidthAnimator?.cancel()
        progressWidthAnimator = null
        closeWidthAnimator?.cancel()
        closeWidthAnimator = null

        this.state = VideoScreen(ad)

        // All three stopwatches restart, so the tap guard, content time and close delays count
        // from this screen.
        visibleTime.restart()
        contentTime.restart()
        activeTime.restart()

        // These when expressions have no else branch, so a new close position, close mode, scale
        // or logo case fails to compile until it is mapped here and in startWebShow.
        val layoutSide = when (ad.closePosition) {
            is ClosePositionLeft -> CloseSideLeft
            is ClosePositionRight -> CloseSideRight
        }
        val closeButton = when (val mode = ad.closeMode) {
            is CloseModeCountdown -> CloseButtonCountdown(mode.duration)
            is CloseModeImmediate -> CloseButtonVisible
            is CloseModeDelayed -> CloseButtonHidden(mode.duration)
        }
        val scale = when (ad.scaleMode) {
            is ScaleModeFit -> VideoScaleFit
            is ScaleModeFill -> VideoScaleFill
        }
        val size = ad.size
        val contentState = VideoContentState(
            ad.muted,
            scale,
            ad.duration,
            ad.file,
            ContentSize(size.width, size.height)
        )
        val logo = when (ad.logoPosition) {
            is LogoPositionBottomLeft -> LogoBottomLeft
            is LogoPositionBottomRight -> LogoBottomRight
            is LogoPositionHidden -> LogoHidden
            is LogoPositionTopLeft -> LogoTopLeft
            is LogoPositionTopRight -> LogoTopRight
        }
        // All four parts are applied unconditionally, unlike restoreCloseButton, which applies
        // only the parts that changed.
        val updated = uiState.copy(layoutSide, closeButton, contentState, logo)
        this.uiState = updated
        this.applyLayoutSide(updated.layoutSide)
        this.applyCloseButton(updated.closeButton)
        this.showContent(updated.content)
        this.applyLogoGravity(updated.logo)
    }

    /**
     * This runs the same sequence as startShow with web content. It is called from onCreate for
     * WebContent and from onCloseClicked after the video of a VideoWithWebContent.
     */
    internal fun startWebShow(ad: WebAd) {
        scope.cancelTasks()

        fractionAnimator?.cancel()
        fractionAnimator = null
        progressWidthAnimator?.cancel()
        progressWidthAnimator = null
        closeWidthAnimator?.cancel()
        closeWidthAnimator = null

        this.state = WebScreen(ad)

        visibleTime.restart()
        contentTime.restart()
        activeTime.restart()

        val layoutSide = when (ad.closePosition) {
            is ClosePositionLeft -> CloseSideLeft
            is ClosePositionRight -> CloseSideRight
        }
        val closeButton = when (val mode = ad.closeMode) {
            is CloseModeCountdown -> CloseButtonCountdown(mode.duration)
            is CloseModeImmediate -> CloseButtonVisible
            is CloseModeDelayed -> CloseButtonHidden(mode.duration)
        }
        // Web content has no size; showContent sets the container's content size to 0 by 0 for it.
        val contentState = WebContentState(ad.source, ad.settings)
        val logo = when (ad.logoPosition) {
            is LogoPositionBottomLeft -> LogoBottomLeft
            is LogoPositionBottomRight -> LogoBottomRight
            is LogoPositionHidden -> LogoHidden
            is LogoPositionTopLeft -> LogoTopLeft
            is LogoPositionTopRight -> LogoTopRight
        }
        val updated = uiState.copy(layoutSide, closeButton, contentState, logo)
        this.uiState = updated
        this.applyLayoutSide(updated.layoutSide)
        this.applyCloseButton(updated.closeButton)
        this.showContent(updated.content)
        this.applyLogoGravity(updated.logo)
    }

    private fun showContent(contentState: ContentState?) {
        when (contentState) {
            is VideoContentState -> {
                // The progress view is hidden at every content start; showContent never makes it
                // visible.
                progressView.visibility = View.GONE
                videoPlayerView.visibility = View.VISIBLE
                webPlayerView.visibility = View.GONE
                val size = contentState.size
                containerLayout.setContentSize(size.width, size.height)
                videoPlayerView.setVideoSize(size.width, size.height)
                // The listener receives this activity, giving it access to the internal members,
                // and it is set before play so it is in place when playback starts.
                videoPlayerView.setListener(VideoPlayerListener(contentState, this))
                videoPlayerView.play(contentState.file)
            }
            is WebContentState -> {
                progressView.visibility = View.GONE
                videoPlayerView.visibility = View.GONE
                webPlayerView.visibility = View.VISIBLE
                containerLayout.setContentSize(0, 0)
                webPlayerView.setListener(WebPlayerListener(contentState, this))
                webPlayerView.load(contentState.source)
            }
            else -> {}
        }
    }

    /**
     * LogoHidden hides the logo and returns before any gravity is set; null leaves the logo
     * untouched.
     */
    private fun applyLogoGravity(logo: LogoState?) {
        val gravity = when (logo) {
            is LogoBottomLeft -> Gravity.START or Gravity.BOTTOM
            is LogoBottomRight -> Gravity.END or Gravity.BOTTOM
            is LogoHidden -> {
                logoImageView.visibility = View.GONE
                return
            }
            is LogoTopLeft -> Gravity.START or Gravity.TOP
            is LogoTopRight -> Gravity.END or Gravity.TOP
            else -> return
        }
        logoImageView.visibility = View.VISIBLE
        setViewGravity(logoImageView, gravity)
    }

    /**
     * Rebuilds the close button from activeTime because onPause cancelled the coroutines that
     * would have enabled it. For example, a 10 s countdown paused after 4 s of active time becomes
     * CloseButtonCountdown(6 s); after 10 s or more it becomes CloseButtonVisible. Delayed mode
     * works the same way with CloseButtonHidden.
     */
    private fun restoreCloseButton(mode: CloseMode) {
        // only restores the close button after the screen was paused
        if (!paused) {
            return
        }
        val closeButton = when (mode) {
            is CloseModeCountdown -> {
                val remaining = mode.duration - activeTime.elapsed()
                if (remaining > Duration.ZERO) CloseButtonCountdown(remaining) else CloseButtonVisible
            }
            is CloseModeImmediate -> CloseButtonVisible
            is CloseModeDelayed -> {
                val remaining = mode.duration - activeTime.elapsed()
                if (remaining > Duration.ZERO) CloseButtonHidden(remaining) else CloseButtonVisible
            }
            else -> return
        }
        // Only closeButton changes in the copy, so the other three checks normally do not fire.
        // When the result equals the current state, as with Immediate mode yielding
        // CloseButtonVisible again, nothing is re-applied and the existing click listener stays.
        val currState = this.uiState
        val newUiState = currState.copy(closeButton = closeButton)
        if (newUiState == currState) {
            return
        }
        this.uiState = newUiState
        if (newUiState.layoutSide != currState.layoutSide) {
            this.applyLayoutSide(newUiState.layoutSide)
        }
        if (newUiState.closeButton != currState.closeButton) {
            this.applyCloseButton(newUiState.closeButton)
        }
        if (newUiState.content != currState.content) {
            this.showContent(newUiState.content)
        }
        if (newUiState.logo != currState.logo) {
            this.applyLogoGravity(newUiState.logo)
        }
    }

    /**
     * Left and right are mirrors: the image gets 12 dp on the screen-edge side and 20 dp on the
     * inner side and bottom. The 8 dp text padding sits on the side facing away from the screen
     * edge.
     */
    private fun applyLayoutSide(side: CloseSide?) {
        when (side) {
            is CloseSideLeft -> {
                setViewGravity(closeLayout, Gravity.START or Gravity.TOP)
                closeImageView.setPadding(dpToPx(12), dpToPx(12), dpToPx(20), dpToPx(20))
                setViewGravity(closeImageView, Gravity.START or Gravity.TOP)
                closeTextView.setPadding(0, 0, dpToPx(8), 0)
                // the space goes first so the countdown text stays away from the screen edge
                if (closeLayout.indexOfChild(closeSpace) != 0) {
                    closeLayout.removeView(closeSpace)
                    closeLayout.addView(closeSpace, 0)
                }
            }
            is CloseSideRight -> {
                setViewGravity(closeLayout, Gravity.END or Gravity.TOP)
                closeImageView.setPadding(dpToPx(20), dpToPx(12), dpToPx(12), dpToPx(20))
                setViewGravity(closeImageView, Gravity.END or Gravity.TOP)
                closeTextView.setPadding(dpToPx(8), 0, 0, 0)
                if (closeLayout.indexOfChild(closeSpace) == 0) {
                    closeLayout.removeView(closeSpace)
                    closeLayout.addView(closeSpace)
                }
            }
            else -> {}
        }
    }

    /**
     * Multiplies before dividing, so truncation happens only once. With DENSITY_DEFAULT at 160, 12
     * dp at 320 dpi gives 24 px.
     */
    private fun dpToPx(dp: Int): Int {
        return dp * resources.displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT
    }

    private companion object {
        /**
         * Requires the view's layoutParams to be FrameLayout.LayoutParams, otherwise the cast
         * throws. The params are changed in place, and layout is requested only when the gravity
         * actually changes.
         */
        fun setViewGravity(view: View, gravity: Int) {
            val layoutParams = view.layoutParams as FrameLayout.LayoutParams
            if (gravity == layoutParams.gravity) {
                return
            }
            layoutParams.gravity = gravity
            view.requestLayout()
        }
    }
}
