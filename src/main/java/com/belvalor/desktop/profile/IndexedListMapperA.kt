/*
 * Reads items at a numeric index and returns mapper's result.
 */
package com.belvalor.desktop.profile

class IndexedListMapperA(private val mapper: (Any?) -> Any?, private val items: List<Any?>) : (Any?) -> Any? {
  override fun invoke(index: Any?): Any? = mapper(items[(index as Number).toInt()])
}
