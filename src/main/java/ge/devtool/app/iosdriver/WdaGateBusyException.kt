package ge.devtool.app.iosdriver

/** The runner's gate refused a request because another one holds it. */
class WdaGateBusyException(message: String) : RuntimeException(message)
