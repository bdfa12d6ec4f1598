/*
 * Carries whether a dialog was dismissed and an optional reason.
 */
package app.ios.wda

data class IosDialogDismissal(
    val dismissed: Boolean,
    val reason: String?,
)
