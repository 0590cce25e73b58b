/*
 * Tests the SmartVA module with its engine service bound in-process. isAvailable needs both native
 * libraries installed, and init reports the engine version. score takes a JSON request of
 * schema_version, input and options and answers with the engine's text. The request helper builds
 * a valid request and lets a test replace one part to break a rule. Other tests cover replies
 * larger than one chunk, a reply the binder refuses, and release refusing while a request is
 * pending.
 */
package expo.modules.digitvasmartva

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.TransactionTooLargeException
import com.melvinex.digitvacollect.plus.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DigitvaSmartvaModuleTest {
  private fun score(text: String) = Host.call("DigitvaSmartva", "score", text) as Map<*, *>

  private fun request(input: String = """{"age":"34"}""", options: String = OPTIONS, schema: String = "1") =
    """{"schema_version":$schema,"input":$input,"options":$options}"""

  @Before
  fun install() {
    Host.installEngines()
    Host.bind(SmartvaService::class.java)
  }

  @Test
  fun isAvailableOnlyWithBothLibrariesInstalled() {
    assertEquals(true, Host.call("DigitvaSmartva", "isAvailable"))
    val partial = Files.createTempDirectory("partial").toFile()
    // Only this one library is copied, so isAvailable must see the other missing and answer false.
    File(System.getProperty("java.library.path"), "libsmartva_rust.so").copyTo(File(partial, "libsmartva_rust.so"))
    Host.installEngines(partial.path)
    assertEquals(false, Host.call("DigitvaSmartva", "isAvailable"))
  }

  @Test
  fun initAnswersTheEngineVersion() {
    val init = Host.call("DigitvaSmartva", "init") as Map<*, *>
    assertEquals(true, init["ok"])
    assertEquals(VERSION, init["version"])
  }

  @Test
  fun scoreAnswersWithTheEnginesText() {
    val answer = score(request())
    assertEquals(true, answer["ok"])
    // The engine turns the boolean options into 1 and 0 and returns the input as the single row.
    assertEquals(
      """{"country":"IND","hiv":1,"malaria":0,"hce":1,"freetext":0,"count":1,"rows":[{"age":"34"}]}""",
      answer["text"],
    )
    assertEquals(VERSION, answer["version"])
    // The elapsed time comes back as a Long.
    assertTrue(answer["ms"] is Long)
  }

  @Test
  fun requestsBreakingARuleAreBadRequests() {
    // Each request breaks one rule. They are text that is not JSON, schema_version as a string or
    // not 1, input or options missing, a blank country, a NUL inside a string, a missing option,
    // and a number where a boolean or string belongs.
    val bad = listOf(
      "not json",
      request(schema = "\"1\""),
      request(schema = "2"),
      """{"schema_version":1,"options":$OPTIONS}""",
      """{"schema_version":1,"input":{"age":"34"}}""",
      request(options = """{"country":" ","hiv":true,"malaria":false,"hce":true,"freetext":false}"""),
      request(options = """{"country":"IN\u0000D","hiv":true,"malaria":false,"hce":true,"freetext":false}"""),
      request(options = """{"country":"IND","hiv":true,"malaria":false,"hce":true}"""),
      request(options = """{"country":"IND","hiv":1,"malaria":false,"hce":true,"freetext":false}"""),
      request(input = """{"age":34}"""),
      request(input = """{"age":"3\u00004"}"""),
    )
    for (text in bad) assertEquals(text, "bad_request", score(text)["error"])
    // An input field of one MiB is refused as too_large rather than bad_request.
    assertEquals("too_large", score(request(input = """{"q":"${"x".repeat(1024 * 1024)}"}"""))["error"])
    // A request with empty input passes the rules, but the engine fails on it, giving
    // engine_error.
    assertEquals("engine_error", score(request(input = "{}"))["error"])
  }

  @Test
  fun aLargeReplyComesInChunksJoinedWhole() {
    // Each character here takes three bytes in UTF-8, so the reply's bytes exceed
    // REPLY_CHUNK_BYTES and the reply has to be sent in chunks.
    val value = "মৃত্যু".repeat(40_000)
    val answer = score(request(input = """{"q":"$value"}"""))
    val text = answer["text"] as String
    assertTrue(text.toByteArray().size > SmartvaService.REPLY_CHUNK_BYTES)
    // The joined text equals the whole expected reply, so no chunk was lost or reordered.
    assertEquals("""{"country":"IND","hiv":1,"malaria":0,"hce":1,"freetext":0,"count":1,"rows":[{"q":"$value"}]}""", text)
    assertEquals(true, answer["ok"])
    assertEquals(VERSION, answer["version"])
  }

  @Test
  fun aReplyThatFailsToSendIsAnsweredWithAnError() {
    val sent = LinkedBlockingQueue<Message>()
    val client = Messenger(object : Handler(Looper.getMainLooper()) {
      override fun sendMessageAtTime(msg: Message, uptimeMillis: Long): Boolean {
        // The engine's answer is too large for the binder; a short error reply goes through.
        if (msg.data.getBoolean("ok")) throw TransactionTooLargeException()
        return sent.add(msg)
      }
    })
    // The service is built and messaged directly, without the module, so its reply reaches the
    // client Messenger above.
    val service = Messenger(Robolectric.buildService(SmartvaService::class.java).create().get().onBind(null))
    // arg1 is 7 so the check below can show that the error reply carries it back.
    service.send(Message.obtain(null, SmartvaService.OP_INIT, 7, 0).apply { replyTo = client })
    // Idling delivers the request to the service, but the reply may come later from another
    // thread, so the queue is polled for up to 20 seconds.
    shadowOf(Looper.getMainLooper()).idle()
    val reply = sent.poll(20, TimeUnit.SECONDS)!!
    assertEquals(listOf(SmartvaService.OP_INIT, 7, false, "too_large"),
      listOf(reply.what, reply.arg1, reply.data.getBoolean("ok"), reply.data.getString("error")))
  }

  @Test
  fun releaseIsRefusedWhileARequestIsPending() {
    val module = Host.module("DigitvaSmartva")
    val init = module.call("init")
    // init is still pending here, so release answers false and keeps the binding.
    assertEquals(false, Host.call("DigitvaSmartva", "release"))
    Host.await(init)
    assertEquals(true, Host.call("DigitvaSmartva", "release"))
    assertEquals(1, shadowOf(Host.app).unboundServiceConnections.size)
  }

  private companion object {
    /**
     * The version string the installed engine reports, expected in both init and score answers.
     */
    const val VERSION = "0.1.0-standin"
    const val OPTIONS = """{"country":"IND","hiv":true,"malaria":false,"hce":true,"freetext":false}"""
  }
}
