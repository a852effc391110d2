package com.belvalor.desktop.app.servers

import com.belvalor.desktop.media.MinecraftLocator

/**
 * Wraps launchGame as a function value, passing a nullable acct through unchanged.
 */
internal class OpenJavaRef(private val locator: MinecraftLocator) : (String?) -> Boolean {
    override fun invoke(acct: String?): Boolean = locator.launchGame(acct)
}
