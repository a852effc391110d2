package com.belvalor.desktop.ui.settings

/**
 * One value per two-factor settings view.
 */
private enum class TwoFactorScreen { Setup, AddApp, Codes, Disable, NewCodes, Methods }
