/*
 * Defines the data of an ad show: the content to play (a video, a web ad, or a video followed by a
 * web ad), each ad's scale, close and logo options, the events reported to a show callback, and
 * the screen and UI states a show moves through. The ad's options (CloseMode, ClosePosition,
 * ScaleMode, LogoPosition) are mirrored by UI-state types with matching cases (CloseButtonState,
 * CloseSide, VideoScale, LogoState). minVisibleDuration sets how long close taps are ignored after
 * the start or after a tap.
 */
package com.pellevan.saypromo.core

import com.pellevan.saypromo.SayPromoThrowable
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** Taps on close within this time of the show's start or of the previous tap are ignored. */
val minVisibleDuration: Duration = 1.seconds

fun interface ShowCallback {
    fun onEvent(event: ShowEvent)
}

sealed class ShowEvent
class ShowStartedEvent : ShowEvent()
class ShowCompletedEvent : ShowEvent()
/**
 * Only Show errors can be carried, so a failure reported this way is Finished, VideoFailed or
 * WebFailed.
 */
class ShowFailedEvent(val error: SayPromoThrowable.Show) : ShowEvent()

/**
 * Calls the callback directly on the calling thread, with no queue or thread switch in between.
 */
fun sendEvent(callback: ShowCallback, event: ShowEvent) = callback.onEvent(event)

sealed class AdContent
class VideoContent(val video: VideoAd) : AdContent()
class WebContent(val web: WebAd) : AdContent()
/**
 * The video plays first; VideoPlayerListener.onCompleted then releases the video and starts this
 * web ad.
 */
class VideoWithWebContent(val video: VideoAd, val web: WebAd) : AdContent()

class VideoAd(
    val file: String,
    val size: ContentSize,
    val duration: Duration,
    val muted: Boolean,
    val scaleMode: ScaleMode,
    val closeMode: CloseMode,
    val closePosition: ClosePosition,
    val logoPosition: LogoPosition,
)

class WebAd(
    val source: String,
    val settings: Map<String, String>,
    val closeMode: CloseMode,
    val closePosition: ClosePosition,
    val logoPosition: LogoPosition,
)

sealed class ClosePosition
object ClosePositionLeft : ClosePosition()
object ClosePositionRight : ClosePosition()

sealed class CloseMode
class CloseModeCountdown(val duration: Duration) : CloseMode()
object CloseModeImmediate : CloseMode()
class CloseModeDelayed(val duration: Duration) : CloseMode()

sealed class ScaleMode
object ScaleModeFit : ScaleMode()
object ScaleModeFill : ScaleMode()

sealed class LogoPosition
object LogoPositionBottomLeft : LogoPosition()
object LogoPositionBottomRight : LogoPosition()
object LogoPositionHidden : LogoPosition()
object LogoPositionTopLeft : LogoPosition()
object LogoPositionTopRight : LogoPosition()

sealed class ClickAction
class UrlClickAction(val url: String?) : ClickAction()
class DeepLinkClickAction(val deepLink: String?, val fallbackUrl: String?) : ClickAction()

sealed class ScreenState
object IdleScreen : ScreenState()
class VideoScreen(val ad: VideoAd) : ScreenState()
class WebScreen(val ad: WebAd) : ScreenState()
object ClosedScreen : ScreenState()

/**
 * Every part is nullable, so a state may leave the side, the button, the content or the logo
 * unset.
 */
data class AdUiState(
    val layoutSide: CloseSide?,
    val closeButton: CloseButtonState?,
    val content: ContentState?,
    val logo: LogoState?,
)

sealed class CloseSide
object CloseSideLeft : CloseSide()
object CloseSideRight : CloseSide()

sealed class CloseButtonState
data class CloseButtonCountdown(val duration: Duration) : CloseButtonState()
object CloseButtonVisible : CloseButtonState()
/**
 * Hidden carries a duration just as Countdown does, while Visible carries none.
 */
data class CloseButtonHidden(val duration: Duration) : CloseButtonState()

sealed class ContentState
/**
 * VideoPlayerView reads muted and scale from this state when play is called: muted sets both
 * volumes to 0 once prepared, and VideoScaleFill makes it measure with the larger scale.
 */
data class VideoContentState(
    val muted: Boolean,
    val scale: VideoScale,
    val duration: Duration,
    val file: String,
    val size: ContentSize,
) : ContentState()
data class WebContentState(val source: String, val settings: Map<String, String>) : ContentState()

data class ContentSize(val width: Int, val height: Int)

sealed class VideoScale
object VideoScaleFit : VideoScale()
object VideoScaleFill : VideoScale()

sealed class LogoState
object LogoBottomLeft : LogoState()
object LogoBottomRight : LogoState()
object LogoHidden : LogoState()
object LogoTopLeft : LogoState()
object LogoTopRight : LogoState()
