package hydraulic.factory.tasks

/** A dependency that may be null: the task then says in getTaskUnavailability why it can't run. */
annotation class OptionalDependency

interface BuildTask {
    /** Null when the task can run. */
    fun getTaskUnavailability(): Unavailable? = null

    open class Unavailable(val reason: String)

    class DisabledByConfiguration(key: String) : Unavailable("disabled by $key")
}
