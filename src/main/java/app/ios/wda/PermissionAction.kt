/*
 * Whether a permission change grants or revokes an app's access.
 */
package app.ios.wda

enum class PermissionAction { GRANT, REVOKE }
