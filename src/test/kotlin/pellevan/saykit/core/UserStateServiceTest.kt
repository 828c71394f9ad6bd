/*
 * Tests UserStateService, an object that lives on across tests, so each case resets its inputs
 * through load: it clears LocalStorage's shared in-memory map, seeds it with stored values, pushes
 * a remote config and then calls init again. Sent events are read back from Robolectric's
 * FirebaseAnalytics log, keeping the first word of each line as the event name.
 */
package pellevan.saykit.core

import android.os.Looper.getMainLooper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UserStateServiceTest {
    @Before
    fun start() {
        Services.context = RuntimeEnvironment.getApplication()
        // The service lives on across tests; its first load (and any reload) sees no events.
        RemoteConfig.update("{}")
        UserStateService.init()
    }

    /**
     * Seeds only the in-memory map, so stored values take effect without being written to
     * SharedPreferences; counts are given as Ints and the sent list as JSON text.
     */
    private fun load(pingEvents: String, vararg stored: Pair<String, Any>, disable: Int = 0) {
        LocalStorage.values.clear()
        LocalStorage.values.putAll(stored)
        RemoteConfig.update("""{"settings": {"ping_events": "$pingEvents"}, "runtime": {"disable_settings_ping_events": $disable}}""")
        UserStateService.init()
    }

    /**
     * Keeps only the event name, which is the text before the first space.
     */
    private fun sent() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg.substringBefore(' ') }

    @Test
    fun loadsCountsAndSentEventsFromStorage() {
        // The stored count of 4 makes the next attempts 5 and 6; level_attempt_5 is already marked
        // as sent, so only level_attempt_6 is expected.
        load("level_attempt_5, level_attempt_6", "SAYKIT_US_ATTEMPT_COUNT" to 4,
            "SAYKIT_US_SENT_EVENTS" to """{"sentEvents": ["level_attempt_5"]}""")
        repeat(2) { UserStateService.onLevelAttempt() }
        assertEquals(listOf("level_attempt_6"), sent())

        // An unreadable sent list is expected to count as empty, so level_attempt_1 still goes
        // out.
        load("level_attempt_1", "SAYKIT_US_SENT_EVENTS" to "[corrupt")
        UserStateService.onLevelAttempt()
        assertEquals(listOf("level_attempt_6", "level_attempt_1"), sent())
    }

    @Test
    fun levelCompletedReportsSkippedLevelsOnceAndEveryMultiple() {
        // Completing level 4 after level 2 is expected to report the skipped level 3 once, level 4
        // itself, and every_2 again, since 4 is a multiple of 2.
        load("level_completed_2, level_completed_3, level_completed_4, level_completed_every_2")
        UserStateService.onLevelCompleted(2)
        UserStateService.onLevelCompleted(4)
        assertEquals(
            listOf("level_completed_2", "level_completed_every_2", "level_completed_3", "level_completed_4", "level_completed_every_2"),
            sent()
        )
        assertEquals(4, LocalStorage.instance.getInt("SAYKIT_US_MIN_LEVEL_COUNT"))
    }

    @Test
    fun levelAttemptCountsAndFiresEveryMultiple() {
        // Five attempts are expected to fire level_attempt_1 at 1 and level_attempt_every_2 at 2
        // and 4.
        load("level_attempt_1, level_attempt_every_2")
        repeat(5) { UserStateService.onLevelAttempt() }
        assertEquals(listOf("level_attempt_1", "level_attempt_every_2", "level_attempt_every_2"), sent())
        assertEquals(5, LocalStorage.instance.getInt("SAYKIT_US_ATTEMPT_COUNT"))
    }

    @Test
    fun adTimeCountsZeroToFortySecondsAReportAndFiresOnMinutes() {
        load("ad_time_1, ad_time_2")
        // 100 is expected to count as 40 and -10 as 0, making 40 seconds, which is short of a
        // minute; adding 20 then makes 60 and sends ad_time_1.
        listOf(100, -10).forEach { UserStateService.onAdTimeSpent(it) }
        assertEquals(40, LocalStorage.instance.getInt("SAYKIT_US_AD_SPENT_SECONDS"))
        assertEquals(emptyList<String>(), sent())
        UserStateService.onAdTimeSpent(20)
        assertEquals(listOf("ad_time_1"), sent())
    }

    @Test
    fun sessionStartedCountsAndChecksDaysOnlyOnceTheClockRuns() {
        // The first start sends only session_started_1; the day event is expected only after the
        // looper clock has moved on.
        load("session_started_1, session_started_2, session_day_1")
        UserStateService.onSessionStarted()
        assertEquals(listOf("session_started_1"), sent())
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1))
        UserStateService.onSessionStarted()
        assertEquals(listOf("session_started_1", "session_started_2", "session_day_1"), sent())
    }

    @Test
    fun sendsListedEventsOnceUnlessForced(): Unit = runBlocking {
        load("level_attempt_1")
        val dispatched = mutableListOf<String>()
        launch(Dispatchers.Unconfined) { EventDispatcher.events.toList(dispatched) }
        // The repeat is expected to send once; the forced call sends the listed name again, the
        // unlisted name is not sent even when forced, and after init the stored list stops another
        // unforced send.
        repeat(2) { UserStateService.trackEvent("level_attempt_1", false) }
        UserStateService.trackEvent("level_attempt_1", true)
        UserStateService.trackEvent("level_attempt_2", true)
        UserStateService.init()
        UserStateService.trackEvent("level_attempt_1", false)

        val twice = listOf("level_attempt_1", "level_attempt_1")
        assertEquals(twice, sent())
        assertEquals(twice, dispatched)
        assertEquals(2, ShadowLog.getLogsForTag("SayKit").count { it.msg == "event level_attempt_1" })
        val stored = Services.context.getSharedPreferences("saykit_local_storage", 0).getString("SAYKIT_US_SENT_EVENTS", null)
        // Although the event was sent twice, the stored list is expected to hold its name only
        // once.
        assertEquals("""{"sentEvents":["level_attempt_1"]}""", stored)
        coroutineContext.cancelChildren()
    }

    @Test
    fun disabledSettingsSendNothing() {
        // With ping events disabled, nothing is expected to be sent and the session count is
        // expected to stay at 0.
        load("session_started_1", disable = 1)
        UserStateService.onSessionStarted()
        assertEquals(emptyList<String>(), sent())
        assertEquals(0, LocalStorage.instance.getInt("SAYKIT_US_START_SESSION_COUNT"))
    }
}
