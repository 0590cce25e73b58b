/*
 * Prepares a native engine behind a cached, one-time init and passes each op through a checked
 * call path. EngineHost.init loads the JNI shim and checks the stored setup record and failure
 * count. It then copies and repairs the shipped data, sets TMPDIR and the proxy variables, and
 * loads and initialises the native library, caching each returned result map in initResult. call
 * reads that map's ok flag and hands the op to callResult, which validates it, times the native
 * call and maps its status and body.
 */
package expo.modules.digitvaicd11

import android.content.Context
import android.os.Trace
import android.system.Os
import android.util.Log
import java.io.File

/**
 * Hosts the native ICD-11 engine: copies the shipped data, loads and initialises the engine,
 * and runs ops against it. The init result is cached and reused.
 * Progress reports only stage names and copy progress.
 */
class EngineHost(private val context: Context, private val progress: (String, Int) -> Unit) {
  /**
   * Last init result, success or failure; call reaches the engine only when its ok entry is true.
   */
  private var initResult: Map<String, Any>? = null

  /**
   * Elapsed milliseconds from a nanoTime mark, e.g. 2_500_000 ns gives 2.5.
   */
  private fun millis(since: Long): Double = (System.nanoTime() - since) / 1_000_000.0

  private fun fail(
    code: String,
    copyMs: Double = 0.0,
    initMs: Double = 0.0,
    totalMs: Double = 0.0,
  ): Map<String, Any> =
    mapOf("ok" to false, "error" to code, "copyMs" to copyMs, "initMs" to initMs, "ms" to totalMs, "cached" to false)

  fun init(retry: Boolean = false): Map<String, Any> {
    val cached = initResult
    // A cached result is reused unless the caller asks to retry and the cache holds init_blocked;
    // retry does not reopen a cached load_failed or init_failed.
    if (cached != null && (!retry || cached["error"] != "init_blocked")) {
      // Map plus overrides the stored entries, so a hit reports cached=true and ms=0.0.
      return cached + ("cached" to true) + ("ms" to 0.0)
    }
    val start = System.nanoTime()
    Trace.beginSection("icd11.init")
    val result: Map<String, Any> = try {
      if (!EngineJni.loadShim()) {
        // Returning from inside try still runs the finally that closes the icd11.init trace
        // section.
        return fail("unavailable").also { initResult = it }
      }
      val record = EngineData.setupRecord(context)
      val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
      val priorFailures = EngineData.priorFailures(record, packageInfo.lastUpdateTime)
      // After three recorded failures tied to this install's lastUpdateTime, init refuses until
      // called with retry.
      if (priorFailures >= MAX_INIT_FAILURES && !retry) {
        return fail("init_blocked").also { initResult = it }
      }
      if (record?.optString("state") == "attempt") {
        // A prior process used this staged payload and died before recording success or failure.
        EngineData.discard(context)
      }

      // 1. Copy the shipped data, reporting copy progress.
      val copyStartedNanos = System.nanoTime()
      Trace.beginSection("icd11.copy")
      val root = try {
        EngineData.ensureCopied(context) { percent ->
          progress("copy", percent)
        }
      } finally {
        Trace.endSection()
      }
      val copyMs = millis(copyStartedNanos)

      // 2. Point TMPDIR at the data tree.
      val dataDir = File(root, "data")
      Os.setenv("TMPDIR", "${dataDir.path}/", true)

      val shipped = EngineData.shippedWho(context)
      val recovery = EngineData.repair(context, root, shipped)

      // 3. Block network access via a dead proxy, then mark a fresh setup as an attempt.
      guardNetwork()
      // A setup is fresh with no record or a stale attempt; markAttempt lets a later process
      // detect a crash during this init.
      val fresh = record == null || record.optString("state") == "attempt"
      if (fresh) {
        EngineData.markAttempt(context)
      }

      // 4. Load the engine library and initialise it.
      val libFile = File(context.applicationInfo.nativeLibraryDir, "libdigitva_icd11.so")
      val loadRc = if (libFile.exists()) EngineJni.load(libFile.path) else -1
      if (loadRc != 0) {
        Log.w(TAG, "engine load failed: code $loadRc")
        return fail("load_failed", copyMs, totalMs = millis(start)).also { initResult = it }
      }
      progress("engine", -1)
      val initStartedNanos = System.nanoTime()
      val initRc = EngineJni.initEngine(File(root, "bundle").path, dataDir.path)
      val initMs = millis(initStartedNanos)
      if (initRc != 0) {
        EngineData.markFailed(context, priorFailures + 1, packageInfo.lastUpdateTime)
        // Only the first failure discards the staged data so the next attempt recopies it; later
        // failures just raise the count.
        if (priorFailures == 0) {
          EngineData.discard(context)
        }
        return fail("init_failed", copyMs, initMs, millis(start)).also { initResult = it }
      }
      // The record is rewritten after a fresh setup, a previously failed one, or any repair.
      if (fresh || record?.optString("state") == "failed" || recovery.repaired.isNotEmpty()) {
        EngineData.writeRecord(context)
      }
      val setup = EngineData.summary("shipped", shipped)
      progress("ready", 100)
      mapOf<String, Any>(
        "ok" to true,
        "copyMs" to copyMs,
        "initMs" to initMs,
        "ms" to millis(start),
        "cached" to false,
        "phases" to phases(root),
        "setup" to setup,
      )
    } catch (e: Exception) {
      Log.w(TAG, "init failed: ${e.javaClass.simpleName}")
      // Any Exception from the steps above, even one after the copy, is reported as
      // data_copy_failed and cached below.
      fail("data_copy_failed", totalMs = millis(start))
    } finally {
      Trace.endSection()
    }
    initResult = result
    return result
  }

