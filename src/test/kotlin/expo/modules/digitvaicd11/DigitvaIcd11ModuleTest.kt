/*
 * Tests the ICD-11 module end to end with its engine service bound in-process. Before each test
 * the engine libraries are installed and Icd11Service is bound, so the module's bindService finds
 * a binder. The tests cover availability by library presence, a first init that copies data with
 * progress events, and later inits answered from cache. They also cover failure counting that
 * blocks init until retryInit, call answers before and after init, and queued requests failing
 * when the engine's binder is dead. The last ones are updateWhoFiles dropping its refresh file and
 * release refusing while a request is pending.
 */
package expo.modules.digitvaicd11

import android.content.ComponentName
import android.os.DeadObjectException
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.melvinex.digitvacollect.plus.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class DigitvaIcd11ModuleTest {
  /**
   * Being a getter, this looks the module up again from the current React host on each use.
   */
  private val module get() = Host.module("DigitvaIcd11")

  private fun call(function: String, vararg args: Any?) = Host.call("DigitvaIcd11", function, *args) as Map<*, *>

  @Before
  fun install() {
    Host.installEngines()
    Host.bind(Icd11Service::class.java)
  }

  @Test
  fun isAvailableOnlyWithTheEngineInstalled() {
    assertEquals(true, Host.call("DigitvaIcd11", "isAvailable"))
    Host.installEngines(Files.createTempDirectory("empty").toString())
    assertEquals(false, Host.call("DigitvaIcd11", "isAvailable"))
  }

  @Test
  fun initCopiesTheDataWithProgressThenAnswersFromCache() {
    val first = call("init")
    assertEquals(true, first["ok"])
    assertEquals(false, first["cached"])
    // The setup record lists the shipped data file with its size of 13 bytes, the same size the
    // repair in Icd11RulesTest restores.
    assertEquals("""{"mode":"shipped","files":[{"path":"data\/icd11-who.tsv","size":13}]}""", first["setup"])
    assertTrue(File(EngineData.root(Host.app), "bundle/index.txt").isFile)
    // Every event must be icd11Progress, and its phase and percent pairs are collected in send
    // order.
    val events = module.events.map { (name, body) -> assertEquals("icd11Progress", name); body!!["phase"] to body["percent"] }
    assertEquals(listOf("copy" to 50, "copy" to 100, "engine" to -1, "ready" to 100), events)
    val second = call("init")
    assertEquals(true, second["cached"])
    // A cached init does no work, so its reported time is zero.
    assertEquals(0.0, second["ms"])
  }

  @Test
  fun failedInitsAreCountedPerInstallUntilBlockedThenRetried() {
    val root = EngineData.root(Host.app)
    fun breakInstall() {
      // A finished install that has lost its bundle: the engine can't initialise from it.
      root.mkdirs()
      File(root, ".copied").writeText(EngineData.DATA_VERSION)
    }
    fun initInNewProcess(): Map<*, *> {
      // Each init after this release and fresh bind runs on a new connection, so the count of
      // failed inits has to outlive the connection.
      assertEquals(true, Host.call("DigitvaIcd11", "release"))
      Host.bind(Icd11Service::class.java)
      return call("init")
    }
    // After three failed inits the fourth is blocked without the install being broken again, and
    // so is a repeat on the same connection.
    for (attempt in 1..3) {
      breakInstall()
      assertEquals("attempt $attempt", "init_failed", initInNewProcess()["error"])
    }
    assertEquals("init_blocked", initInNewProcess()["error"])
    assertEquals("init_blocked", call("init")["error"])
    // With the broken install removed, retryInit succeeds despite the block.
    root.deleteRecursively()
    assertEquals(true, call("retryInit")["ok"])
  }

  @Test
  fun callRejectsBadOpsAndAnswersWithTheEngineAfterInit() {
    // An op name of the wrong form rejects the promise with ERR_ICD11_OP instead of resolving with
    // an error map.
    val bad = Host.await(module.call("call", "Bad-Op", "{}"))
    assertEquals("ERR_ICD11_OP", bad.code)
    // Before init the call resolves with status 503; nativeMs is dropped from the comparison
    // because its value varies.
    assertEquals(mapOf("ok" to false, "error" to "not_initialized", "status" to 503), call("call", "lookup", "{}") - "nativeMs")
    call("init")
    val answer = call("call", "lookup", """{"code":"1A00"}""")
    assertEquals(200, answer["status"])
    // The answer echoes the op, the input's byte count (15 for {"code":"1A00"}), and the input
    // itself.
    assertEquals("""{"op":"lookup","bytes":15,"input":"{\"code\":\"1A00\"}"}""", answer["text"])
    // Empty input reaches the engine, which answers status 400, reported as engine_status.
    assertEquals(mapOf("ok" to false, "error" to "engine_status", "status" to 400), call("call", "lookup", "") - "nativeMs")
  }

  @Test
  fun callSentDuringInitIsAnsweredAfterIt() {
    // Nothing is awaited between these two calls, so the lookup is sent while init is still
    // pending and must still answer ok.
    val init = module.call("init")
    val lookup = module.call("call", "lookup", "{}")
    assertEquals(true, (Host.await(lookup).value as Map<*, *>)["ok"])
    assertTrue(init.settled)
  }

  @Test
  fun requestsQueuedForTheBindFailWhenTheEngineProcessDiesBeforeTheyAreSent() {
    // Every send through this Messenger throws DeadObjectException, as a send to a dead process
    // would.
    val dead = Messenger(object : Handler(Looper.getMainLooper()) {
      override fun sendMessageAtTime(msg: Message, uptimeMillis: Long): Boolean = throw DeadObjectException()
    })
    // Registering this binder in place of the service's makes the module's first queued request
    // fail on sending.
    shadowOf(Host.app).setComponentNameAndServiceForBindService(ComponentName(Host.app, Icd11Service::class.java), dead.binder)
    assertEquals("ERR_ICD11_PROCESS", Host.await(module.call("init")).code)
  }

  @Test
  fun updateWhoFilesIsBundledOnlyAndDropsTheRefreshRequest() {
    // A refresh request file for the current data version, which updateWhoFiles must delete while
    // answering bundled_only.
    val refresh = File(Host.app.filesDir, "icd11-${EngineData.DATA_VERSION}.refresh")
    refresh.writeText("")
    assertEquals(mapOf("ok" to false, "error" to "bundled_only"), call("updateWhoFiles"))
    assertFalse(refresh.exists())
  }

  @Test
  fun releaseIsRefusedWhileARequestIsPending() {
    val init = module.call("init")
    // init is still pending here, so release answers false and keeps the binding.
    assertEquals(false, Host.call("DigitvaIcd11", "release"))
    Host.await(init)
    assertEquals(true, Host.call("DigitvaIcd11", "release"))
    // Only the successful release unbinds, so exactly one connection has been unbound.
    assertEquals(1, shadowOf(Host.app).unboundServiceConnections.size)
  }
}
