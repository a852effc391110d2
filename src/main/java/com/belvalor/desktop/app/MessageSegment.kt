package com.belvalor.desktop.app

/**
 * A piece of a chat message: plain text, a link, an emoji, a sticker, a mention or a hashtag.
 */
sealed interface MessageSegment {
    data class Plain(val text: String) : MessageSegment
    data class Link(val text: String, val url: String) : MessageSegment
    /**
     * A one-based emoji number, kept in 1..200 by the parser.
     */
    data class Emoji(val index: Int) : MessageSegment
    /** A sticker identified by its pack and id. */
    data class Sticker(val pack: String, val id: String) : MessageSegment
    /**
     * The name without its leading @.
     */
    data class Mention(val username: String) : MessageSegment
    /**
     * The name without its leading #.
     */
    data class Hashtag(val name: String) : MessageSegment
}
