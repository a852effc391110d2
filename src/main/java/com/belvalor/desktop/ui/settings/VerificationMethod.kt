/*
 * Lists four verification methods; being private, it is visible only within this file.
 */
package com.belvalor.desktop.ui.settings

private enum class VerificationMethod { Password, Email, Personal, Delete }
