package parallel

import java.time.Duration
import java.util.concurrent.ExecutorService

/**
 * A common type of fan-out is to start many jobs which return success/failure
 * and to discard resut if they all fail. This class just implements that,
 * with the option to extract each result (failure/success) if one does succeed.
 */
class FilteringFanOut<T>(thunks: List<() -> RaceFinish<T>>, timeout: Duration?): Parallel<Pair<Int?, List<T?>>>(null) {
    private val lock = Sem(semaphoreId.incrementAndGet())

    var status = 0 // -1 means no one wins; positive numbers represent the first (i.e. minimal) success
    var exceptionThrown: Exception? = null

    private val numJobs = thunks.size
    private val deps_: List<FinishingRaceJob<T>> = thunks.mapIndexed { i, thunk ->
        FinishingRaceJob(thunk, i + 1, this, lock, timeout)
    }

    override fun getDeps(): List<Parallel<*>> = deps_

    override fun done() = synchronized(lock) { status != 0 } // if we've been run, we have a result

    override fun getResult(): Pair<Int?, List<T?>> = synchronized(lock) {
        if (exceptionThrown != null)
            throw exceptionThrown!!
        if (status == 0)
            throw IllegalStateException("status indicates 'still running', but we're already querying the result")

        // A winning id is 1-based, so status 3 comes out as index 2, and no winner (-1) as null.
        // Skipped, timed-out or unfinished jobs appear as null in the list.
        Pair(if (status > 0) status - 1 else null, results.map { (it as? RacerResult.FromJob<T>)?.res })
    }

    override fun schedule(ioPool: ExecutorService): List<Parallel<*>> {
        // This runs only after every racer is done. If no winner was recorded, -1 marks the
        // fan-out as finished without success.
        if (status == 0)
            status = -1

        // all dependency jobs are now finished, so we are done if we haven't yet determined a winner
        return listOf()
    }

    // This method should be called, by dependencies in getDeps(), with `status` updated but BEFORE `done`
    // is set to true (i.e. in the same synchronized block as the one that set status).

    // unsynchronized helper method
    fun registerException(e: Exception) {
        if (exceptionThrown == null)
            exceptionThrown = e
        // Any exception ends the race. Waiters see a nonzero status and cancel their own tasks.
        status = -1
        (lock as java.lang.Object).notifyAll()
    }

    /**
     * this conceptually occurs at the very beginning, so from the perspective of something waiting on this class
     * it is simple and fast
     */
    fun registerSkipped(id: Int) {
        if (results[id - 1] != null)
            throw IllegalStateException("Expected that a skipped job will never have started")
        // Skipping is only legal once the race is decided, either by a winner or by a propagated
        // exception.
        if (status <= 0 && exceptionThrown == null)
            throw IllegalStateException("Can only skip jobs if we have a known winner (or a job propagated an exception)")
        results[id - 1] = RacerResult.Skipped
    }

    fun registerTimeoutFinish(id: Int) {
        if (results[id - 1] != null)
            throw IllegalStateException("A timeout can only be triggered inside of a wait loop before a task has completed")
        results[id - 1] = RacerResult.Timeout
    }

    fun registerDqf(id: Int, res: T) {
        // The waiter already recorded a timeout for this job, so this late result is ignored.
        if (results[id - 1] is RacerResult.Timeout)
            return
        if (results[id - 1] != null)
            throw IllegalStateException("we already registered a result for id $id (namely \"$res\")")
        results[id - 1] = RacerResult.FromJob(res)
    }

    fun registerFull(id: Int, res: T) {
        // A result arriving after this job's waiter gave up is dropped, so a late success can
        // never become the winner.
        if (results[id - 1] is RacerResult.Timeout)
            return
        results[id - 1] = RacerResult.FromJob(res)
        if (status == -1)
            throw IllegalStateException("can't have a winner when status is -1")
        else if (status == 0) {
            // The first Full result seen under the lock wins. Later ones are only stored.
            status = id
            // only issue a notifier if we have a winner - this saves time (granted, very little time) as opposed
            // to unconditionally calling notify
            (lock as java.lang.Object).notifyAll()
        }
        // no need to notify if there's already a winner
    }

    /**
     * Indexed by id - 1. It is declared after deps_, which works because job construction only
     * stores references.
     */
    private val results = MutableList<RacerResult<T>?>(numJobs) { null }

    private fun dbgPrnt(msg: String) = synchronized(lock) {
        println("$lock : $msg (#jobs: $numJobs status: $status  results: $results)")
    }
}
