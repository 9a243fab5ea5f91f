/*
 * Runs the ad screen under Robolectric with the main looper's clock moved only by hand. Each test
 * first puts a pending show into the SDK's ad store, then builds the activity and idles the
 * looper. It then checks playback, the close button's countdown, delay and placement, the switch
 * from video to web, tap handling and the failure paths. Every event the show reports is appended
 * to one list, so assertions read the order of started, completed and failed events from it.
 */
package com.pellevan.saypromo.core

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.pellevan.saypromo.R
import com.pellevan.saypromo.SayPromoThrowable
import java.time.Duration as JavaDuration
import kotlin.time.Duration.Companion.seconds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AdActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Receives every event the show's callback reports, in arrival order; tests read its single,
     * last or size.
     */
    private val events = mutableListOf<ShowEvent>()

    // animation frames run only when the test moves the clock, so the clock moves with the test alone
    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    /**
     * Builds a 1920×1080 video ad of 10 s whose close mode, close side, logo, mute and scaling can
     * each be changed per test.
     */
    private fun video(
        closeMode: CloseMode = CloseModeImmediate,
        closePosition: ClosePosition = ClosePositionRight,
        logo: LogoPosition = LogoPositionTopLeft,
        muted: Boolean = false,
        scale: ScaleMode = ScaleModeFit,
    ): VideoAd {
        // Registers the file with the shadow player as a 10 000 ms clip with a 100 ms preparation
        // delay; idle(100) in start covers that delay, and idle(10_000) plays the clip to its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILE), ShadowMediaPlayer.MediaInfo(10_000, 100))
        return VideoAd(FILE, ContentSize(1920, 1080), 10.seconds, muted, scale, closeMode, closePosition, logo)
    }

    /**
     * Web ads always put the close button on the left and hide the logo, so they differ from the
     * video defaults in both.
     */
    private fun web(closeMode: CloseMode = CloseModeImmediate) =
        WebAd(PAGE, emptyMap(), closeMode, ClosePositionLeft, LogoPositionHidden)

    /**
     * The pending show must be in the store before the activity is built, because a screen built
     * with none finishes at once, as the last test checks. The show's callback feeds events, and
     * idle(100) lets the player finish preparing before any assertion.
     */
    private fun start(content: AdContent, click: ClickAction? = null): ActivityController<SayPromoAdActivity> {
        sdkComponent(app).adStore().get().putPendingShow(PendingShow(content, { events += it }, click))
        return Robolectric.buildActivity(SayPromoAdActivity::class.java).setup().also { idle(100) }
    }

    /**
     * Advances the paused main looper by the given time and runs every task due within it; idle(0)
     * runs only what is already due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(JavaDuration.ofMillis(ms))

    /**
     * The cast holds because each view checked here sits directly in a FrameLayout.
     */
    private fun gravity(view: View) = (view.layoutParams as FrameLayout.LayoutParams).gravity

    @Test
    fun videoAdPlaysCountsDownAndCompletesOnClose() {
        // A muted video must start with the shadow player's left volume at 0, and exactly one
        // event, ShowStartedEvent, must have been reported once setup is done.
        val activity = start(VideoContent(video(CloseModeCountdown(3.seconds), muted = true))).get()
        val player = activity.videoPlayerView.player!!
        assertTrue(events.single() is ShowStartedEvent)
        assertTrue(player.isPlaying)
        assertEquals(0f, shadowOf(player).leftVolume)
        assertEquals(View.VISIBLE, activity.progressView.visibility)
        // Halfway through the 10 s clip the progress bar has a width above zero.
        idle(5_000)
        assertTrue(activity.progressView.layoutParams.width > 0)
        // ClosePositionRight puts the close group at END|TOP, and the default logo position puts
        // the logo at START|TOP.
        assertEquals(Gravity.END or Gravity.TOP, gravity(activity.closeLayout))
        assertEquals(Gravity.START or Gravity.TOP, gravity(activity.findViewById(R.id.sp_logo_image_view)))
        // On the right side the spacer is the last child of the close group; on the left, in the
        // web test, it is child 0.
        assertEquals(activity.closeLayout.childCount - 1, activity.closeLayout.indexOfChild(activity.findViewById(R.id.sp_close_space)))

        // The 3 s countdown ran out within the 5 s idled, so this tap completes the show and
        // finishes the screen.
        activity.closeImageView.performClick()
        assertTrue(events.last() is ShowCompletedEvent)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun countdownShowsSecondsLeftAndTurnsTappableAtZero() {
        val activity = start(VideoContent(video(CloseModeCountdown(3.seconds)))).get()
        // The label counts whole seconds down: 3 at start, 2 after 1 s, 0 after 3 s. The close
        // image gets its click listener only at 0.
        assertEquals("3", activity.closeTextView.text.toString())
        assertFalse(activity.closeImageView.hasOnClickListeners())
        idle(1_000)
        assertEquals("2", activity.closeTextView.text.toString())
        idle(2_000)
        assertEquals("0", activity.closeTextView.text.toString())
        assertTrue(activity.closeImageView.hasOnClickListeners())
    }

    @Test
    fun delayedCloseStaysHiddenThenAppears() {
        // With a 2 s delay both the close button and the hidden logo are GONE at start. The close
        // button becomes visible and clickable once 2 s have passed.
        val activity = start(VideoContent(video(CloseModeDelayed(2.seconds), logo = LogoPositionHidden))).get()
        assertEquals(View.GONE, activity.closeImageView.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.sp_logo_image_view).visibility)
        idle(2_000)
        assertEquals(View.VISIBLE, activity.closeImageView.visibility)
        assertTrue(activity.closeImageView.hasOnClickListeners())
    }

    @Test
    fun fillScaleCoversTheScreen() {
        // Fill scaling enlarges the 16:9 video until it covers the container, so the player is at
        // least as tall as the container and wider than it.
        val activity = start(VideoContent(video(scale = ScaleModeFill))).get()
        val container = activity.findViewById<View>(R.id.sp_container_frame_layout)
        assertEquals(activity.window.decorView.width, container.width)
        assertTrue(activity.videoPlayerView.height >= container.height)
        assertTrue(activity.videoPlayerView.width > container.width)
    }

    @Test
    fun webAdLoadsAndIgnoresCloseInItsFirstSecond() {
        // Even with immediate close, a tap in the web ad's first second leaves the screen open;
        // the same tap after 1 s completes the show.
        val activity = start(WebContent(web())).get()
        val webView = activity.findViewById<WebPlayerView>(R.id.sp_web_player_view)
        assertEquals(PAGE, shadowOf(webView).lastLoadedUrl)
        assertEquals(Gravity.START or Gravity.TOP, gravity(activity.closeLayout))
        assertEquals(0, activity.closeLayout.indexOfChild(activity.findViewById(R.id.sp_close_space)))
        activity.closeImageView.performClick()
        assertFalse(activity.isFinishing)
        idle(1_000)
        activity.closeImageView.performClick()
        assertTrue(events.last() is ShowCompletedEvent)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun videoWithWebGoesOnToTheWebPartWhenTheVideoEnds() {
        // The 30 s countdown outlasts the 10 s clip, so the video ends before its close is
        // tappable and the web part takes over. The web part's own 2 s delay then hides the close
        // button until it passes. Only two events arrive, started and completed, so the switch
        // itself reports nothing.
        val activity = start(VideoWithWebContent(video(CloseModeCountdown(30.seconds)), web(CloseModeDelayed(2.seconds)))).get()
        val webView = activity.findViewById<WebPlayerView>(R.id.sp_web_player_view)
        idle(10_000)
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(PAGE, shadowOf(webView).lastLoadedUrl)
        assertEquals(View.GONE, activity.closeImageView.visibility)
        idle(2_000)
        activity.closeImageView.performClick()
        assertEquals(2, events.size)
        assertTrue(events.last() is ShowCompletedEvent)
    }

    @Test
    fun videoWithWebGoesOnToTheWebPartWhenTheVideoIsClosed() {
        // Closing the video part after 1 s loads the web page instead of finishing. Only the
        // started event has been reported at that point.
        val activity = start(VideoWithWebContent(video(), web())).get()
        idle(1_000)
        activity.closeImageView.performClick()
        assertEquals(PAGE, shadowOf(activity.findViewById<WebPlayerView>(R.id.sp_web_player_view)).lastLoadedUrl)
        assertFalse(activity.isFinishing)
        assertEquals(1, events.size)
    }

    @Test
    fun tapOnTheAdOpensItsUrl() {
        // A tap on the video player starts an activity whose data is the click URL.
        val activity = start(VideoContent(video()), UrlClickAction(URL)).get()
        activity.videoPlayerView.performClick()
        assertEquals(Uri.parse(URL), shadowOf(app).nextStartedActivity.data)
    }

    @Test
    fun deepLinkFallsBackToItsUrlWhenItCannotBeOpened() {
        shadowOf(app).checkActivities(true)
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(URL)), browser)
        val activity = start(WebContent(web()), DeepLinkClickAction("game://promo", URL)).get()
        val client = shadowOf(activity.findViewById<WebPlayerView>(R.id.sp_web_player_view)).webViewClient
        // Calls the web client directly with a main-frame GET that carries a user gesture, as a
        // link tap on the page would.
        client.shouldOverrideUrlLoading(activity.findViewById(R.id.sp_web_player_view), Tap(PAGE))
        assertEquals(Uri.parse(URL), shadowOf(app).nextStartedActivity.data)
    }

    @Test
    fun backDoesNothingAndPauseKeepsWhatIsLeftOfTheCountdown() {
        // Of the 5 s countdown, 1.9 s run before the pause, and the 10 s spent paused do not
        // count. After resume and idle(0) the label reads 3 and the button is still not clickable.
        // It becomes clickable within 3 more seconds.
        val controller = start(VideoContent(video(CloseModeCountdown(5.seconds))))
        val activity = controller.get()
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        idle(1_900)
        controller.pause()
        idle(10_000)
        controller.resume()
        idle(0)
        assertEquals("3", activity.closeTextView.text.toString())
        assertFalse(activity.closeImageView.hasOnClickListeners())
        idle(3_000)
        assertTrue(activity.closeImageView.hasOnClickListeners())
    }

    @Test
    fun showDestroyedBeforeItsCloseFails() {
        // Destroying the screen before its close reports ShowFailedEvent with
        // SayPromoThrowable.Show.Finished.
        start(WebContent(web())).destroy()
        val failed = events.last() as ShowFailedEvent
        assertTrue(failed.error is SayPromoThrowable.Show.Finished)
    }

    @Test
    fun playerErrorFailsTheShow() {
        val activity = start(VideoContent(video())).get()
        // Any error raised through the shadow player's error listener fails the show with
        // VideoFailed and finishes the screen.
        shadowOf(activity.videoPlayerView.player!!).invokeErrorListener(1, -1004)
        assertTrue((events.last() as ShowFailedEvent).error is SayPromoThrowable.Show.VideoFailed)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun screenWithoutPendingShowClosesAtOnce() {
        // Built without a pending show, the screen finishes during setup and reports no event.
        val activity = Robolectric.buildActivity(SayPromoAdActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
        assertTrue(events.isEmpty())
    }

    /**
     * Minimal request for shouldOverrideUrlLoading: a main-frame GET with a gesture, not a
     * redirect, and with no headers.
     */
    private class Tap(private val url: String) : android.webkit.WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private companion object {
        const val FILE = "/sdcard/promo.mp4"
        const val PAGE = "https://promo.example/offer.html"
        const val URL = "https://store.example/game"
    }
}
