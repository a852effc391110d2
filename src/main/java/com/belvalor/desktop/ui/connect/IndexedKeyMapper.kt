package com.belvalor.desktop.ui.connect

// Applies the mapper to the list element at the given index
internal class IndexedKeyMapper(
  private val mapper: (Any?) -> Any?,
  private val list: List<Any?>
) : (Any?) -> Any? {
  fun mapAt(i: Int): Any? = mapper(list[i])
  /**
   * The argument must be a Number holding a list index; anything else throws.
   */
  override operator fun invoke(o: Any?) = mapAt((o as Number).toInt())
}
