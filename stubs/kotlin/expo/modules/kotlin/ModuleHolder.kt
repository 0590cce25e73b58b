// Stand-in for expo-modules-core's ModuleHolder and JSI layer: the JavaScript side's handle on
// one module, calling its functions by name and hearing its events.
package expo.modules.kotlin

import expo.modules.kotlin.modules.Module

class ModuleHolder(val module: Module) {
  val definition = module.definition()

  /** The declared events the module sent, in order: name and body. */
  val events = mutableListOf<Pair<String, Map<String, Any?>?>>()

  init {
    module.eventListener = { name, body -> if (name in definition.events) events.add(name to body) }
  }

  /** Calls [function] with [args]; a thrown exception rejects the promise. */
  fun call(function: String, vararg args: Any?): Promise {
    val body = definition.functions[function] ?: throw IllegalArgumentException("no function $function")
    val promise = Promise()
    try {
      body(args.toList(), promise)
    } catch (e: Exception) {
      promise.reject("ERR_FUNCTION_CALL", e.toString(), e)
    }
    return promise
  }

  /** Destroys the module, as a reload of the app context does. */
  fun destroy() = definition.onDestroy()
}