  private fun guardNetwork() {
    // A proxy pointed at a dead local port strands any network attempt.
    for (key in listOf("http_proxy", "https_proxy", "HTTP_PROXY", "HTTPS_PROXY")) {
      Os.setenv(key, "http://127.0.0.1:9", true)
    }
  }

  /**
   * Reads the engine's timing file, e.g. "copy=12 init=340" passes through, while "copy=12ms" or a
   * missing file gives "".
   */
  private fun phases(root: File): String {
    val raw = try {
      File(root, "init-timings.txt").readText().trim()
    } catch (_: Exception) {
      return ""
    }
    // Keep only bounded numeric phase counters.
    return if (PHASES_FORMAT.matches(raw)) raw else ""
  }

  /** Run one engine op. */
  fun call(op: String, input: String): Map<String, Any> {
    return callResult(initResult?.get("ok") == true, op, input) { name, payload, status ->
      Trace.beginSection("icd11.call")
      try {
        EngineJni.callOp(name, payload, status)
      } finally {
        Trace.endSection()
      }
    }
  }

  private companion object {
    const val TAG = "DigitvaIcd11"
    const val MAX_INIT_FAILURES = 3
    val PHASES_FORMAT = Regex("[a-z]+=[0-9]+( [a-z]+=[0-9]+)*")
  }
}

fun callResult(
  initialised: Boolean,
  op: String,
  input: String,
  invoke: (String, ByteArray, IntArray) -> ByteArray?,
): Map<String, Any> {
  // A bad op name (status 0) is rejected before the init check (status 503), and neither case
  // reaches native code.
  if (!Icd11Service.OP_NAME.matches(op)) {
    return mapOf("ok" to false, "error" to "bad_op", "status" to 0, "nativeMs" to 0.0)
  }
  if (!initialised) {
    return mapOf("ok" to false, "error" to "not_initialized", "status" to 503, "nativeMs" to 0.0)
  }
  // One-slot array the native call fills with its status code.
  val status = IntArray(1)
  val start = System.nanoTime()
  val body = invoke(op, input.toByteArray(Charsets.UTF_8), status)
  val nativeMs = (System.nanoTime() - start) / 1_000_000.0
  // Non-2xx results carry the engine's status code.
  if (body == null || status[0] !in 200..299) {
    return mapOf(
      "ok" to false,
      "error" to "engine_status",
      "status" to status[0],
      "nativeMs" to nativeMs,
    )
  }
  return mapOf(
    "ok" to true,
    "status" to status[0],
    "text" to String(body, Charsets.UTF_8),
    "nativeMs" to nativeMs,
  )
}
