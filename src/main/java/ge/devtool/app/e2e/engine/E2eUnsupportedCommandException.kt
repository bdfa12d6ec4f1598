package ge.devtool.app.e2e.engine

/** A command that the active backend does not offer. */
class E2eUnsupportedCommandException(message: String) : RuntimeException(message)
