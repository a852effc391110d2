/*
 * A single shared function that ignores its argument and returns null.
 */
package com.belvalor.desktop.profile

object NullResultFunction : (Any?) -> Any? {
  override fun invoke(p1: Any?): Any? = null
}
