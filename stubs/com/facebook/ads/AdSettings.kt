// Stand-in for Audience Network's AdSettings: every ad here is a placeholder, so test devices change nothing.
package com.facebook.ads

object AdSettings {
    @JvmStatic
    fun addTestDevices(devices: List<String>) {
    }
}
