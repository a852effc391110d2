package stubs.backend

/** The avatar-frame shop: the catalogue with the caller's balance, purchases and the frame worn. */
internal class ShopHandlers {
    fun avatarFrames(call: Call): Any {
        val me = call.me
        return linkedMapOf(
            "balance" to me.coins,
            "equippedFrameId" to me.avatarFrameId,
            "items" to call.store.shopFrames.map { frame ->
                linkedMapOf(
                    "id" to frame.id,
                    "nameRu" to frame.nameRu,
                    "nameEn" to frame.nameEn,
                    "nameDe" to frame.nameDe,
                    "asset" to frame.id,
                    "category" to frame.category,
                    "price" to frame.price,
                    "owned" to owns(call.store, me, frame),
                    "equipped" to (me.avatarFrameId == frame.id),
                    "originalPrice" to frame.price,
                )
            },
        )
    }

    /** The price comes off the caller's coins; a balance that can't cover it is refused. */
    fun purchaseAvatarFrame(call: Call): Any {
        val me = call.me
        val frame = frame(call)
        if (owns(call.store, me, frame)) throw ApiError(409, "already_owned", "You already own this frame")
        if (me.coins < frame.price) {
            throw ApiError(402, "insufficient_funds", "Not enough coins", mapOf("balance" to me.coins, "price" to frame.price))
        }
        me.coins -= frame.price
        call.store.ownedFrames.getOrPut(me.id) { mutableSetOf() } += frame.id
        return linkedMapOf("balance" to me.coins, "frameId" to frame.id, "owned" to true)
    }

    fun equipAvatarFrame(call: Call): Any {
        val me = call.me
        val frame = frame(call)
        if (!owns(call.store, me, frame)) throw ApiError(403, "not_owned", "Buy this frame first")
        me.avatarFrameId = frame.id
        return mapOf("equippedFrameId" to me.avatarFrameId)
    }

    /** Taking a frame off puts the free one back on. */
    fun unequipAvatarFrame(call: Call): Any {
        val me = call.me
        me.avatarFrameId = call.store.shopFrames.first { it.price == 0 }.id
        return mapOf("equippedFrameId" to me.avatarFrameId)
    }

    private fun frame(call: Call): ShopFrame = call.path("frameId").let { id ->
        call.store.shopFrames.firstOrNull { it.id == id } ?: throw ApiError(404, "frame_not_found", "No such frame")
    }

    private fun owns(store: Store, user: User, frame: ShopFrame): Boolean =
        frame.price == 0 || frame.id in store.ownedFrames[user.id].orEmpty()
}
