/*
 * Lists the nine settings sections, from Profile through Reports.
 */
package com.belvalor.desktop.ui.connect

internal enum class SettingsSection {
    Profile, Rights, Invites, Requests, Roles, Topics, Bans, Automod, Reports
}
