// Stand-in for React Native's ReactNativeApplicationEntryPoint: loading React Native's native
// runtime, which cannot load on the JVM. It keeps the release level it was loaded with.
package com.facebook.react

import android.content.Context
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

object ReactNativeApplicationEntryPoint {
  /** The release level React Native was loaded with, or null before it is loaded. */
  var loadedWith: ReleaseLevel? = null
    private set

  fun loadReactNative(context: Context) {
    loadedWith = DefaultNewArchitectureEntryPoint.releaseLevel
  }
}
