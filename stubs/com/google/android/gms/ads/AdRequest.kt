// Stand-in for Google Mobile Ads' AdRequest: no ad server, so a request carries nothing.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun addTestDevice(id: String) = this
        fun build() = AdRequest()
    }
}
