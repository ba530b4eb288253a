package parallel

/**
 * What a racer's thunk returns: a [Full] success can win the race, a [DQF] finish is disqualified
 * but its result is still kept.
 */
sealed class RaceFinish<T> {
    class Full<T>(val res: T) : RaceFinish<T>()

    class DQF<T>(val res: T) : RaceFinish<T>()
}
