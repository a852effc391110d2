/*
 * Drives two signed-up controllers through a declined call and then a call cancelled while
 * ringing. It then checks that each side's calls tab lists both calls, newest first. Every step
 * waits on observed call state before the next one, so the two calls never overlap.
 */
package com.belvalor.desktop.app.call

import com.belvalor.desktop.app.StandInTest
import com.belvalor.desktop.app.waitFor
import com.belvalor.desktop.app.chat.HomeTab
import com.belvalor.desktop.app.signedUpController
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CallHistoryTest : StandInTest() {
    @Test
    fun `the calls tab lists a declined and a missed call, newest first, from each side`() {
        val anna = signedUpController(server, scope, "Anna")
        val ben = signedUpController(server, scope, "Ben")
        // The first call is placed only once the server reports Ben online.
        waitFor("Ben's socket") { runBlocking { ben.container.authRepository.fetchCurrentUser().isOnline } }
        anna.calling.placeCall(ben.user.userId, "Ben", null, "", "")
        waitFor("the ring") { ben.calling.callState.incoming != null }
        ben.calling.declineCall()
        waitFor("the caller to see the end") { anna.calling.callState.outgoing == null }
        anna.calling.placeCall(ben.user.userId, "Ben", null, "", "")
        waitFor("the second ring") { ben.calling.callState.incoming != null }
        // Cancelling before Ben answers leaves this call as missed.
        anna.calling.cancelCall()
        waitFor("the ring to stop") { ben.calling.callState.incoming == null }

        anna.chat.selectTab(HomeTab.Calls)
        ben.chat.selectTab(HomeTab.Calls)
        // The histories load after the tab is selected, so both are polled until they hold two
        // entries.
        waitFor("both histories") { anna.chat.callHistory.size == 2 && ben.chat.callHistory.size == 2 }
        // Newest first: the later, missed call comes before the declined one.
        assertEquals(listOf("missed", "declined"), anna.chat.callHistory.map { it.status })
        assertEquals(listOf("Ben", "Ben"), anna.chat.callHistory.map { it.peerName })
        // Both of Anna's calls were placed by her and neither connected.
        assertTrue(anna.chat.callHistory.all { it.outgoing && it.failed })
        assertEquals(listOf("missed", "declined"), ben.chat.callHistory.map { it.status })
        assertTrue(ben.chat.callHistory.none { it.outgoing })
        assertTrue(anna.chat.callHistoryComplete)
    }
}
