package com.syritix.quote

import android.view.View
import androidx.viewpager.widget.ViewPager
import kotlin.math.abs
import kotlin.math.max

class ZoomOutPageTransformer : ViewPager.PageTransformer {
        /**
         * position is 0 for the centered page, -1 one page to the left and 1 one page to the
         * right.
         */
        override fun transformPage(view: View, position: Float) {
            val pageWidth = view.width
            val pageHeight = view.height
            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.alpha = 0f
            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                val scaleFactor = max(MIN_SCALE, 1 - abs(position))
                // Example: at position 0.5, scaleFactor is max(0.85, 0.5) = 0.85, so each margin
                // is 7.5% of the height or width.
                val vertMargin = pageHeight * (1 - scaleFactor) / 2
                val horzMargin = pageWidth * (1 - scaleFactor) / 2
                if (position < 0) {
                    // Shifts the shrunken page back toward the center so pages stay close together
                    // while zoomed.
                    view.translationX = (horzMargin - vertMargin / 2)
                } else {
                    view.translationX = (-horzMargin + vertMargin / 2)
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.scaleX = scaleFactor
                // At scale 0.85 the alpha below gives 0.5, and at scale 1 it gives 1.
                view.scaleY = scaleFactor

                // Fade the page relative to its size.
                view.alpha = (MIN_ALPHA +
                        (scaleFactor - MIN_SCALE) /
                        (1 - MIN_SCALE) * (1 - MIN_ALPHA))
            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.alpha = 0f
            }
        }


    companion object {
        private const val MIN_SCALE = 0.85f
        private const val MIN_ALPHA = 0.5f
    }
}
