/*
 * Counts level completions, level attempts, ad viewing time and session starts, saves the counters
 * in LocalStorage, and turns them into named analytics events. Only events named in the remote
 * ping_events list are ever sent. The object initializer runs init, which reads the enable switch,
 * restores the counters and the set of already-sent events, and parses the thresholds. Each on*
 * hook updates its counter, saves it and calls trackEvent. Regular events go out once and are
 * remembered; the "every" events are forced and repeat whenever the counter is a multiple of the
 * value. sendEvent fans each event out to the analytics provider, EventDispatcher and
 * EventLogging.
 */
package pellevan.saykit.core

import android.os.Bundle
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

object UserStateService {
    /**
     * Stays false until init reads the runtime flag; while false, every hook returns at once.
     */
    private var enabled: Boolean = false
    private var attemptCount: Int = 0
    private var adSpentSeconds: Int = 0
    private var sessionStartCount: Int = 0
    private var minLevelCount: Int = 0
    /**
     * Full event names allowed by remote config; the four lists below hold the numeric thresholds
     * parsed from them.
     */
    private var remoteEvents = mutableListOf<String>()
    private var levelCompletedEvery = mutableListOf<Int>()
    private var sessionDays = mutableListOf<Int>()
    private var adTimes = mutableListOf<Int>()
    private var levelAttemptEvery = mutableListOf<Int>()

    private var sentEventsState: SentEventsState = SentEventsState()

    private val keyAttemptCount = "SAYKIT_US_ATTEMPT_COUNT"
    private val keyAdSpentSeconds = "SAYKIT_US_AD_SPENT_SECONDS"
    private val keySessionStartCount = "SAYKIT_US_START_SESSION_COUNT"
    private val keyGTutorialFinish = "SAYKIT_US_G_TUTORIAL_FINISH"
    private val keyMinLevelCount = "SAYKIT_US_MIN_LEVEL_COUNT"
    private val keySentEvents = "SAYKIT_US_SENT_EVENTS"

    init {
        init()
    }

    fun parseRemoteEvents() {
        val settings = RemoteConfig.instance().settings
        // Spaces are removed before splitting on commas. Example: "level_completed_every_5" adds 5
        // to levelCompletedEvery, "session_day_3" adds 3 to sessionDays and "ad_time_10" adds 10
        // to adTimes.
        val rawEvents = settings.ping_events.replace(" ", "")
        remoteEvents = rawEvents.split(',').toMutableList()
        Logger.log("UserStateService: remoteEvents:$rawEvents")
        for (remoteEvent in remoteEvents) {
            val parts = remoteEvent.split('_')
            if (parts.size < 3) continue

            if (parts[0] == "level" && parts[1] == "completed" && parts[2] == "every") {
                levelCompletedEvery.add(parts[3].toInt())
            }
            if (parts[0] == "level" && parts[1] == "attempt" && parts[2] == "every") {
                levelAttemptEvery.add(parts[3].toInt())
            }
            if (parts[0] == "session" && parts[1] == "day") {
                sessionDays.add(parts[2].toInt())
            }
            if (parts[0] == "ad" && parts[1] == "time") {
                adTimes.add(parts[2].toInt())
            }
        }
    }

    fun init() {
        val runtime = RemoteConfig.instance().runtime
        // Only the value 1 disables the service; in that case no counters are loaded and the
        // remote events are not parsed.
        enabled = runtime.disable_settings_ping_events != 1
        if (!enabled) return

        val localStorage = LocalStorage.instance
        attemptCount = localStorage.getInt(keyAttemptCount)
        adSpentSeconds = localStorage.getInt(keyAdSpentSeconds)
        sessionStartCount = localStorage.getInt(keySessionStartCount)
        minLevelCount = localStorage.getInt(keyMinLevelCount)
        // Read under the storage lock from the raw values map; a missing key gives an empty
        // string, and a parse failure falls back to an empty state.
        val sentEventsStateText = synchronized(localStorage) {
            LocalStorage.values[keySentEvents] as String? ?: ""
        }
        sentEventsState = try {
            Json.fromJson(
                sentEventsStateText,
                SentEventsStateReadType().type
            ) as SentEventsState
        } catch (e: Throwable) {
            SentEventsState()
        }
        parseRemoteEvents()
        Logger.log("UserStateService: SentEvents: $sentEventsStateText")
    }

