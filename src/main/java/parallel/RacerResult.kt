package parallel

/**
 * What a [FilteringFanOut] records for one racer: the result its thunk returned, or that it was
 * skipped or timed out.
 */
sealed class RacerResult<out T> {
    class FromJob<T>(val res: T) : RacerResult<T>()

    object Skipped : RacerResult<Nothing>()

    object Timeout : RacerResult<Nothing>()
}
