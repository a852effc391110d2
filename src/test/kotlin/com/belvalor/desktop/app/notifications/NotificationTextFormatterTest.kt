/*
 * Checks that NotificationTextFormatter turns a notification's type and payload into display text:
 * the same friend request in three languages, and a mission_completed payload whose missionKey
 * becomes a title and whose reward is appended as a coin amount.
 */
package com.belvalor.desktop.app.notifications

import com.belvalor.shared.data.settings.AppLanguage
import com.belvalor.shared.domain.model.AppNotification
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class NotificationTextFormatterTest {

    @Test
    fun `a notification reads in the chosen language`() {
        val request = AppNotification(id = 1, type = "friend_request", createdAt = "2026-01-01T00:00:00Z")
        assertEquals("sent you a friend request", NotificationTextFormatter.formatNotification(request, AppLanguage.English))
        assertEquals("hat dir eine Freundschaftsanfrage gesendet", NotificationTextFormatter.formatNotification(request, AppLanguage.German))
        assertEquals("предложил(а) дружить", NotificationTextFormatter.formatNotification(request, AppLanguage.Russian))
    }

    @Test
    fun `a completed mission shows its title and reward`() {
        val mission = AppNotification(
            id = 2,
            type = "mission_completed",
            rawPayload = mapOf("missionKey" to "publish_posts", "reward" to 50.0),
            createdAt = "2026-01-01T00:00:00Z",
        )
        // The reward 50.0 is shown without decimals, as +50.
        assertEquals("Creator of the day · +50 Pickle Coin", NotificationTextFormatter.formatNotification(mission, AppLanguage.English))
    }
}
