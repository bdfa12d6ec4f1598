package app.ios.wda

/** The app folders a flow can name. */
enum class AppDataDirectory { FILES, CACHE, DATA, EXTERNAL }
