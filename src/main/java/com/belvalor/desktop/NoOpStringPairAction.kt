/*
 * Two-string handler that ignores both arguments and replaces the notification handler on
 * disposal.
 */
package com.belvalor.desktop

internal object NoOpStringPairAction : (String, String) -> Unit {
    override fun invoke(p1: String, p2: String) {}
}
