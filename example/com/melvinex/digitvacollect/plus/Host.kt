/*
 * Plays the Android and JavaScript sides for the tests and the example. It reads the running
 * MainApplication, repoints its native library directory, binds a service built by Robolectric to
 * the app, and calls module functions by name. A module call answers through a Promise that may
 * settle only once main-looper work has run, so call goes through await, which idles that looper
 * until the promise settles.
 */
package com.melvinex.digitvacollect.plus

import android.app.Service
import android.content.ComponentName
import android.os.Looper
import expo.modules.kotlin.ModuleHolder
import expo.modules.kotlin.Promise
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part, as Android and the JavaScript app would play it under Robolectric: the app
 * started from its manifest, its modules reached through reactHost, the main looper run until a
 * promise settles.
 */
object Host {
  val app: MainApplication get() = RuntimeEnvironment.getApplication() as MainApplication

  /** Puts the engine libraries where an install puts them: the built stand-ins, on the JVM's library path. */
  fun installEngines(libraryDir: String = System.getProperty("java.library.path")) {
    app.applicationInfo.nativeLibraryDir = libraryDir
  }

  /** Builds [service] and hands its binder to bindService, as Android would. */
  fun bind(service: Class<out Service>) {
    // onBind(null) gives the service's binder, and the shadow hands it to whatever later binds
    // this component.
    val binder = Robolectric.buildService(service).create().get().onBind(null)
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, service), binder)
  }

  fun module(name: String): ModuleHolder = app.reactHost.module(name)

  /** Runs the main looper until [promise] settles. */
  fun await(promise: Promise): Promise {
    // This allows twenty seconds of wall time; past it, check throws IllegalStateException so the
    // test fails instead of hanging.
    val deadline = System.currentTimeMillis() + 20_000
    while (!promise.settled) {
      check(System.currentTimeMillis() < deadline) { "promise not settled" }
      shadowOf(Looper.getMainLooper()).idle()
      // A settle may depend on work that another thread posts later, so the loop sleeps briefly
      // and idles again rather than stopping after one idle.
      Thread.sleep(2)
    }
    return promise
  }

  /** Calls [function] on module [name] and waits for its answer. */
  fun call(name: String, function: String, vararg args: Any?): Any? = await(module(name).call(function, *args)).value
}
