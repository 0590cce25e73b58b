package expo.modules.digitvasmartva

/**
 * Thin JNI bridge over the SmartVA native engine
 * (libsmartva_jni.so -> libsmartva_rust.so).
 */
internal object SmartVaJni {
  /**
   * Set only after both libraries load, so a failed attempt is tried again on the next call.
   */
  @Volatile
  private var loaded = false

  /**
   * Loads both native libraries. Idempotent and non-throwing: returns
   * false (never crashes) if either library can't be loaded — the
   * service maps that to an `unavailable` reply.
   *
   * `smartva_rust` is loaded before `smartva_jni`.
   */
  @Synchronized
  fun load(): Boolean {
    // Once both libraries are in, later calls return at once without loading again.
    if (loaded) return true
    return try {
      // Loaded first, matching the smartva_jni -> smartva_rust dependency in the class comment.
      System.loadLibrary("smartva_rust")
      System.loadLibrary("smartva_jni")
      loaded = true
      true
    } catch (_: UnsatisfiedLinkError) {
      false
    }
  }

  /** Engine version string, or null if the native call failed. */
  external fun version(): String?

  /**
   * Runs SmartVA scoring. Returns the engine's output text on success,
   * the sentinel "TOO_LARGE" or "ENGINE_ERROR" on engine-side failure,
   * or null on a JNI-layer failure.
   */
  external fun scoreJson(
    payload: String?,
    country: String?,
    hiv: Int,
    malaria: Int,
    hce: Int,
    freetext: Int
  ): String?
}
