package com.belvalor.desktop.ui.connect

// Applies the mapper to the list element at the given index
internal class IndexedMapper(
  private val mapper: (Any?) -> Any?,
  private val list: List<Any?>
) : (Any?) -> Any? {

  fun mapAt(i: Int): Any? = mapper(list[i])
  
  override operator fun invoke(o: Any?): Any? {
    // The argument must be a Number holding a list index; anything else throws.
    return mapAt((o as Number).toInt())
  }
}
