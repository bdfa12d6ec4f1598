package app.ios.wda

/**
 * Whether a WebDriverAgent request reads the UI tree ([SNAPSHOT]) or not ([OTHER]). An inspector's
 * [SNAPSHOT] request waits out the gate's cooldown; any other request does not.
 */
internal enum class RequestKind {
    SNAPSHOT,
    OTHER,
    ;

    companion object {
        /** WDA relative paths classified as [SNAPSHOT]. */
        private val snapshotPaths =
            setOf(
                "/viewHierarchy",
                "/findElement",
                "/waitFor",
            )

        /**
         * Exact string match, so a path with a query string or trailing slash is OTHER.
         */
        fun fromPath(relativePath: String): RequestKind =
            if (relativePath in snapshotPaths) SNAPSHOT else OTHER
    }
}
