/*
 * Declares six two-factor settings screen identifiers as enum constants.
 */
package com.belvalor.desktop.ui.settings

internal enum class TwoFactorScreen { Setup, AddApp, Codes, Disable, NewCodes, Methods }
