/*
 * Tests the ICD-11 parts directly, without going through a module call. It covers JobScheduler's
 * ordering, Icd11Service's call and reply rules, and EngineData's setup record, failure counts,
 * copy and repair. Each test builds the object or calls the function it checks, and the data files
 * live in the Robolectric app's files directory.
 */
package expo.modules.digitvaicd11

import android.os.TransactionTooLargeException
import com.melvinex.digitvacollect.plus.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class Icd11RulesTest {
  @Test
  fun callsAreHeldUntilTheLastInitThenRunByPriorityInArrivalOrder() {
    // Inits run first however many are queued, then calls, then housekeeping; within one priority,
    // jobs run in the order submitted.
    val jobs = JobScheduler()
    val ran = mutableListOf<String>()
    jobs.submitInit { ran += "init1" }
    jobs.submitInit { ran += "init2" }
    jobs.submitCall { ran += "call1" }
    jobs.submitCall { ran += "call2" }
    jobs.submit(Icd11Service.PRIORITY_HOUSEKEEPING) { ran += "housekeeping" }
    repeat(5) { jobs.take().run() }
    assertEquals(listOf("init1", "init2", "call1", "call2", "housekeeping"), ran)
  }

  @Test
  fun answersFollowTheOpTextAndTransportRules() {
    // This engine throws if it runs, proving that a bad op is rejected before the engine is
    // reached.
    val engine: (String, ByteArray, IntArray) -> ByteArray? = { _, _, _ -> error("engine must not run") }
    assertEquals("bad_op", callResult(false, "Bad", "{}", engine)["error"])
    // An engine that returns null gives engine_status even when it sets status 200.
    assertEquals(
      mapOf("ok" to false, "error" to "engine_status", "status" to 200),
      callResult(true, "lookup", "{}") { _, _, status -> status[0] = 200; null } - "nativeMs",
    )

    // A text of exactly MAX_TEXT_CHARS passes unchanged. One character more turns the reply into
    // too_large while keeping its status.
    val limit = "x".repeat(Icd11Service.MAX_TEXT_CHARS)
    assertEquals(mapOf("ok" to true, "text" to limit), Icd11Service.boundReply(mapOf("ok" to true, "text" to limit)))
    assertEquals(
      mapOf("ok" to false, "status" to 200, "error" to "too_large"),
      Icd11Service.boundReply(mapOf("ok" to true, "status" to 200, "text" to limit + "x")),
    )

    val sent = mutableListOf<Map<String, Any>>()
    // answerWith turns anything the work throws, even an Error, into native_error. A reply whose
    // send throws TransactionTooLargeException is replaced by a too_large reply.
    Icd11Service.answerWith({ throw StackOverflowError() }) { sent += it }
    Icd11Service.answerWith({ mapOf("ok" to true) }) {
      if (it["ok"] == true) throw TransactionTooLargeException()
      sent += it
    }
    assertEquals(listOf(mapOf("ok" to false, "error" to "native_error"), mapOf("ok" to false, "error" to "too_large")), sent)
  }

  @Test
  fun engineDataRecordsFailuresPerBuildAndRepairsTheInstall() {
    val app = Host.app
    // Failures count only for the build they were recorded under: build 7 sees 2, build 8 sees 0,
    // and a record in shipped state counts none.
    assertEquals(2, EngineData.priorFailures(EngineData.failedRecord(2, 7), 7))
    assertEquals(0, EngineData.priorFailures(EngineData.failedRecord(2, 7), 8))
    assertEquals(0, EngineData.priorFailures(JSONObject().put("state", "shipped").put("failures", 2).put("build", 7), 7))
    val record = File(app.filesDir, "icd11-${EngineData.DATA_VERSION}.setup.json")
    // An unreadable setup record is read back as an attempt rather than raising an error.
    record.writeText("{not json")
    assertEquals("attempt", EngineData.setupRecord(app)!!.getString("state"))

    // This folder name is not the current data version, and ensureCopied must remove it.
    val old = File(app.filesDir, "icd11-2025-old").apply { mkdirs() }
    val root = EngineData.ensureCopied(app)
    assertFalse(old.exists())
    assertTrue(record.exists())
    val who = File(root, "data/icd11-who.tsv")
    // The shipped 13-byte file is overwritten with 4 bytes. The first repair restores it, and the
    // second finds nothing to repair.
    who.writeText("1A00")
    assertEquals(listOf("data/icd11-who.tsv"), EngineData.repair(app, root, EngineData.shippedWho(app)).repaired)
    assertEquals(13, who.length())
    assertEquals(emptyList<String>(), EngineData.repair(app, root, EngineData.shippedWho(app)).repaired)
  }

  @Test
  fun anAbandonedAttemptIsDiscardedAndCopiedAgain() {
    Host.installEngines()
    val bundle = File(EngineData.ensureCopied(Host.app), "bundle")
    bundle.deleteRecursively()
    // An attempt marker left on a copied install makes the next init discard that copy and copy
    // again, restoring the deleted bundle.
    EngineData.markAttempt(Host.app)
    assertEquals(true, EngineHost(Host.app) { _, _ -> }.init()["ok"])
    assertTrue(File(bundle, "index.txt").isFile)
  }
}
