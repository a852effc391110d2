package stubs.backend

/**
 * Gifts: the catalogue, a gift sent to a user in the direct chat (the sender pays its price, the
 * recipient holds it), the received gifts and their cash-out, which credits the payout.
 */
internal class GiftHandlers(private val direct: DirectHandlers) {
    fun sendDirectGift(call: Call): Any {
        val me = call.me
        val partner = call.store.user(call.path("userId")) ?: throw ApiError(404, "user_not_found", "No such user")
        if (partner.id == me.id) throw ApiError(400, "validation_error", "You can't send a gift to yourself")
        val kind = kind(call.store, call.string("code"))
        if (me.coins < kind.price) {
            throw ApiError(402, "insufficient_funds", "Not enough coins", mapOf("balance" to me.coins, "price" to kind.price))
        }
        me.coins -= kind.price
        call.store.giftsSent[me.id] = (call.store.giftsSent[me.id] ?: 0) + 1
        val pair = if (me.id < partner.id) me.id to partner.id else partner.id to me.id
        val conversation = call.store.conversations.getOrPut(pair) { call.store.nextId() }
        val record = DirectRecord(call.store.nextId(), conversation, me.id, partner.id, call.string("clientId"), null, null, call.now)
        record.text = call.optString("text").orEmpty().trim()
        call.store.directMessages += record
        call.store.receivedGifts += ReceivedGift(record.id, partner.id, me.id, kind.code, "dm", record.text, call.bool("anonymous"), call.now)
        call.store.directGifts[record.id] = linkedMapOf(
            "id" to record.id,
            "code" to kind.code,
            "nameRu" to kind.nameRu,
            "nameEn" to kind.nameEn,
            "nameDe" to kind.nameDe,
            "price" to kind.price,
            "animatedUrl" to "",
            "staticUrl" to "${call.origin}art/gifts/${kind.code}.png",
            "text" to record.text,
            "anonymous" to call.bool("anonymous"),
        )
        direct.emitMessage(call, "direct_message", record)
        return direct.message(call, record, me.id)
    }

    fun inventory(call: Call): Any {
        val items = held(call).groupingBy { it.code }.eachCount().map { (code, count) ->
            val kind = kind(call.store, code)
            linkedMapOf("gift" to giftJson(call, kind), "count" to count, "value" to kind.price * count, "payout" to payout(call.store, kind) * count)
        }
        return linkedMapOf(
            "items" to items,
            "totalCount" to items.sumOf { it["count"] as Int },
            "totalValue" to items.sumOf { it["value"] as Int },
            "totalPayout" to items.sumOf { it["payout"] as Int },
            "commissionPercent" to call.store.giftCommissionPercent,
        )
    }

    /** `all` cashes out every held gift; otherwise `count` of `giftCode`, which must be held. */
    fun cashOut(call: Call): Any {
        val held = held(call)
        val taken = if (call.bool("all")) {
            held
        } else {
            val code = call.string("giftCode")
            val count = call.body["count"]?.asInt ?: 0
            val same = held.filter { it.code == code }
            if (count <= 0 || count > same.size) throw ApiError(409, "not_enough_gifts", "You don't hold that many of this gift")
            same.take(count)
        }
        if (taken.isEmpty()) throw ApiError(409, "not_enough_gifts", "There are no gifts to cash out")
        call.store.receivedGifts -= taken.toSet()
        val value = taken.sumOf { kind(call.store, it.code).price }
        val payout = taken.sumOf { payout(call.store, kind(call.store, it.code)) }
        call.me.coins += payout
        return linkedMapOf(
            "gifts" to taken.size,
            "value" to value,
            "commission" to value - payout,
            "payout" to payout,
            "balance" to call.me.coins,
            "inventory" to inventory(call),
        )
    }

    private fun held(call: Call): List<ReceivedGift> = call.store.receivedGifts.filter { it.recipientId == call.me.id }

    private fun kind(store: Store, code: String): GiftItem =
        store.giftShop.firstOrNull { it.code == code } ?: throw ApiError(404, "gift_not_found", "No such gift")

    private fun payout(store: Store, kind: GiftItem): Int = kind.price - kind.price * store.giftCommissionPercent / 100
}

/** A catalogue gift as the client reads it; its picture is the stand-in's own `art/gifts/{code}.png`. */
internal fun giftJson(call: Call, kind: GiftItem): Map<String, Any?> = linkedMapOf(
    "code" to kind.code,
    "price" to kind.price,
    "payout" to kind.price - kind.price * call.store.giftCommissionPercent / 100,
    "nameRu" to kind.nameRu,
    "nameEn" to kind.nameEn,
    "nameDe" to kind.nameDe,
    "animatedUrl" to "",
    "staticUrl" to "${call.origin}art/gifts/${kind.code}.png",
)
