// Stand-in for expo-modules-core's Module: a native module with its definition, its app context
// and its events.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext
  internal var eventListener: (String, Map<String, Any?>?) -> Unit = { _, _ -> }

  abstract fun definition(): ModuleDefinitionData

  /**
   * Only calls eventListener, a no-op by default, rather than emitting to JavaScript.
   */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) = eventListener(name, body)
}
