// Stand-in for expo-modules-core's Exceptions: the errors modules throw.
package expo.modules.kotlin.exception

class Exceptions {
  class ReactContextLost : IllegalStateException("The React context has been lost")
}
