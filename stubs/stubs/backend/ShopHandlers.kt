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

    fun profileEffects(call: Call): Any =
        catalogue(call, "equippedEffectId", call.me.profileEffectId, call.store.shopEffects, call.store.ownedEffects) {
            mapOf("originalPrice" to it.price)
        }

    fun purchaseProfileEffect(call: Call): Any {
        val effect = buy(call, call.store.shopEffects, call.store.ownedEffects, "effectId")
        return linkedMapOf("balance" to call.me.coins, "effectId" to effect.id, "owned" to true)
    }

    fun equipProfileEffect(call: Call): Any {
        call.me.profileEffectId = owned(call, call.store.shopEffects, call.store.ownedEffects, "effectId").id
        return mapOf("equippedEffectId" to call.me.profileEffectId)
    }

    fun unequipProfileEffect(call: Call): Any {
        call.me.profileEffectId = ""
        return mapOf("equippedEffectId" to "")
    }

    /** The effect an account wears, as its profile shows it to anyone. */
    fun userProfileEffect(call: Call): Any {
        val user = call.store.user(call.path("userId")) ?: throw ApiError(404, "user_not_found", "No such user")
        val effect = call.store.shopEffects.firstOrNull { it.id == user.profileEffectId }
        return mapOf("effect" to effect?.let { linkedMapOf("id" to it.id, "nameRu" to it.nameRu, "nameEn" to it.nameEn, "nameDe" to it.nameDe, "equipped" to true) })
    }

    fun streamFrames(call: Call): Any =
        catalogue(call, "equippedFrameId", call.me.streamFrameId, call.store.streamFrames, call.store.ownedStreamFrames) {
            mapOf("landscapeUrl" to "", "portraitUrl" to "")
        }

    fun purchaseStreamFrame(call: Call): Any {
        val frame = buy(call, call.store.streamFrames, call.store.ownedStreamFrames, "frameId")
        return linkedMapOf("balance" to call.me.coins, "frameId" to frame.id, "owned" to true)
    }

    fun equipStreamFrame(call: Call): Any {
        call.me.streamFrameId = owned(call, call.store.streamFrames, call.store.ownedStreamFrames, "frameId").id
        return mapOf("equippedFrameId" to call.me.streamFrameId)
    }

    fun unequipStreamFrame(call: Call): Any {
        call.me.streamFrameId = ""
        return mapOf("equippedFrameId" to "")
    }

    /** A catalogue item bought with coins; a balance that can't cover the price is refused. */
    private fun buy(call: Call, items: List<ShopFrame>, owners: MutableMap<String, MutableSet<String>>, param: String): ShopFrame {
        val me = call.me
        val item = item(call, items, param)
        val mine = owners.getOrPut(me.id) { mutableSetOf() }
        if (item.id in mine) throw ApiError(409, "already_owned", "You already own this item")
        if (me.coins < item.price) {
            throw ApiError(402, "insufficient_funds", "Not enough coins", mapOf("balance" to me.coins, "price" to item.price))
        }
        me.coins -= item.price
        mine += item.id
        return item
    }

    private fun owned(call: Call, items: List<ShopFrame>, owners: Map<String, Set<String>>, param: String): ShopFrame =
        item(call, items, param).takeIf { it.id in owners[call.me.id].orEmpty() }
            ?: throw ApiError(403, "not_owned", "Buy this item first")

    private fun item(call: Call, items: List<ShopFrame>, param: String): ShopFrame = call.path(param).let { id ->
        items.firstOrNull { it.id == id } ?: throw ApiError(404, "item_not_found", "No such item")
    }

    private fun catalogue(
        call: Call,
        equippedKey: String,
        equippedId: String,
        items: List<ShopFrame>,
        owners: Map<String, Set<String>>,
        extra: (ShopFrame) -> Map<String, Any?>,
    ): Any = linkedMapOf(
        "balance" to call.me.coins,
        equippedKey to equippedId,
        "items" to items.map { item ->
            linkedMapOf(
                "id" to item.id,
                "nameRu" to item.nameRu,
                "nameEn" to item.nameEn,
                "nameDe" to item.nameDe,
                "price" to item.price,
                "owned" to (item.id in owners[call.me.id].orEmpty()),
                "equipped" to (equippedId == item.id),
            ) + extra(item)
        },
    )
}
