// Stand-in for Expo's SplashScreenManager, which installs the splash screen on an activity. It
// keeps the activity it was registered on.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  var registeredOn: Activity? = null
    private set

  fun registerOnActivity(activity: Activity) {
    // Only stores the activity and installs no splash screen.
    registeredOn = activity
  }
}
