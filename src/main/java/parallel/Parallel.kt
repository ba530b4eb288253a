package parallel

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * A job of a dependency graph: it is scheduled once every job in [getDeps] is [done], and then
 * holds its result until [getResult] is called.
 */
abstract class Parallel<T>(val name: String?) {
    abstract fun getDeps(): List<Parallel<*>>

    abstract fun done(): Boolean

    abstract fun getResult(): T

    /** Called once, on a worker thread, when every dependency is done; returns further jobs to run. */
    abstract fun schedule(ioPool: ExecutorService): List<Parallel<*>>

    /**
     * Runs this job and all it depends on with [threads] worker threads of its own, waits until this job is
     * done, lets the workers finish the jobs they were handed and returns [getResult]. An exception thrown by
     * a [schedule] call comes out of here.
     */
    fun run(threads: Int, ioPool: ExecutorService): T {
        val lock = Any()
        val workers = Executors.newFixedThreadPool(threads)
        val known = HashSet<Parallel<*>>()
        val waiting = mutableListOf<Parallel<*>>() // known jobs not yet handed to a worker
        var failure: Throwable? = null

        fun add(job: Parallel<*>) {
            if (known.add(job)) {
                waiting.add(job)
                job.getDeps().forEach(::add)
            }
        }

        // unsynchronized helper: hands each waiting job whose dependencies are all done to the workers
        fun startReady() {
            if (done() || failure != null)
                return
            val ready = waiting.filter { job -> job.getDeps().all { it.done() } }
            waiting.removeAll(ready)
            for (job in ready) workers.execute {
                val next = runCatching { job.schedule(ioPool) }
                synchronized(lock) {
                    next.onSuccess { it.forEach(::add) }.onFailure { if (failure == null) failure = it }
                    startReady()
                    (lock as java.lang.Object).notifyAll()
                }
            }
        }

        synchronized(lock) {
            add(this)
            startReady()
            while (!done() && failure == null)
                (lock as java.lang.Object).wait()
        }
        workers.shutdown()
        workers.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS)
        failure?.let { throw it }
        return getResult()
    }
}
