package parallel

import java.util.concurrent.atomic.AtomicInteger

/** Source of the ids that tell [Sem] instances apart in debug output. */
val semaphoreId = AtomicInteger()

/**
 * A plain lock object, used with `synchronized` and `wait`/`notifyAll`, that prints with its id.
 */
class Sem(val id: Int) {
    override fun toString() = "Sem($id)"
}
