/*
 * Loads a web ad's source URL in a WebView with JavaScript enabled and reports events to its
 * listener. A navigation the user starts with a gesture counts as a click and is not loaded.
 * Navigations without a gesture load as usual, and load errors go to onError with the WebView's
 * code and description.
 */
package com.pellevan.saypromo.core

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** Shows a web ad in Android's WebView; a link the user taps opens the ad's click action. */
class WebPlayerView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {

    private var listener: WebPlayerListener? = null

    init {
        settings.javaScriptEnabled = true
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Redirects and script-driven navigations have no gesture, so they stay inside the
                // view.
                if (!request.hasGesture()) {
                    return false
                }
                listener?.onClicked()
                return true
            }

            @Deprecated("Deprecated in Java")
            override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                listener?.onError(errorCode, description)
            }
        }
    }

    fun setListener(listener: WebPlayerListener?) {
        this.listener = listener
    }

    fun load(source: String) = loadUrl(source)
}
