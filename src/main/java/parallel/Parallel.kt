package parallel

import java.util.concurrent.ExecutorService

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
}
