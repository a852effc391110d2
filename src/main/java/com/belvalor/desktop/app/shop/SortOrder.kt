/*
 * Sort orders handled by filterAndSort; Name sorts by the name accessor, ignoring case.
 */
package com.belvalor.desktop.app.shop

enum class SortOrder { Recommended, PriceAsc, PriceDesc, Name }
