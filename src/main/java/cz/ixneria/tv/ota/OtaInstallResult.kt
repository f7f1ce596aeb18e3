/*
 * Tells whether an install attempt opened permission settings or the installer.
 */
package cz.ixneria.tv.ota

enum class OtaInstallResult { PERMISSION_SETTINGS_OPENED, INSTALLER_OPENED }
