/*
 * Runs one racer of a fan-out race: if the shared status already holds a winner or a propagated
 * exception, the job records itself as skipped and never starts its thunk. Otherwise it submits
 * the thunk to the I/O pool and blocks on the lock it shares with the fan-out. The pool task
 * reports a DQF or Full outcome, or wraps a thrown exception, under that lock and wakes every
 * waiter. The scheduling thread waits until some job wins, its own task finishes, or the timeout
 * runs out. It then cancels the future if it neither won nor finished.
 */
package parallel

import java.time.Duration
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

/**
 * One racer of a [FilteringFanOut]: runs its thunk on the I/O pool and reports the outcome to the fan-out,
 * or is skipped if the race has already been decided when it gets scheduled.
 */
internal class FinishingRaceJob<T>(
        val thunk: () -> RaceFinish<T>,
        val id: Int,  // 1-indexed
        val fanOut: FilteringFanOut<T>,
        val lock: Any, // re-uses the lock from the parent [FilteringFanOut] instance
        val timeout: Duration?
    ): Parallel<Unit>(null) {
    /**
     * Volatile because done() reads it without taking the lock.
     */
    @Volatile private var done = false
    private val result = Unit

    private fun dbgPrnt(msg: String) = synchronized(lock) {
        println("$lock $id : $msg (status: ${fanOut.status} done: $done)")
    }

    override fun getDeps(): List<Parallel<*>> = listOf()
    override fun done()                       = done
    override fun getResult()                  = result

    override fun schedule(ioPool: ExecutorService): List<Parallel<*>> {
        synchronized(lock) {
            // A nonzero status is either another job's id or -1 after an exception; either way
            // this job is skipped.
            if (fanOut.status != 0) {
                if (fanOut.status == id)
                    throw IllegalStateException("this job is just starting; it can't have won the race")
                if (fanOut.status == -1 && fanOut.exceptionThrown == null)
                    throw IllegalStateException("status indicates that all jobs have finished unsuccessfully and without " +
                        "throwing an exception, but this one is just starting")
                fanOut.registerSkipped(id)
                done = true
                return listOf()
            }
        }

        // Written by the pool task and read by the wait loop, always while holding the lock.
        var finishedTask = false
        val fut = ioPool.submit {
            try {
                val res = thunk()
                synchronized(lock) {
                    if (res is RaceFinish.DQF)
                        fanOut.registerDqf(id, res.res)
                    else if (res is RaceFinish.Full)
                        fanOut.registerFull(id, res.res)
                    finishedTask = true
                    (lock as java.lang.Object).notifyAll()
                }
            } catch (e: Exception) {
                synchronized(lock) {
                    fanOut.registerException(
                        IllegalStateException(
                            "thunk ${id} in FinishingRaceJob threw an exception; thunks should catch their own exceptions",
                            e
                        )
                    )
                    finishedTask = true
                    (lock as java.lang.Object).notifyAll()
                }
            }
        }

        synchronized(lock) {
            val startTimeMillis = System.currentTimeMillis()
            var hitTimeout = false
            // Re-checking in a loop covers spurious wakeups and notifications sent for other
            // racers on the same lock.
            while (fanOut.status == 0 && !finishedTask && !hitTimeout) {
                if (timeout != null) {
                    // With a 500 ms timeout and a wakeup after 320 ms, the next wait lasts 180 ms.
                    val timeRemaining = timeout.toMillis() - (System.currentTimeMillis() - startTimeMillis)
                    if (timeRemaining <= 0)
                        hitTimeout = true
                    else {
                        // sometimes someone else will be faster and we need to quit :P
                        (lock as java.lang.Object).wait(timeRemaining)
                    }
                } else
                    (lock as java.lang.Object).wait()
            }
            // Marking Timeout makes a late registerDqf or registerFull for this id return without
            // recording anything.
            if (fanOut.status != id && !finishedTask) {
                if (hitTimeout)
                    fanOut.registerTimeoutFinish(id)
                fut.cancel(true)
            }
        }

        done = true
        return listOf()
    }
}
