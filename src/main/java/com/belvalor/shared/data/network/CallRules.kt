/*
 * Builds a ringing CallInfoDto from a push data map, formats call lengths as minutes and seconds,
 * and labels history entries by status and direction. Timing constants are in milliseconds.
 */
package com.belvalor.shared.data.network

object CallRules {
    const val RING_MILLIS = 40_000L
    const val BEAT_MILLIS = 5_000L
    const val DIRECT_WAIT_MILLIS = 12_000L

    fun fromPush(data: Map<String, String>): CallInfoDto? {
        // Keeps the text before the first '.' of "callId" ("42.7" gives 42), falls back to
        // "entityId", and returns null if neither parses as a Long.
        val callId = data["callId"]?.substringBefore('.')?.toLongOrNull()
            ?: data["entityId"]?.toLongOrNull() ?: return null
        return CallInfoDto(
            id = callId,
            callerId = data["actorUserId"].orEmpty(),
            state = "ringing",
            callerName = data["callerName"]?.takeIf(String::isNotBlank) ?: data["actorName"].orEmpty(),
            callerAvatarUri = data["callerAvatarUri"]?.takeIf(String::isNotBlank),
            callerAvatarId = data["callerAvatarId"]?.takeIf(String::isNotBlank),
            callerAvatarFrameId = data["callerFrameId"]?.takeIf(String::isNotBlank),
        )
    }

    /**
     * 125 gives "2:05"; minutes never roll into hours, so 3725 gives "62:05".
     */
    fun duration(seconds: Int): String = "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"

    fun historyKind(call: MessageCallDto, myUserId: String): String {
        val outgoing = call.callerId == myUserId
        // "declined" ignores direction; any status other than "ended" or "declined" counts as
        // unanswered or missed.
        return when (call.status) {
            "ended" -> if (outgoing) "outgoing" else "incoming"
            "declined" -> "declined"
            else -> if (outgoing) "unanswered" else "missed"
        }
    }
}
