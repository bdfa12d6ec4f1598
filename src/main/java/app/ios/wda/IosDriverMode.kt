package app.ios.wda

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Which backend drives an iOS session.
 *
 * - [WDA] — WebDriverAgent.
 * - [IN_APP_SDK] — the in-app SDK agent.
 */
@Serializable
@SerialName("ge.devtool.app.iosdriver.IosDriverMode")
enum class IosDriverMode { WDA, IN_APP_SDK }
