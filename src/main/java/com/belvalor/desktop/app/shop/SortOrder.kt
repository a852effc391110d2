package com.belvalor.desktop.app.shop

/**
 * Only Recommended shares an order with another entry, namely PriceAsc.
 */
internal enum class SortOrder { Recommended, PriceAsc, PriceDesc, Name }
