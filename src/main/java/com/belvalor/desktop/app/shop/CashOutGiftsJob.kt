/*
 * Builds a gift cash-out request, sends it, then writes the returned coin balance, the inventory
 * and a payout toast into the store view model, in that order.
 */
package com.belvalor.desktop.app.shop

import com.belvalor.shared.data.network.GiftCashoutRequest
import com.belvalor.shared.data.network.requireData

// A null code cashes out the whole gift inventory; otherwise every owned gift with that code.
internal suspend fun cashOutGiftsJob(vm: StoreViewModel, code: String?) {
    val req = if (code == null) {
        GiftCashoutRequest(all = true)
    } else {
        // The count comes from the locally cached inventory, so a code missing there, or no cached
        // inventory, sends a count of 0.
        val n = vm.giftInventory?.items?.firstOrNull { it.gift?.code == code }?.count ?: 0
        GiftCashoutRequest(giftCode = code, count = n)
    }
    val resp = vm.api.cashOutGifts(req).requireData()
    vm.storeState.setCoinBalance(resp.balance)
    // A second request fetches the inventory only when the cash-out response returns none.
    vm.giftInventory = resp.inventory ?: vm.api.myGiftInventory().requireData()
    vm.storeState.showToast(
        vm.appComponent.pickByLanguage(
            "Получено ${resp.payout} коинов",
            "${resp.payout} coins received",
            "${resp.payout} Coins erhalten"
        )
    )
}
