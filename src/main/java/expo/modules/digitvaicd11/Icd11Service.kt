package expo.modules.digitvaicd11

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.TransactionTooLargeException

/**
 * Engine host service speaking a Messenger protocol. Each reply carries the
 * request's op code ("what") and id (arg1); progress goes out as
 * [WHAT_PROGRESS] messages.
 */
class Icd11Service : Service() {
    private val jobs = JobScheduler()

    // Single worker thread draining the job queue.
    private val worker = Thread(
        null,
        Runnable {
            try {
                while (true) {
                    // Only an interruption ends this loop. Jobs from the handler go through
                    // answer, which catches failures from their work.
                    jobs.take().run()
                }
            } catch (_: InterruptedException) {
                // Interrupted: the worker stops.
            }
        },
        "icd11-engine",
        // 32 MiB stack
        32L * 1024 * 1024,
    )
    /**
     * Built on first use, which happens on the worker thread inside the first queued job that
     * touches it.
     */
    private val host: EngineHost by lazy { EngineHost(applicationContext) { phase, percent -> progress(phase, percent) } }

    // Where progress messages go: the sender of the latest init request.
    @Volatile
    private var progressTo: Messenger? = null

    private val messenger =
        Messenger(
            object : Handler(Looper.getMainLooper()) {
                override fun handleMessage(msg: Message) {
                    // A message without replyTo has nowhere to be answered, so it is dropped.
                    val replyTo = msg.replyTo ?: return
                    val what = msg.what
                    val id = msg.arg1
                    val input = msg.data.getString("input") ?: ""
                    if (what == OP_UPDATE) {
                        // Answered at once on the main thread, without waiting behind engine work.
                        answer(replyTo, what, id) { mapOf("ok" to false, "error" to "bundled_only") }
                        return
                    }
                    if (what == OP_INIT) {
                        // A later init takes over progress, and earlier init senders stop
                        // receiving it.
                        progressTo = replyTo
                        // Only the exact text "retry" asks for a retry.
                        val doRetry = input == "retry"
                        jobs.submitInit { answer(replyTo, what, id) { host.init(doRetry) } }
                        return
                    }
                    // Any op code other than init and update is handled as a call. For codes other
                    // than OP_CALL the op name is empty, and the reply still carries the original
                    // code.
                    val op = if (what == OP_CALL) msg.data.getString("op") ?: "" else ""
                    jobs.submitCall { answer(replyTo, what, id) { host.call(op, input) } }
                }
            },
        )

    override fun onCreate() {
        super.onCreate()
        worker.start()
    }

    override fun onBind(intent: Intent?): IBinder = messenger.binder

    // Destroying the service ends the whole process.
    override fun onDestroy() {
        super.onDestroy()
        // The worker is never interrupted here. Ending the process stops it and drops any queued
        // jobs.
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    /**
     * Runs [work] and sends its result to [replyTo] as a message with op code
     * [op] and id [id], via [answerWith].
     */
    private fun answer(replyTo: Messenger, op: Int, id: Int, work: () -> Map<String, Any>) {
        answerWith(work) { result ->
            val msg = Message.obtain(null, op, id, 0)
            msg.data = toBundle(result)
            replyTo.send(msg)
        }
    }

    private fun progress(phase: String, percent: Int) {
        // Progress reported before any init request is dropped.
        val to = progressTo ?: return
        try {
            val msg = Message.obtain(null, WHAT_PROGRESS, 0, 0)
            msg.data = Bundle().apply {
                putString("phase", phase)
                putInt("percent", percent)
            }
            // A failed send, such as to a client that has gone away, must not break the engine
            // work that reports progress.
            to.send(msg)
        } catch (_: Exception) {
        }
    }

    companion object {
        const val OP_INIT = 0
        const val OP_CALL = 1
        const val OP_UPDATE = 5
        const val WHAT_PROGRESS = 100

        // Lower value runs first.
        const val PRIORITY_INTERACTIVE = 0
        /**
         * An init still runs after calls that were queued before it, since those are at
         * interactive priority.
         */
        const val PRIORITY_SETUP = 1
        const val PRIORITY_HOUSEKEEPING = 2

        // Allowed op names.
        val OP_NAME = Regex("[a-z_]{1,32}")

        // Longest reply text sent back; longer text is answered with too_large.
        const val MAX_TEXT_CHARS = 250_000

        /**
         * Values of other types, such as Long or nested maps, are left out of the bundle.
         */
        fun toBundle(result: Map<String, Any>): Bundle = Bundle().apply {
            for ((key, value) in boundReply(result)) {
                when (value) {
                    is Boolean -> putBoolean(key, value)
                    is Int -> putInt(key, value)
                    is Double -> putDouble(key, value)
                    is String -> putString(key, value)
                }
            }
        }

        // Replies whose text exceeds MAX_TEXT_CHARS lose the text and
        // answer too_large instead.
        internal fun boundReply(result: Map<String, Any>): Map<String, Any> {
            val text = result["text"]
            return if (text is String && text.length > MAX_TEXT_CHARS) {
                // A 250_001-char text gives a map without text, where ok=false and error=too_large
                // replace any existing values and other keys stay. A text of exactly 250_000 chars
                // passes unchanged.
                result - "text" + ("ok" to false) + ("error" to "too_large")
            } else {
                result
            }
        }

        // A failure in work is answered with native_error; a reply too large
        // for the binder is answered with too_large; any other send failure
        // is dropped.
        internal fun answerWith(work: () -> Map<String, Any>, send: (Map<String, Any>) -> Unit) {
            val result = try {
                work()
            } catch (_: Throwable) {
                // Throwable also catches errors such as StackOverflowError thrown by the engine.
                mapOf("ok" to false, "error" to "native_error")
            }
            try {
                try {
                    send(result)
                } catch (_: TransactionTooLargeException) {
                    // If this smaller reply also fails to send, the outer catch drops it.
                    send(mapOf("ok" to false, "error" to "too_large"))
                }
            } catch (_: Exception) {
            }
        }

        // Copies every bundle entry into a map, keeping the bundle's key order.
        fun toMap(bundle: Bundle): Map<String, Any?> {
            val out = LinkedHashMap<String, Any?>()
            for (k in bundle.keySet()) out[k] = bundle.get(k)
            return out
        }
    }
}
