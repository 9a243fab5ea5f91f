/*
 * Connects the player views to the ad screen: each listener keeps the content state its view plays
 * and turns the view's callbacks into AdActivity calls. When a video completes, the listener
 * either hands over to the web part of a video-then-web ad or finishes the show. Errors from
 * either player end the show as a failure with the player's codes, and taps open the screen's
 * click action.
 */
package com.pellevan.saypromo.core

import android.view.View
import com.pellevan.saypromo.SayPromoThrowable

class VideoPlayerListener(val state: VideoContentState, private val activity: AdActivity) {

    /** Playback (re)started at position of total milliseconds: the progress bar runs to the end. */
    fun onStarted(position: Int, total: Int) {
        // A total of zero or less leaves the progress bar as it is, so no animation starts without
        // a known length.
        if (total <= 0) {
            return
        }
        activity.progressView.visibility = View.VISIBLE
        activity.animateProgressWidth(position, total)
    }

    fun onCompleted() {
        val content = activity.content
        if (content is VideoWithWebContent) {
            // The video player is freed before the web ad starts, so the two players never hold
            // the screen at once.
            activity.releaseVideo()
            activity.startWebShow(content.web)
        } else {
            activity.finishWithSuccess()
        }
    }

    fun onError(what: Int, extra: Int) = activity.failShow(SayPromoThrowable.Show.VideoFailed(what, extra))

    fun onClicked() = activity.openClickAction(activity.clickAction)
}

class WebPlayerListener(val state: WebContentState, private val activity: AdActivity) {

    fun onError(code: Int, description: String?) = activity.failShow(SayPromoThrowable.Show.WebFailed(code, description))

    fun onClicked() = activity.openClickAction(activity.clickAction)
}
