// Stand-in for Expo's ExpoModulesPackage: the package that brings the app's Expo modules.
package expo.modules

import com.facebook.react.ReactPackage
import expo.modules.kotlin.modules.Module

class ExpoModulesPackage(val modules: List<Class<out Module>>) : ReactPackage
