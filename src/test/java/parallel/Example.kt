package parallel

import java.util.concurrent.Executors

/** Races three thunks through [FilteringFanOut] on two worker threads and prints what comes back. */
fun main() {
    val ioPool = Executors.newCachedThreadPool()
    val fanOut = FilteringFanOut(listOf(
        { RaceFinish.DQF("mirror 1: checksum mismatch") },
        { RaceFinish.Full("mirror 2: ok") },
        { RaceFinish.Full("mirror 3: ok") }
    ), null)
    println(fanOut.run(2, ioPool))
    ioPool.shutdown()
}
