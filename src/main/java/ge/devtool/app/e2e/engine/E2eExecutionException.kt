package ge.devtool.app.e2e.engine

/** A flow step that could not be carried out. */
class E2eExecutionException(message: String) : RuntimeException(message)
