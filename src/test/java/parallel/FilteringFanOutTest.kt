/*
 * Checks the race through the results it hands back: the pair holds the winner's index (or null)
 * and one entry per racer, null where it was cancelled, timed out or skipped. The last test drives
 * Parallel.run directly with Step jobs.
 */
package parallel

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@Timeout(60) // a job that never ends fails its test instead of hanging the build
class FilteringFanOutTest {
    /**
     * Cast so the test at the end can read completedTaskCount.
     */
    private val ioPool = Executors.newCachedThreadPool() as ThreadPoolExecutor

    @AfterEach
    fun stopPool() {
        // Interrupts any racer still sleeping so no thread outlives its test.
        ioPool.shutdownNow()
    }

    // a racer far slower than any budget: it only ends when its task is cancelled
    private fun sleepUntilCancelled() = try {
        Thread.sleep(60_000)
    } catch (e: InterruptedException) {
    }

    @Test
    fun firstFullWinsAndCancelledLosersComeOutNull() {
        // Holds racer b back after its cancellation until the result is checked, so its late DQF
        // cannot change what run returned.
        val release = CountDownLatch(1)
        val fanOut = FilteringFanOut(listOf(
            { RaceFinish.DQF("a") },
            { sleepUntilCancelled(); release.await(); RaceFinish.DQF("b") },
            { RaceFinish.Full("c") }
        ), null)
        // Two workers: c wins at index 2, b is cancelled and comes out null, and a's DQF is kept.
        assertEquals(Pair(2, listOf("a", null, "c")), fanOut.run(2, ioPool))
        release.countDown()
    }

    @Test
    fun noWinnerKeepsEveryDqf() {
        val fanOut = FilteringFanOut(listOf("a", "b", "c").map { r -> { RaceFinish.DQF(r) } }, null)
        // With no Full finish the winner is null and every DQF result is kept in order.
        assertEquals(Pair(null, listOf("a", "b", "c")), fanOut.run(2, ioPool))
    }

    @Test
    fun timedOutRacerIsNullAndItsLateFullIsIgnored() {
        val fanOut = FilteringFanOut(listOf(
            { sleepUntilCancelled(); RaceFinish.Full("late") },
            { RaceFinish.Full("fast") }
        ), Duration.ofSeconds(1))
        // Racer 0 outlives the one-second budget, so it is null and racer 1 wins.
        assertEquals(Pair(1, listOf(null, "fast")), fanOut.run(1, ioPool))
        ioPool.shutdown()
        assertTrue(ioPool.awaitTermination(1, TimeUnit.MINUTES))
        // Once the pool has drained, racer 0 has returned its Full, yet the result is unchanged.
        assertEquals(Pair(1, listOf(null, "fast")), fanOut.getResult())
    }

    @Test
    fun thunkExceptionComesOutOfRunWithItsId() {
        val boom = RuntimeException("boom")
        val fanOut = FilteringFanOut<String>(listOf({ RaceFinish.DQF("a") }, { throw boom }), null)
        val e = assertThrows(IllegalStateException::class.java) { fanOut.run(1, ioPool) }
        // The second thunk, at index 1, is named "thunk 2" in the message.
        assertTrue("thunk 2 " in e.message!!)
        assertSame(boom, e.cause)
    }

    @Test
    fun racersAfterTheWinnerAreSkipped() {
        val calls = AtomicInteger()
        val fanOut = FilteringFanOut(listOf("a", "b", "c").map { r ->
            { calls.incrementAndGet(); RaceFinish.Full(r) }
        }, null)
        // On one worker the first Full ends the race before b and c are called.
        assertEquals(Pair(0, listOf("a", null, null)), fanOut.run(1, ioPool))
        assertEquals(1, calls.get())
        ioPool.shutdown()
        assertTrue(ioPool.awaitTermination(1, TimeUnit.MINUTES))
        assertEquals(1, ioPool.completedTaskCount) // a skipped racer submits nothing
    }

    /** A job that runs [body] when scheduled and is done from then on. */
    private class Step(private val deps: List<Parallel<*>>, private val body: () -> List<Parallel<*>>) : Parallel<Unit>(null) {
        /**
         * Set on a worker thread and read by run's thread.
         */
        @Volatile private var done = false
        override fun getDeps() = deps
        override fun done() = done
        override fun getResult() = Unit
        override fun schedule(ioPool: ExecutorService) = body().also { done = true }
    }

    @Test
    fun runRunsReturnedJobsAndRethrowsScheduleExceptions() {
        val ran = AtomicInteger()
        val returned = Step(listOf()) { ran.incrementAndGet(); listOf() }
        val first = Step(listOf()) { listOf(returned) }
        // The root waits for first; returned is only known once first's schedule returns it, and
        // run waits for the workers, so it has run by the next check.
        Step(listOf(first)) { listOf() }.run(1, ioPool)
        assertEquals(1, ran.get())

        val e = IllegalStateException("broken job")
        // The exception comes out of run as the same instance, not wrapped.
        assertSame(e, assertThrows(IllegalStateException::class.java) { Step(listOf()) { throw e }.run(1, ioPool) })
    }
}
