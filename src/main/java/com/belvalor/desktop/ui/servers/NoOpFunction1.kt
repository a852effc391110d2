/*
 * A single shared function object that ignores its argument and returns null.
 */
package com.belvalor.desktop.ui.servers

object NoOpFunction1 : (Any?) -> Nothing? {
    override operator fun invoke(it: Any?): Nothing? = null
}
