/*
 * Names the six registration screens that RegisterSubmitLambda moves the form between.
 */
package com.belvalor.desktop.ui.auth

internal enum class RegistrationStep { Email, Code, Names, Password, Terms, Style }
