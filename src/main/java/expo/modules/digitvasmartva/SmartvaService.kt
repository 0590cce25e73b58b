/*
 * Receives requests through a Messenger, runs each one on a single worker thread, and answers on
 * the sender's replyTo with the same what code and the arg1 request id. An init request loads the
 * native engine and records its version. A score request checks the JSON envelope, initializes
 * first if needed, calls the native scorer and turns its sentinel strings into error codes. Each
 * handler returns a flat map that reply() converts into Bundles, splitting large score texts into
 * byte chunks. The initialized and engineVersion fields are read and written only on the worker
 * thread.
 */
package expo.modules.digitvasmartva

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.TransactionTooLargeException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Bound service that runs SmartVA scoring through [SmartVaJni].
 *
 * Every message is handled on a dedicated single-thread executor
 * rather than the main looper, so slow scoring never blocks message
 * intake.
 *
 * Scoring replies above [REPLY_CHUNK_BYTES] are split across several
 * `OP_SCORE_CHUNK` messages.
 */
class SmartvaService : Service() {
  /**
   * These operation codes serve as Message.what in both directions, and all size limits count
   * UTF-8 bytes.
   */
  companion object {
    const val OP_INIT = 0
    const val OP_SCORE = 1
    const val OP_SCORE_CHUNK = 2
    const val MAX_REQUEST_BYTES = 1024 * 1024
    const val MAX_REPLY_BYTES = 2 * 1024 * 1024
    const val REPLY_CHUNK_BYTES = 512 * 1024
  }

  /**
   * A single thread serialises requests, so initialize and score never overlap and replies leave
   * in request order.
   */
  private val worker: ExecutorService = Executors.newSingleThreadExecutor { task ->
    Thread(task, "smartva-engine")
  }

  private var initialized = false
  private var engineVersion: String? = null

  /**
   * The main looper only copies fields out of the Message before queuing the work, because the
   * looper recycles the Message once handleMessage returns.
   */
  private val messenger: Messenger = Messenger(object : Handler(Looper.getMainLooper()) {
    override fun handleMessage(message: Message) {
      // A message without replyTo is dropped, since there is nowhere to send an answer.
      val replyTo = message.replyTo ?: return
      val operation = message.what
      val id = message.arg1
      // A missing input becomes an empty string, which then fails JSON parsing in score and is
      // answered as bad_request.
      val input = message.data.getString("input") ?: ""
      worker.execute {
        val response = when (operation) {
          OP_INIT -> initialize()
          OP_SCORE -> score(input)
          else -> mapOf("ok" to false, "error" to "native_error")
        }
        reply(replyTo, operation, id, response)
      }
    }
  })

  override fun onBind(intent: Intent?): IBinder {
    return messenger.binder
  }

  override fun onDestroy() {
    // shutdownNow interrupts the running task and discards queued ones, so those requests get no
    // reply.
    worker.shutdownNow()
    super.onDestroy()
    // Ends this service's whole process.
    android.os.Process.killProcess(android.os.Process.myPid())
  }

  private fun initialize(): Map<String, Any?> {
    val started = System.currentTimeMillis()
    return try {
      if (!SmartVaJni.load()) {
        return mapOf("ok" to false, "error" to "unavailable", "ms" to 0)
      }
      // A null or blank version is treated as a native failure.
      val version = SmartVaJni.version()?.takeIf { it.isNotBlank() }
        ?: return mapOf("ok" to false, "error" to "native_error", "ms" to 0)
      engineVersion = version
      initialized = true
      mapOf("ok" to true, "version" to version, "ms" to (System.currentTimeMillis() - started))
    } catch (_: Throwable) {
      mapOf("ok" to false, "error" to "native_error", "ms" to 0)
    }
  }

