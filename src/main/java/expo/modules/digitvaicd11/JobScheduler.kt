package expo.modules.digitvaicd11

import java.util.ArrayList
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.atomic.AtomicLong

/**
 * The engine worker's job queue.
 *
 *  1. Jobs run by priority, lower value first, and in submission order
 *     within a priority.
 *  2. While any init job is pending, calls are *held* and released in
 *     arrival order once the last pending init finishes.
 */
internal class JobScheduler {

    // Lower priority value runs first; ties run in submission order.
    private val jobs = PriorityBlockingQueue<Job>(
        11,
        compareBy({ it.priority }, { it.seq }),
    )
    /**
     * Increments atomically, so concurrent submits get distinct order numbers. The queue alone
     * does not keep ties in order.
     */
    private val seq = AtomicLong()
    private val lock = Any()
    /**
     * initsPending and held are only touched while holding lock.
     */
    private var initsPending = 0
    private val held = ArrayList<Runnable>()

    private class Job(val priority: Int, val seq: Long, val task: Runnable)

    /** Enqueue a task at the given priority. */
    fun submit(priority: Int, task: Runnable) {
        jobs.put(Job(priority, seq.getAndIncrement(), task))
    }

    /**
     * Enqueue an `OP_INIT` task at setup priority. When the last pending init
     * finishes, every held call is released.
     */
    fun submitInit(task: Runnable) {
        // Counted before enqueueing, so a call arriving now is held even though the init has not
        // started.
        synchronized(lock) { initsPending += 1 }
        submit(Icd11Service.PRIORITY_SETUP) {
            task.run()
            synchronized(lock) {
                initsPending -= 1
                // When inits overlap, calls stay held until every one of them has finished.
                if (initsPending == 0) {
                    // Released calls get fresh sequence numbers in held order, so they keep
                    // arrival order among themselves.
                    for (call in held) submit(Icd11Service.PRIORITY_INTERACTIVE, call)
                    held.clear()
                }
            }
        }
    }

    /**
     * Enqueue an `OP_CALL` task: while any init is pending the call is held
     * and released — in arrival order — by the last outstanding init.
     */
    fun submitCall(task: Runnable) {
        // Checking and holding under the same lock as the release means no call can be added to
        // held after it has been drained.
        val deferred = synchronized(lock) {
            if (initsPending > 0) {
                held.add(task); true
            } else {
                false
            }
        }
        if (!deferred) submit(Icd11Service.PRIORITY_INTERACTIVE, task)
    }

    /** Blocks for the next job by priority (the worker thread's loop). */
    fun take(): Runnable = jobs.take().task
}
