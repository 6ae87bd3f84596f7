// Stand-in for Google Mobile Ads' VideoController: placeholder ads have no video.
package com.google.android.gms.ads

class VideoController {
    fun hasVideoContent() = false
    fun setVideoLifecycleCallbacks(callbacks: VideoLifecycleCallbacks) {}

    abstract class VideoLifecycleCallbacks {
        open fun onVideoEnd() {}
    }
}
