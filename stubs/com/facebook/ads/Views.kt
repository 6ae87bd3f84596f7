// Stand-in for Audience Network's ad views: plain views, as placeholder ads have no media, icon or options.
package com.facebook.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class NativeAdLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs)

class MediaView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs)

class AdIconView(context: Context, attrs: AttributeSet?) : View(context, attrs)

/** An empty frame: with no options to show, it takes no room in the ad's header row. */
class AdOptionsView(context: Context, nativeAd: NativeAd, nativeAdLayout: NativeAdLayout) : FrameLayout(context)
