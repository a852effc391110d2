/*
 * Holds one snapshot of locally kept desktop settings as a single immutable value, covering
 * language, window and overlay geometry, alerts, speech, capture folders, launchers, call audio
 * and the world chat list.
 */
package com.belvalor.desktop.core

import com.belvalor.shared.data.network.WorldCommunityDto

/**
 * Every property but uiScalePercent is nullable and defaults to null, so an instance built with no
 * arguments sets nothing but a scale of 100. Since every property is a val, a change goes through
 * copy(), which returns a new instance, and equality compares all properties, including the sets
 * and lists.
 */
data class LocalSettingsData(
    val language: String? = null,
    val uiScalePercent: Int = 100,
    val disabledNotificationKinds: Set<String>? = null,
    val searchHistory: List<String>? = null,
    val closeToTray: Boolean? = null,
    val systemNotifications: Boolean? = null,
    val globalHotkeys: Boolean? = null,
    val softwareRendering: Boolean? = null,
    val windowX: Int? = null,
    val windowY: Int? = null,
    val windowWidth: Int? = null,
    val windowHeight: Int? = null,
    val autoScale: Boolean? = null,
    val overlayX: Int? = null,
    val overlayY: Int? = null,
    val overlayWidth: Int? = null,
    val overlayHeight: Int? = null,
    val overlayOpacity: Int? = null,
    val recordingFolder: String? = null,
    val alertsOn: Boolean? = null,
    val alertAnchor: String? = null,
    val alertScale: Int? = null,
    val alertSound: Boolean? = null,
    val alertBox: String? = null,
    val ttsOn: Boolean? = null,
    val ttsVoice: String? = null,
    val ttsRate: Int? = null,
    val ttsVolume: Int? = null,
    val ttsPlatforms: Boolean? = null,
    val ttsMuted: Set<String>? = null,
    val gamePresence: Boolean? = null,
    val screenshotFolder: String? = null,
    val minecraftLauncher: String? = null,
    val javaLauncher: String? = null,
    val noiseLevel: String? = null,
    val pushToTalk: Boolean? = null,
    val talkKey: Int? = null,
    val callInput: String? = null,
    val callOutput: String? = null,
    val worldChats: List<WorldCommunityDto>? = null,
)
