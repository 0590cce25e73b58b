/*
 * Lists the packages the React host is built from: one ExpoModulesPackage naming the device-info,
 * ICD-11 and SmartVA module classes, which the host factory instantiates and registers under their
 * definition names.
 */
package com.facebook.react

import android.app.Application
import expo.modules.ExpoModulesPackage
import expo.modules.digitvadeviceinfo.DigitvaDeviceInfoModule
import expo.modules.digitvaicd11.DigitvaIcd11Module
import expo.modules.digitvasmartva.DigitvaSmartvaModule

/**
 * The app's packages, which React Native's build would list: Expo's package with the app's
 * three modules.
 */
class PackageList(application: Application) {
  val packages: ArrayList<ReactPackage> = arrayListOf(
    ExpoModulesPackage(
      listOf(DigitvaDeviceInfoModule::class.java, DigitvaIcd11Module::class.java, DigitvaSmartvaModule::class.java),
    ),
  )
}
