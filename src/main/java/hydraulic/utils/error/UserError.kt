package hydraulic.utils.error

/** A problem the user must fix: shown without a stack trace. */
class UserError(message: String, cause: Throwable? = null) : Exception(message, cause)
