/*
 * Names the four stages of a password reset, ending at Done; the enum is visible only in this
 * file.
 */
package com.belvalor.desktop.ui.auth

private enum class PasswordResetStep { Email, Code, NewPassword, Done }
