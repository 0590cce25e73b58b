/*
 * Bridges JavaScript calls to an engine running in a bound Android service, using Messenger
 * messages. Each request takes an id from nextId, its promise is stored in pending, and its
 * message is either sent straight away or queued until onServiceConnected delivers it. Replies
 * come back to the replies handler, which matches arg1 to the stored promise, while progress
 * messages are turned into icd11Progress events. When the connection is lost, pending requests are
 * rejected, except one update request, which rebinds and runs init with the same promise. release
 * unbinds only when nothing is pending, queued or binding.
 */
package expo.modules.digitvaicd11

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

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class DigitvaIcd11Module : Module() {
  private var service: Messenger? = null
  private var binding = false
  private val mainHandler = Handler(Looper.getMainLooper())
  private val nextId = AtomicInteger(1)
  private val pending = ConcurrentHashMap<Int, Promise>()
  /**
   * Ids of pending OP_UPDATE requests, a subset of the pending keys; rejectPending clears it along
   * with pending.
   */
  private val updateIds = ConcurrentHashMap.newKeySet<Int>()
  private val replies = Messenger(
    object : Handler(Looper.getMainLooper()) {
      override fun handleMessage(msg: Message) {
        // A progress report is not a reply to a request
        if (msg.what == Icd11Service.WHAT_PROGRESS) {
          sendEvent(
            "icd11Progress",
            mapOf(
              "phase" to msg.data.getString("phase"),
              "percent" to msg.data.getInt("percent"),
            ),
          )
          return
        }
        // A reply whose id is no longer pending, such as one already rejected after a disconnect,
        // is dropped here.
        val promise = pending.remove(msg.arg1) ?: return
        val update = updateIds.remove(msg.arg1)
        val out = Icd11Service.toMap(msg.data)
        // A restarting reply reuses the same promise for a fresh init, so the
        // updateWhoFiles caller gets the init result.
        if (out["restarting"] == true) {
          restartForUpdate(promise)
          return
        }
        // A failed update reply hands the context to EngineData.takeRefresh through dropRefresh
        // before the result is resolved.
        if (update && out["ok"] != true) {
          dropRefresh()
        }
        promise.resolve(out)
      }
    },
  )
  /**
   * Messages waiting for the service to connect; send posts to the main looper and the connection
   * callbacks also run there, so this list is touched from one thread.
   */
  private val queued = mutableListOf<Message>()
  private val connection = object : ServiceConnection {
    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
      service = Messenger(binder)
      binding = false
      // Queued messages go out in their original order, and a failed send rejects only that
      // request.
      for (m in queued) {
        try {
          service?.send(m)
        } catch (e: Exception) {
          failRequest(m.arg1)
        }
      }
      queued.clear()
    }

    override fun onServiceDisconnected(name: ComponentName) {
      lost()
    }

    override fun onBindingDied(name: ComponentName) {
      lost()
    }

    override fun onNullBinding(name: ComponentName) {
      lost()
    }
  }

  /**
   * Unbinds and forgets the service, rejects every other pending request, then sends a fresh
   * OP_INIT whose reply resolves the given promise. Without a context, the promise is rejected
   * instead.
   */
  private fun restartForUpdate(promise: Promise) {
    val ctx = appContext.reactContext
    if (ctx == null) {
      promise.reject("ERR_ICD11_PROCESS", "engine process stopped", null)
      return
    }
    try {
      ctx.unbindService(connection)
    } catch (e: IllegalArgumentException) {}
    service = null
    binding = false
    queued.clear()
    rejectPending()
    send(Icd11Service.OP_INIT, "", promise)
  }

  private fun lost() {
    service = null
    binding = false
    queued.clear()
    // A pending update request restarts the engine instead of failing
    val update = pending.keys.firstOrNull { updateIds.contains(it) }?.let { pending.remove(it) }
    if (update != null) {
      restartForUpdate(update)
      return
    }
    rejectPending()
  }

  private fun rejectPending() {
    updateIds.clear()
    for (id in pending.keys.toList()) {
      pending.remove(id)?.reject("ERR_ICD11_PROCESS", "engine process stopped", null)
    }
  }

  private fun failRequest(id: Int) {
    val promise = pending.remove(id) ?: return
    if (updateIds.remove(id)) dropRefresh()
    promise.reject("ERR_ICD11_PROCESS", "engine process stopped", null)
  }

  private fun dropRefresh() {
    appContext.reactContext?.let { EngineData.takeRefresh(it) }
  }

  internal fun release(): Boolean {
    // For example, with 1 pending request, 0 queued messages and binding false, idle is false, so
    // release returns false and keeps the binding.
    if (!idle(pending.size, queued.size, binding)) return false
    if (service == null) return true
    try {
      appContext.reactContext?.unbindService(connection)
    } catch (e: IllegalArgumentException) {}
    service = null
    return true
  }

  private fun send(op: Int, input: String, promise: Promise, name: String? = null) {
    val ctx = appContext.reactContext ?: throw Exceptions.ReactContextLost()
    // Ids start at 1 and only increase, so a reply's arg1 points to exactly one promise.
    val id = nextId.getAndIncrement()
    pending[id] = promise
    // Update requests are marked so a failure or restart can be handled for them.
    if (op == Icd11Service.OP_UPDATE) updateIds += id
    val msg = Message.obtain(null, op, id, 0).apply {
      replyTo = replies
      data = Bundle().apply {
        putString("input", input)
        if (name != null) putString("op", name)
      }
    }
    // Posting keeps every read and write of service, queued and binding on the main looper.
    mainHandler.post {
      val svc = service
      if (svc != null) {
        try {
          svc.send(msg)
        } catch (e: Exception) {
          failRequest(id)
        }
        return@post
      }
      queued.add(msg)
      if (!binding) {
        binding = true
        // Only the first queued message starts a bind, and later ones wait for onServiceConnected.
        // If bindService refuses at once, lost rejects the queued requests.
        val ok = ctx.bindService(Intent(ctx, Icd11Service::class.java), connection, Context.BIND_AUTO_CREATE)
        if (!ok) lost()
      }
    }
  }

  override fun definition() = ModuleDefinition {
    Name("DigitvaIcd11")
    Events("icd11Progress")

    AsyncFunction("isAvailable") {
      val ctx = appContext.reactContext ?: return@AsyncFunction false
      File(ctx.applicationInfo.nativeLibraryDir, "libdigitva_icd11.so").exists()
    }

    AsyncFunction("init") { promise: Promise -> send(Icd11Service.OP_INIT, "", promise) }
    AsyncFunction("retryInit") { promise: Promise -> send(Icd11Service.OP_INIT, "retry", promise) }
    AsyncFunction("updateWhoFiles") { promise: Promise -> send(Icd11Service.OP_UPDATE, "", promise) }
    AsyncFunction("release") { promise: Promise -> mainHandler.post { promise.resolve(release()) } }

    AsyncFunction("call") { op: String, input: String, promise: Promise ->
      if (!Icd11Service.OP_NAME.matches(op)) {
        promise.reject("ERR_ICD11_OP", "bad engine op", null)
      } else {
        send(Icd11Service.OP_CALL, input, promise, op)
      }
    }

    // unbindService throws IllegalArgumentException when the module is not bound, and that
    // exception is ignored here as elsewhere.
    OnDestroy {
      try {
        appContext.reactContext?.unbindService(connection)
      } catch (e: IllegalArgumentException) {}
    }
  }
}

/**
 * True only when no promise waits, no message is queued and no bind is in progress.
 */
fun idle(pending: Int, queued: Int, binding: Boolean) = pending == 0 && queued == 0 && !binding
