// Stand-in for Expo's ExpoReactHostFactory: builds the React host and creates the Expo modules
// of the app's packages, each with an app context whose React context is the given one.
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHolder

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>, useDevSupport: Boolean): ReactHost {
    val appContext = AppContext(context)
    val modules = packageList.filterIsInstance<ExpoModulesPackage>().flatMap { it.modules }.map {
      ModuleHolder(it.getDeclaredConstructor().newInstance().also { module -> module.appContext = appContext })
    }
    return ReactHost(modules)
  }
}
