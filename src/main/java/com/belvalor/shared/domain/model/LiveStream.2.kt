package com.belvalor.shared.domain.model

/**
 * True when this message has the given source and external id. A blank source counts as "pickle",
 * and a blank external id falls back to the message id.
 */
fun LiveStreamChatMessage.isLine(
    source: String,
    externalMessageId: String,
): Boolean = source.ifBlank { "pickle" } == this.source.ifBlank { "pickle" } &&
    externalMessageId == this.externalMessageId.ifBlank { id.toString() }

/** Replaces missing text fields with empty strings and a blank kind or source with its default. */
fun LiveStreamChatMessage.withSafeFields(): LiveStreamChatMessage =
    copy(
        kind = (kind ?: "").ifBlank { "text" },
        source = (source ?: "").ifBlank { "pickle" },
        externalMessageId = externalMessageId ?: "",
        authorUserId = authorUserId ?: "",
        authorChannelId = authorChannelId ?: "",
        authorProfileUrl = authorProfileUrl ?: "",
        authorDisplayName = authorDisplayName ?: "",
        authorUsername = authorUsername ?: "",
        authorAvatarId = authorAvatarId ?: "",
        authorRole = authorRole ?: "",
        text = text ?: "",
        replyToSource = replyToSource ?: "",
        replyToExternalId = replyToExternalId ?: "",
        replyToAuthorUsername = replyToAuthorUsername ?: "",
        replyToText = replyToText ?: "",
        createdAt = createdAt ?: "",
    )