  private fun score(requestJson: String): Map<String, Any?> {
    // The limit counts bytes, not characters. For example, 600,000 two-byte characters make
    // 1,200,000 bytes, which exceeds 1,048,576 even though the string length is below it.
    if (requestJson.toByteArray(Charsets.UTF_8).size > MAX_REQUEST_BYTES) {
      return mapOf("ok" to false, "error" to "too_large", "ms" to 0)
    }
    // Scoring without an earlier OP_INIT initializes on demand. If that fails, the init error map
    // is returned unchanged.
    if (!initialized) {
      val init = initialize()
      if (init["ok"] != true) return init
    }
    val root = try {
      JSONObject(requestJson)
    } catch (_: JSONException) {
      return mapOf("ok" to false, "error" to "bad_request", "ms" to 0)
    }
    // schema_version must be a JSON number equal to 1. A string "1" is rejected by the Number
    // check even though optInt alone would accept it.
    if (root.opt("schema_version") !is Number || root.optInt("schema_version", -1) != 1) {
      return mapOf("ok" to false, "error" to "bad_request", "ms" to 0)
    }
    val input = root.optJSONObject("input") ?: return mapOf("ok" to false, "error" to "bad_request", "ms" to 0)
    val options = root.optJSONObject("options") ?: return mapOf("ok" to false, "error" to "bad_request", "ms" to 0)
    val country = options.opt("country") as? String
      ?: return mapOf("ok" to false, "error" to "bad_request", "ms" to 0)
    if (country.trim().isEmpty() || country.contains('\u0000')) {
      return mapOf("ok" to false, "error" to "bad_request", "ms" to 0)
    }
    // Each flag must be present and be a real JSON boolean. The order hiv, malaria, hce, freetext
    // matches the scoreJson arguments through flags[0] to flags[3].
    val flags = try {
      listOf("hiv", "malaria", "hce", "freetext").map { key ->
        if (!options.has(key) || options.opt(key) !is Boolean) throw JSONException("missing")
        options.getBoolean(key)
      }
    } catch (_: JSONException) {
      return mapOf("ok" to false, "error" to "bad_request", "ms" to 0)
    }
    // Every input value must be a string with no NUL character. A number or nested object rejects
    // the whole request.
    val keys = input.keys()
    while (keys.hasNext()) {
      val value = input.opt(keys.next()) as? String
      if (value == null || value.contains('\u0000')) {
        return mapOf("ok" to false, "error" to "bad_request", "ms" to 0)
      }
    }
    // The engine takes an array of rows; wrap the single input object.
    val payload = JSONArray().put(input).toString()
    val started = System.currentTimeMillis()
    // Any Throwable from the native call becomes null and is reported as native_error.
    val result = try {
      SmartVaJni.scoreJson(
        payload,
        country,
        asInt(flags[0]),
        asInt(flags[1]),
        asInt(flags[2]),
        asInt(flags[3])
      )
    } catch (_: Throwable) {
      null
    }
    val nativeMs = System.currentTimeMillis() - started
    return when {
      result == null -> mapOf("ok" to false, "error" to "native_error", "ms" to nativeMs)
      result == "TOO_LARGE" -> mapOf("ok" to false, "error" to "too_large", "ms" to nativeMs)
      result == "ENGINE_ERROR" -> mapOf("ok" to false, "error" to "engine_error", "ms" to nativeMs)
      else -> {
        // Output larger than 2 MiB is rejected even when the engine succeeded.
        if (result.toByteArray(Charsets.UTF_8).size > MAX_REPLY_BYTES) {
          mapOf("ok" to false, "error" to "too_large", "ms" to nativeMs)
        } else {
          // `ms` and `nativeMs` both carry the native call's wall time.
          mapOf("ok" to true, "text" to result, "ms" to nativeMs, "nativeMs" to nativeMs, "version" to engineVersion)
        }
      }
    }
  }

  /**
   * Replies inline for everything except a scoring result larger than
   * [REPLY_CHUNK_BYTES] — those get split across several
   * [OP_SCORE_CHUNK] messages, each carrying one slice of the engine's
   * raw output; the first slice also carries ok, ms, nativeMs and
   * version.
   */
  private fun reply(to: Messenger, operation: Int, id: Int, values: Map<String, Any?>) {
    try {
      val text = values["text"] as? String
      val textBytes = text?.toByteArray(Charsets.UTF_8)
      // Only score texts over 512 KiB are chunked. The slices are cut on byte offsets, so a
      // multibyte character can straddle two chunks, and the receiver must join the bytes before
      // decoding. For example, 1,200,000 bytes gives slices of 524,288, 524,288 and 151,424 bytes,
      // with last set on the third.
      if (operation == OP_SCORE && textBytes != null && textBytes.size > REPLY_CHUNK_BYTES) {
        var offset = 0
        while (offset < textBytes.size) {
          val end = minOf(offset + REPLY_CHUNK_BYTES, textBytes.size)
          val isLast = end == textBytes.size
          val data = Bundle().apply {
            putByteArray("chunk", textBytes.copyOfRange(offset, end))
            putBoolean("last", isLast)
            // Here ms and nativeMs are Longs, because score computes them as differences of
            // currentTimeMillis values.
            if (offset == 0) {
              putBoolean("ok", true)
              putLong("ms", values["ms"] as Long)
              putLong("nativeMs", values["nativeMs"] as Long)
              putString("version", values["version"] as? String)
            }
          }
          to.send(Message.obtain(null, OP_SCORE_CHUNK, id, 0).apply { this.data = data })
          offset = end
        }
      } else {
        // Values of other types are skipped, including a null version. Error paths send ms as Int
        // 0, while the native path sends it as a Long.
        val data = Bundle().apply {
          values.forEach { (key, value) ->
            when (value) {
              is String -> putString(key, value)
              is Boolean -> putBoolean(key, value)
              is Int -> putInt(key, value)
              is Long -> putLong(key, value)
            }
          }
        }
        to.send(Message.obtain(null, operation, id, 0).apply { this.data = data })
      }
    } catch (e: Exception) {
      // A failed send is answered with a short error reply, so the caller's request still settles;
      // if that fails too, as to a client that has gone away, it is dropped.
      try {
        // An oversized Binder transaction is reported as too_large, and every other send failure
        // as native_error.
        val error = if (e is TransactionTooLargeException) "too_large" else "native_error"
        to.send(Message.obtain(null, operation, id, 0).apply {
          data = Bundle().apply {
            putBoolean("ok", false)
            putString("error", error)
            putInt("ms", 0)
          }
        })
      } catch (_: Exception) {
      }
    }
  }

  private fun asInt(value: Boolean): Int {
    return if (value) 1 else 0
  }
}
