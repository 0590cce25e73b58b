// Stand-in for expo-modules-core's module definition DSL: a module's name, events, functions and
// what it does when it is destroyed.
// A function takes the call's arguments and the promise that answers it.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, (List<Any?>, Promise) -> Unit>,
  val onDestroy: () -> Unit,
)

class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableListOf<String>()
  private val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
  private var onDestroy = {}

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun <R> Function(name: String, body: () -> R) {
    // The result goes through the promise here, while Expo's Function returns its value
    // synchronously.
    functions[name] = { _, promise -> promise.resolve(body()) }
  }

  // Not generic, so that a lambda without parameters picks this one over the Promise form.
  fun AsyncFunction(name: String, body: () -> Any?) = Function(name, body)

  fun <R> AsyncFunction(name: String, body: (Promise) -> R) {
    functions[name] = { _, promise -> body(promise) }
  }

  fun <P0, R> AsyncFunction(name: String, body: (P0, Promise) -> R) {
    // Arguments are cast unchecked and never counted, while Expo converts each and rejects a wrong
    // count.
    functions[name] = { args, promise -> body(args[0] as P0, promise) }
  }

  fun <P0, P1, R> AsyncFunction(name: String, body: (P0, P1, Promise) -> R) {
    functions[name] = { args, promise -> body(args[0] as P0, args[1] as P1, promise) }
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun build() = ModuleDefinitionData(name, events, functions, onDestroy)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
