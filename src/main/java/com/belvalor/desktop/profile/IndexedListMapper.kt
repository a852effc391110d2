/*
 * Acts as an (Int) -> Any? function: invoking it reads the list element at that index and returns
 * the transform's result for it.
 */
package com.belvalor.desktop.profile

@Suppress("NOTHING_TO_INLINE", "NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS", "RECEIVER_NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
public final class IndexedListMapper(
  private val transform: (item: Any?) -> Any?,
  private val items: kotlin.collections.List<Any?>,
) : (Int) -> Any? {
  public fun mapAt(index: Int): Any? = transform.invoke(items[index])

  override fun invoke(index: Int): Any? = mapAt(index)
}
