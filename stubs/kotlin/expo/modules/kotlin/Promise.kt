// Stand-in for expo-modules-core's Promise: settles once, with a value or an error code, and
// keeps what it settled with for the JavaScript side to read.
package expo.modules.kotlin

class Promise {
  /**
   * Expo's Promise is an interface exposing no settled state; this stub records it.
   */
  var settled = false
    private set
  var value: Any? = null
    private set
  var code: String? = null
    private set
  var message: String? = null
    private set

  fun resolve(value: Any?) {
    if (settled) return
    settled = true
    this.value = value
  }

  fun reject(code: String, message: String?, cause: Throwable?) {
    if (settled) return
    settled = true
    this.code = code
    this.message = message
  }
}
