package com.belvalor.desktop.app.shop

/**
 * Applied after query and category; All lets every item through.
 */
internal enum class OwnershipFilter { All, Owned, NotOwned }
