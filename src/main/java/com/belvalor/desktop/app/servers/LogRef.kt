/*
 * adapts diagnostics.log to a (String) -> Unit function value, forwarding each message unchanged.
 */
package com.belvalor.desktop.app.servers

import com.belvalor.shared.multiplayer.lan.wire.TunnelDiagnostics

internal class LogRef(private val diagnostics: TunnelDiagnostics) : (String) -> Unit {
    override fun invoke(message: String) {
        diagnostics.log(message)
    }
}
