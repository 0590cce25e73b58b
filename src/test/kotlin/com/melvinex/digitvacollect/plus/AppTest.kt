/*
 * Checks what MainApplication and MainActivity do at startup and afterwards. Starting the app must
 * load React Native at the stable release level whatever was set before, hand the app to Expo's
 * lifecycle dispatcher, and give every module the app as its React context. The activity tests
 * check which component loads, that saved state is dropped, and that the splash is registered
 * first. They also cover how back behaves on either side of API 31 and that configuration changes
 * reach the dispatcher.
 */
package com.melvinex.digitvacollect.plus

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactActivityDelegateWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest {
  private fun mainActivity() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  @Test
  fun appStartSetsTheReleaseLevelLoadsReactNativeAndReachesTheModules() {
    val app = Host.app
    // A different level is set first, so reading STABLE after onCreate proves onCreate itself sets
    // the level before loading.
    DefaultNewArchitectureEntryPoint.releaseLevel = ReleaseLevel.EXPERIMENTAL
    app.onCreate()
    assertEquals(ReleaseLevel.STABLE, ReactNativeApplicationEntryPoint.loadedWith)
    assertSame(app, ApplicationLifecycleDispatcher.createdApplication)
    for (name in listOf("DigitvaDeviceInfo", "DigitvaIcd11", "DigitvaSmartva")) {
      assertSame(app, Host.module(name).module.appContext.reactContext)
    }
  }

  @Test
  fun mainScreenShowsMainUnderTheSplashWithoutSavedState() {
    // A non-empty bundle is passed so the null saved state below shows the activity drops it, not
    // that none was given.
    val activity = Robolectric.buildActivity(MainActivity::class.java).create(Bundle().apply { putInt("k", 1) }).get()
    val delegate = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    assertTrue(delegate.delegate is DefaultReactActivityDelegate)
    assertEquals("main", delegate.loadedComponent)
    assertNull(delegate.savedState)
    assertTrue(delegate.loadedUnderSplash)
  }

  @Test
  fun backFinishesFromApi31() {
    val activity = mainActivity()
    // From API 31, back is expected to finish the activity rather than move its task to the back.
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun backMovesTheTaskToTheBackUpToApi30UnlessNotRoot() {
    val sdk = Build.VERSION.SDK_INT
    // SDK_INT is a static final field, so it is forced to API 30 by reflection and restored in
    // finally, leaving other tests at the real level.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      val root = mainActivity()
      root.onBackPressed()
      assertTrue(shadowOf(root).isTaskMovedToBack)
      assertFalse(root.isFinishing)

      val other = mainActivity()
      // Even at API 30 an activity that is not the task root finishes on back; only the root moves
      // the task back.
      shadowOf(other).setIsTaskRoot(false)
      other.onBackPressed()
      assertFalse(shadowOf(other).isTaskMovedToBack)
      assertTrue(other.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
  }

  @Test
  fun configurationChangeReachesTheDispatcher() {
    // This is a copy of the current configuration, changed so it differs, and it is checked by
    // identity to prove the same object was forwarded.
    val config = Configuration(Host.app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
    Host.app.onConfigurationChanged(config)
    assertSame(config, ApplicationLifecycleDispatcher.lastConfiguration)
  }
}
