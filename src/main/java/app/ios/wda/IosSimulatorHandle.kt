/*
 * One simulator parsed from a device list: UDID, name and state.
 */
package app.ios.wda

data class IosSimulatorHandle(
    val udid: String,
    val name: String,
    val state: String,
)
