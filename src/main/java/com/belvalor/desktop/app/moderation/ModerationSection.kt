/*
 * Enumerates nine moderation sections; declaration order sets each constant's ordinal.
 */
package com.belvalor.desktop.app.moderation

enum class ModerationSection {
    Reports,
    Content,
    Punishments,
    Active,
    Appeals,
    Users,
    Stats,
    Announcement,
    Usernames,
}
