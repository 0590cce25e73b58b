package expo.modules.digitvaicd11

/** Thin JNI surface over the `digitvaicd11shim` native lib. */
object EngineJni {
  /**
   * crypto loads before ssl; if ssl fails, crypto stays loaded and false is returned.
   */
  fun loadOpenSsl(): Boolean = try {
    System.loadLibrary("crypto")
    System.loadLibrary("ssl")
    true
  } catch (_: UnsatisfiedLinkError) {
    false
  }

  private var shimLoaded = false

  /** Load the JNI shim once; a failed load is retried on the next call. */
  fun loadShim(): Boolean {
    if (shimLoaded) return true
    val loaded = try {
      System.loadLibrary("digitvaicd11shim")
      true
    } catch (_: UnsatisfiedLinkError) {
      false
    }
    shimLoaded = loaded
    return loaded
  }

  @JvmStatic external fun load(path: String): Int

  @JvmStatic external fun initEngine(bundleDir: String, dataDir: String): Int

  /**
   * Callers read status[0] as the engine status and treat a null return as failure.
   */
  @JvmStatic external fun callOp(op: String, json: ByteArray, status: IntArray): ByteArray?
}