    fun onLevelCompleted(levelCount: Int) {
        if (!enabled) return

        // Sends one event per level from the stored minimum up to levelCount, e.g. minimum 3 and
        // level 5 give level_completed_3, _4 and _5. The repeated level is skipped as already
        // sent.
        if (minLevelCount <= levelCount) {
            for (i in minLevelCount..levelCount) {
                trackEvent("level_completed_$i", false)
                if (i == levelCount) break
            }
        }
        // Stored even when levelCount is lower than the previous value, so the minimum can go
        // down.
        minLevelCount = levelCount

        LocalStorage.instance.putInt(keyMinLevelCount, minLevelCount)

        for (i in levelCompletedEvery.indices) {
            if (minLevelCount % levelCompletedEvery[i] == 0)
                trackEvent("level_completed_every_" + levelCompletedEvery[i], true)
        }
    }

    fun onLevelAttempt() {
        if (!enabled) return

        // Counting stops five short of Int.MAX_VALUE, and after that no attempt events are sent.
        if (attemptCount <= Int.MAX_VALUE - 5) {
            attemptCount++
        } else return

        LocalStorage.instance.putInt(keyAttemptCount, attemptCount)

        trackEvent("level_attempt_$attemptCount", false)

        for (i in levelAttemptEvery.indices) {
            if (attemptCount % levelAttemptEvery[i] == 0) {
                trackEvent("level_attempt_every_" + levelAttemptEvery[i], true)
            }
        }
    }

    fun onAdTimeSpent(seconds: Int) {
        if (!enabled) return

        // Each call adds 0 to 40 seconds. Thresholds are in minutes, e.g. ad_time_2 is sent once
        // the total reaches 120 seconds.
        val totalSeconds = seconds.coerceAtMost(40).coerceAtLeast(0)
        if (Int.MAX_VALUE - adSpentSeconds >= totalSeconds + 5) {
            adSpentSeconds += totalSeconds
        } else {
            return
        }
        LocalStorage.instance.putInt(keyAdSpentSeconds, adSpentSeconds)
        for (i in adTimes.indices) {
            if (adSpentSeconds >= adTimes[i] * 60) {
                trackEvent("ad_time_" + adTimes[i], false)
            }
        }
    }

    fun onSessionStarted() {
        if (!enabled) return

        if (sessionStartCount <= Int.MAX_VALUE - 5) {
            sessionStartCount++
        } else {
            return
        }
        LocalStorage.instance.putInt(keySessionStartCount, sessionStartCount)

        trackEvent("session_started_$sessionStartCount", false)

        val sessionTime =
            Services.durationSource.value.elapsed()
        // A zero elapsed time skips the day checks. Otherwise session_day_i is sent once the
        // current duration minus the elapsed time reaches i days.
        if (sessionTime == Duration.ZERO) return
        for (i in sessionDays) {
            if (Services.currentDurationFlow.value.value - sessionTime >= i.toDuration(DurationUnit.DAYS)) {
                trackEvent("session_day_$i", false)
            }
        }
    }

    // Forced events are sent every time; others only once and are remembered in storage.
    fun trackEvent(event: String, forced: Boolean) {
        // Events missing from the remote list are dropped, even when forced.
        if (!remoteEvents.contains(event)) return
        if (forced) {
            sendEvent(event)
            return
        }

        if (sentEventsState.sentEvents.contains(event)) {
            return
        }
        sentEventsState.sentEvents.add(event)
        sendEvent(event)

        // The whole sent set is saved after each new event, so it is not sent again after a
        // restart.
        val text= Json.toJson(sentEventsState, SentEventsStateWriteType().type)
        LocalStorage.instance.putString(keySentEvents, text)
        Logger.log("UserStateService: Events JSON: $text")
    }

    fun sendEvent(event: String) {
        Logger.log("UserStateService: SendEvent: $event")

        val bundle = Bundle()
        // Each event goes to the analytics provider with an "extra" key holding an empty string.
        bundle.putString("extra", "")
        Services.analyticsProvider.value.analytics.logEvent(event, bundle)

        EventDispatcher.dispatch(event)

        EventLogging.log(event)
    }
}
