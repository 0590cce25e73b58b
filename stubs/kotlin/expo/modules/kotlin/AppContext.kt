// Stand-in for expo-modules-core's AppContext: what a module reaches of its app.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)
