/*
 * Runs the app end to end under Robolectric and prints each result. It builds MainActivity, calls
 * each module function by name through Host and prints the settled value. The ICD-11 and SmartVA
 * calls depend on two steps taken before them. Host.installEngines points the app's native library
 * directory at the JVM library path. Host.bind registers the engine service's binder so the
 * module's bindService finds it.
 */
package com.melvinex.digitvacollect.plus

import com.melvinex.digitvacollect.plus.Host.call
import expo.modules.digitvaicd11.Icd11Service
import expo.modules.digitvasmartva.SmartvaService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The example: starts the app and its main screen, then calls the modules as the JavaScript app would. */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    // setup() takes the activity through create, start and resume, so the delegate has loaded its
    // component by the next line.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    println("started ${Host.app.javaClass.simpleName}, showing \"${activity.reactActivityDelegate.loadedComponent}\"")
    println("DigitvaDeviceInfo.getHardwareProfile() = ${call("DigitvaDeviceInfo", "getHardwareProfile")}")
    println("DigitvaDeviceInfo.supports64Bit() = ${call("DigitvaDeviceInfo", "supports64Bit")}")

    Host.installEngines()
    Host.bind(Icd11Service::class.java)
    println("DigitvaIcd11.isAvailable() = ${call("DigitvaIcd11", "isAvailable")}")
    println("DigitvaIcd11.init() = ${call("DigitvaIcd11", "init")}")
    // These are the progress events init sent, kept in send order and only for event names the
    // module declares.
    for ((event, body) in Host.module("DigitvaIcd11").events) println("  event $event $body")
    println("DigitvaIcd11.call(\"lookup\", ...) = ${call("DigitvaIcd11", "call", "lookup", "{\"code\":\"1A00\"}")}")
    println("DigitvaIcd11.updateWhoFiles() = ${call("DigitvaIcd11", "updateWhoFiles")}")
    println("DigitvaIcd11.release() = ${call("DigitvaIcd11", "release")}")

    Host.bind(SmartvaService::class.java)
    val request = """{"schema_version":1,"input":{"age":"34","fever":"yes"},""" +
      """"options":{"country":"IND","hiv":false,"malaria":true,"hce":true,"freetext":false}}"""
    println("DigitvaSmartva.isAvailable() = ${call("DigitvaSmartva", "isAvailable")}")
    println("DigitvaSmartva.init() = ${call("DigitvaSmartva", "init")}")
    println("DigitvaSmartva.score(...) = ${call("DigitvaSmartva", "score", request)}")
    // An object without schema_version, input or options breaks the request rules, so this prints
    // an error reply rather than a score.
    println("DigitvaSmartva.score(\"{}\") = ${call("DigitvaSmartva", "score", "{}")}")
    println("DigitvaSmartva.release() = ${call("DigitvaSmartva", "release")}")
  }
}
