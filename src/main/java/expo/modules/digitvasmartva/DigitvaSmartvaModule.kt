/*
 * Bridges JavaScript calls to a bound SmartvaService by exchanging Android Messenger messages.
 * Each send() stores the caller's promise under a fresh id, which travels in arg1. It then posts
 * to the main looper, where the message goes straight to the service or is queued while a bind is
 * started. The replies handler resolves the promise for that id, either from a single reply Bundle
 * or from chunks it assembles into UTF-8 text. The connection callbacks drain the queue or reject
 * everything outstanding, and release() unbinds only when no request is in flight.
 */
package expo.modules.digitvasmartva

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class DigitvaSmartvaModule : Module() {
  private val main = Handler(Looper.getMainLooper())
  /**
   * Ids start at 1 and each request takes the next one, so calls get 1, 2, 3 and so on. The id
   * keys pending, responseChunks and chunkMetadata, and it comes back in the reply's arg1.
   */
  private val ids = AtomicInteger(1)
  private val pending = ConcurrentHashMap<Int, Promise>()
  /**
   * The queue is a plain ArrayDeque, so it is only touched on the main looper: inside main.post
   * blocks, in ServiceConnection callbacks and in release(), which runs via main.post.
   */
  private val queued = ArrayDeque<Message>()
  private val responseChunks = ConcurrentHashMap<Int, ByteArrayOutputStream>()
  private val chunkMetadata = ConcurrentHashMap<Int, Bundle>()
  @Volatile private var service: Messenger? = null
  @Volatile private var binding = false

  private val replies = Messenger(object : Handler(Looper.getMainLooper()) {
    override fun handleMessage(message: Message) {
      // A reply whose id is not pending is ignored. This includes late replies after failPending()
      // has cleared everything.
      val promise = pending.remove(message.arg1) ?: return
      val bundle = message.data
      // An OP_SCORE_CHUNK reply carries one chunk of a larger response; the promise stays pending until the last chunk.
      if (message.what == SmartvaService.OP_SCORE_CHUNK) {
        // The promise is put back because the removal above was only a lookup, and later chunks
        // need it.
        pending[message.arg1] = promise
        val chunk = bundle.getByteArray("chunk")
        if (chunk == null) {
          responseChunks.remove(message.arg1)
          chunkMetadata.remove(message.arg1)
          pending.remove(message.arg1)?.resolve(mapOf("ok" to false, "error" to "native_error", "ms" to 0))
          return
        }
        val stream = responseChunks.computeIfAbsent(message.arg1) { ByteArrayOutputStream() }
        // The assembled reply is capped at MAX_REPLY_BYTES (2 MiB). Going over drops the buffered
        // chunks and resolves with "too_large" instead of rejecting.
        if (stream.size() + chunk.size > SmartvaService.MAX_REPLY_BYTES) {
          responseChunks.remove(message.arg1)
          chunkMetadata.remove(message.arg1)
          pending.remove(message.arg1)?.resolve(mapOf("ok" to false, "error" to "too_large", "ms" to 0))
          return
        }
        stream.write(chunk)
        // Metadata comes from the latest chunk that carries "ok". If no chunk did, the empty
        // Bundle below yields ok=false, ms=0 and a null version.
        if (bundle.containsKey("ok")) chunkMetadata[message.arg1] = Bundle(bundle)
        if (bundle.getBoolean("last")) {
          val metadata = chunkMetadata.remove(message.arg1) ?: Bundle()
          val bytes = responseChunks.remove(message.arg1)?.toByteArray() ?: ByteArray(0)
          val text = String(bytes, Charsets.UTF_8)
          pending.remove(message.arg1)?.resolve(mapOf(
            "ok" to metadata.getBoolean("ok"),
            "text" to text,
            "ms" to metadata.getLong("ms"),
            "nativeMs" to metadata.getLong("nativeMs"),
            "version" to metadata.getString("version")
          ))
        }
        return
      }
      // For a non-chunk reply, any partial chunk state for this id is dropped and every Bundle key
      // is passed to JavaScript unchanged.
      responseChunks.remove(message.arg1)
      chunkMetadata.remove(message.arg1)
      val result = mutableMapOf<String, Any?>()
      for (key in bundle.keySet()) result[key] = bundle.get(key)
      promise.resolve(result)
    }
  })

  private val connection = object : ServiceConnection {
    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
      service = Messenger(binder)
      binding = true
      // Queued messages are drained in the order they were sent.
      while (queued.isNotEmpty()) dispatch(queued.removeFirst())
    }

    override fun onServiceDisconnected(name: ComponentName) {
      // Unlike the two callbacks below, this one leaves binding true, so later sends keep queueing
      // without another bindService call until onServiceConnected drains them.
      service = null
      failPending()
    }

    override fun onBindingDied(name: ComponentName) {
      service = null
      binding = false
      failPending()
      unbind()
    }

    override fun onNullBinding(name: ComponentName) {
      service = null
      binding = false
      failPending()
      unbind()
    }
  }

  /**
   * Promises whose messages are still queued are rejected as well, because every pending id is
   * covered.
   */
  private fun failPending() {
    queued.clear()
    responseChunks.clear()
    chunkMetadata.clear()
    for (id in pending.keys.toList()) {
      pending.remove(id)?.reject("ERR_SMARTVA_PROCESS", "SmartVA process stopped", null)
    }
  }

  private fun unbind() {
    try {
      appContext.reactContext?.unbindService(connection)
    } catch (_: IllegalArgumentException) {
    }
  }

  /**
   * Returns false while any request is pending or queued, so the caller can retry later; nothing
   * is unbound in that case.
   */
  fun release(): Boolean {
    if (pending.isNotEmpty() || queued.isNotEmpty()) return false
    if (binding) {
      unbind()
      service = null
      binding = false
    }
    return true
  }

  private fun dispatch(message: Message) {
    try {
      val target = service
      if (target != null) {
        target.send(message)
      } else {
        queued.addLast(message)
      }
    } catch (error: Exception) {
      // Only the failing request is rejected. The service field stays set, so later sends still
      // try it.
      val promise = pending.remove(message.arg1)
      promise?.reject("ERR_SMARTVA_PROCESS", "SmartVA process stopped", null)
    }
  }

  private fun send(what: Int, text: String, promise: Promise) {
    val context = appContext.reactContext ?: throw Exceptions.ReactContextLost()
    // The limit is MAX_REQUEST_BYTES UTF-8 bytes, not characters. Oversized input resolves with
    // ok=false and is never sent.
    if (text.toByteArray(Charsets.UTF_8).size > SmartvaService.MAX_REQUEST_BYTES) {
      promise.resolve(mapOf("ok" to false, "error" to "too_large", "ms" to 0))
      return
    }
    val id = ids.getAndIncrement()
    pending[id] = promise
    val message = Message.obtain(null, what, id, 0)
    message.replyTo = replies
    val bundle = Bundle()
    bundle.putString("input", text)
    message.data = bundle
    // Messages are queued until the service is bound; binding starts on first use.
    main.post {
      if (service != null) {
        dispatch(message)
        return@post
      }
      queued.addLast(message)
      if (!binding) {
        binding = true
        val intent = Intent(context, SmartvaService::class.java)
        // If the bind fails, failPending() rejects this request together with any others already
        // queued.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
          binding = false
          failPending()
        }
      }
    }
  }

  override fun definition() = ModuleDefinition {
    Name("DigitvaSmartva")
    AsyncFunction("isAvailable") {
      val context = appContext.reactContext ?: return@AsyncFunction false
      // This checks only that both native libraries are present; it neither binds nor starts the
      // service.
      File(context.applicationInfo.nativeLibraryDir, "libsmartva_rust.so").exists() &&
        File(context.applicationInfo.nativeLibraryDir, "libsmartva_jni.so").exists()
    }
    AsyncFunction("init") { promise: Promise ->
      send(SmartvaService.OP_INIT, "", promise)
    }
    AsyncFunction("release") { promise: Promise ->
      main.post { promise.resolve(this@DigitvaSmartvaModule.release()) }
    }
    AsyncFunction("score") { text: String, promise: Promise ->
      send(SmartvaService.OP_SCORE, text, promise)
    }
    // Destroy unbinds without rejecting pending promises. unbind() ignores the
    // IllegalArgumentException thrown when nothing is bound.
    OnDestroy {
      unbind()
    }
  }
}
