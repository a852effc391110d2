/*
 * Checks that ShopItemFilter.isAtLeast lets a purchase through only for a loaded wallet holding at
 * least the price, so a balance of 300 passes for 300 and 299 fails.
 */
package com.belvalor.desktop.app.shop

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ShopItemFilterTest {

    @Test
    fun `the buy gate opens only when the wallet covers the price`() {
        assertTrue(ShopItemFilter.isAtLeast(300, 300))
        assertFalse(ShopItemFilter.isAtLeast(299, 300))
        // A wallet not loaded yet never passes, not even for a free item.
        assertFalse(ShopItemFilter.isAtLeast(null, 0))
    }
}
