// Stand-in for Google Mobile Ads' MediaView: an empty frame, as placeholder ads have no media.
package com.google.android.gms.ads.formats

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class MediaView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs)
