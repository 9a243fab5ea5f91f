/*
 * Measures the layout as the largest box with the content's aspect ratio that fits in the space
 * offered, then measures its children against that exact size.
 */
package com.pellevan.saypromo.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import kotlin.math.min

/** Takes the largest size of the content's aspect that fits in its bounds; a content size of 0, 0 fills them. */
class SayPromoFrameLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private var aspectWidth = 0
    private var aspectHeight = 0

    fun setContentSize(width: Int, height: Int) {
        aspectWidth = width
        aspectHeight = height
        requestLayout()
    }

    /**
     * This is the measured width, so it is valid only after a measure pass.
     */
    fun contentWidth(): Int = measuredWidth

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // A zero or negative content size, such as the 0, 0 that VideoPlayerView sets for fill,
        // falls back to the plain FrameLayout measure.
        if (aspectWidth <= 0 || aspectHeight <= 0 || width == 0 || height == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        // For example, 16x9 content in a 1080x1920 space gives min(67.5, 213.3) = 67.5, so the
        // layout measures 1080x607.
        val scale = min(width.toFloat() / aspectWidth, height.toFloat() / aspectHeight)
        super.onMeasure(
            MeasureSpec.makeMeasureSpec((aspectWidth * scale).toInt(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec((aspectHeight * scale).toInt(), MeasureSpec.EXACTLY)
        )
    }
}
