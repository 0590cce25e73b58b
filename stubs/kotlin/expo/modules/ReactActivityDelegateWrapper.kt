// Stand-in for Expo's ReactActivityDelegateWrapper: the delegate that wraps React Native's and
// starts the component it names.
package expo.modules

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

/**
 * onCreate here is inherited and never reaches delegate, unlike Expo's wrapper, which forwards it.
 */
class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  isNewArchitectureEnabled: Boolean,
  val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName)
