/*
 * Ownership choices that ShopItemFilter tests against each item's owned flag.
 */
package com.belvalor.desktop.app.shop

enum class OwnershipFilter { All, Owned, NotOwned }
