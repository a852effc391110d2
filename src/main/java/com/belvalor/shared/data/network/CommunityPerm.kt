package com.belvalor.shared.data.network

// ── Permission keys ──
object CommunityPerm {
    /**
     * SEND_TEXT through SEND_VOICE share names with the CommunityPermissions send flags, all of
     * which default to true.
     */
    const val SEND_TEXT = "send_text"
    const val SEND_PHOTOS = "send_photos"
    const val SEND_VIDEOS = "send_videos"
    const val SEND_GIFS = "send_gifs"
    const val SEND_VOICE = "send_voice"
    /**
     * ADD_MEMBERS, PIN_MESSAGES and EDIT_PROFILE match CommunityPermissions flags that default to
     * false.
     */
    const val ADD_MEMBERS = "add_members"
    const val PIN_MESSAGES = "pin_messages"
    const val EDIT_PROFILE = "edit_profile"
    /**
     * From DELETE_MESSAGES down, only VOICE_JOIN and VOICE_SPEAK have a matching field in
     * CommunityPermissions.
     */
    const val DELETE_MESSAGES = "delete_messages"
    const val MUTE_MEMBERS = "mute_members"
    const val KICK_MEMBERS = "kick_members"
    const val BAN_MEMBERS = "ban_members"
    const val MANAGE_ROLES = "manage_roles"
    const val CREATE_INVITES = "create_invites"
    const val MANAGE_INVITES = "manage_invites"
    const val MANAGE_REQUESTS = "manage_requests"
    const val VIEW_REPORTS = "view_reports"
    const val POST_CHANNEL = "post_channel"
    const val MANAGE_TOPICS = "manage_topics"
    const val MANAGE_EVENTS = "manage_events"
    const val MANAGE_AUTOMOD = "manage_automod"
    /**
     * VOICE_JOIN and VOICE_SPEAK match flags that default to true; MANAGE_VOICE has none.
     */
    const val VOICE_JOIN = "voice_join"
    const val VOICE_SPEAK = "voice_speak"
    const val MANAGE_VOICE = "manage_voice"
    const val LINK_WORLD = "link_world"
}
