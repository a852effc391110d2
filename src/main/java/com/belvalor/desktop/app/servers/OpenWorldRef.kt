/*
 * adapts locator.openTarget to a function value, passing the nullable acct and the world through
 * and returning its Boolean unchanged.
 */
package com.belvalor.desktop.app.servers

import com.belvalor.desktop.media.MinecraftLocator

internal class OpenWorldRef(private val locator: MinecraftLocator) : (String?, String) -> Boolean {
    override fun invoke(acct: String?, world: String): Boolean = locator.openTarget(acct, world)
}
