package com.melvinex.digitvacollect.plus

import com.melvinex.digitvacollect.plus.Host.call
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The example: starts the app and its main screen, then calls the modules as the JavaScript app would. */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    println("started ${Host.app.javaClass.simpleName}, showing \"${activity.reactActivityDelegate.loadedComponent}\"")
    println("DigitvaDeviceInfo.getHardwareProfile() = ${call("DigitvaDeviceInfo", "getHardwareProfile")}")
    println("DigitvaDeviceInfo.supports64Bit() = ${call("DigitvaDeviceInfo", "supports64Bit")}")
  }
}
