/*
 * Defines the errors an ad show can end with: the show finishing before it is closed, or a video
 * or web player failure that carries the player's own codes.
 */
package com.pellevan.saypromo

sealed class SayPromoThrowable(message: String) : Throwable(message) {

    sealed class Show(message: String) : SayPromoThrowable(message) {
        /** The show ended without the user closing it. */
        class Finished : Show("show finished before it was closed")

        class VideoFailed(what: Int, extra: Int) : Show("video player error $what/$extra")

        class WebFailed(code: Int, description: String?) : Show("web player error $code: $description")
    }
}
