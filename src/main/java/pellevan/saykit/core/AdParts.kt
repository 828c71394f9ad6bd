/*
 * Holds the small stateful parts of the ad graph, mostly MutableStateFlows and plain vars that the
 * banner manager and the tests read and write directly. LevelEventSink formats each tracked event
 * as one "event name key=value" line through Logger, and EventSinkLogging and ErrorReporter feed
 * into the same log. DebugMenu, PremiumState, AdBlockState, AdLoader.State, BannerTimeouts and
 * BannerTimeoutTracker hold the switches that the banner tests set to keep a banner hidden, and
 * AdEventsBus carries events to any collectors.
 */
package pellevan.saykit.core

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

object AdTimings {
    val debounce = 1.seconds
    val bannerTimeout = 30.seconds
}

class TimeDiffer(private val currentDuration: StateFlow<Duration>) {
    fun getDiff(since: Duration) = currentDuration.value - since
}

enum class EventLevel { Debug, Info }

/** Writes one log line per event, with the fields that were given; [level] is the lowest level tracked. */
class LevelEventSink(var level: EventLevel = EventLevel.Info) {
    /**
     * Only the level decides; enum order is declaration order, so with the threshold at Info a
     * Debug event is off and an Info event is on.
     */
    fun isEnabled(name: String, level: EventLevel) = level >= this.level

    fun track(
        name: String,
        fid: Long? = null,
        firstLoad: Long? = null,
        noFillDuration: Long? = null,
        details: String? = null,
        extra: String? = null,
    ) {
        // Fields keep this fixed order and nulls are dropped: track("banner_imp", fid = 1, details
        // = "{}") logs "event banner_imp fid=1 details={}".
        val fields = listOf("fid" to fid, "first_load" to firstLoad, "no_fill" to noFillDuration, "details" to details, "extra" to extra)
        Logger.log("event $name" + fields.filter { it.second != null }.joinToString("") { " ${it.first}=${it.second}" })
    }
}

object EventSinkLogging {
    /**
     * The JSON goes into details and both revenue numbers go into extra, so the line ends
     * "extra=adj_revenue=A revenue=R".
     */
    fun log(sink: LevelEventSink, name: String, adjRevenue: Long, revenue: Long, basicJson: String) =
        sink.track(name, details = basicJson, extra = "adj_revenue=$adjRevenue revenue=$revenue")
}

object ErrorReporter {
    fun reportError(error: Throwable) = Logger.log("[ErrorReporter] $error")
}

class AdConfig(val config: AdManagerConfig)

class Flags(private val config: AdManagerConfig) {
    fun isSet(name: String) = name in config.flags
}

object AdsSettings {
    fun current() = RemoteConfig.instance()
}

data class DebugMenuState(val bannerEnabled: Boolean = true)

class DebugMenu {
    private val state = MutableStateFlow(DebugMenuState())
    val lastJson = mutableMapOf<AdFormat, String>()

    fun state() = state

    fun trackAdFormat(format: AdFormat, json: String) {
        lastJson[format] = json
    }
}

class DebugFlags {
    val isEnabled = MutableStateFlow(false)
}

/** Set only by the host's purchase code. */
class PremiumState {
    val premium = MutableStateFlow(false)
}

class AdBlockState {
    val blocked = MutableStateFlow(false)
    val bannerBlocked = MutableStateFlow(false)
}

class AdRequestState {
    var responseInfo: String? = null
}

class AdBannerCoordinator(val deps: AdDependencies) {
    var showRequested = false
    val visible = MutableStateFlow(false)
}

class BannerTimeouts {
    val flow = MutableStateFlow(true)

    /**
     * Suspends until the flow holds true, and returns at once if it already does.
     */
    suspend fun await() {
        flow.first { it }
    }
}

class BannerTimeoutTracker(val deps: AdDependencies) {
    var target = Duration.ZERO
}

class AdBannerNoFillTracker(val deps: AdDependencies) {
    var noFillStartedAt: Duration? = null
}

enum class AdLoadState { Idle, Loaded, FastModeTaskRunning }

class AdLoader(val deps: AdDependencies) {
    private val state = State()

    fun state() = state

    class State {
        /**
         * A plain var, not a flow, so readers see a change only when they next call current().
         */
        var value = AdLoadState.Idle

        fun current() = value
    }
}

data class AdImpressionEvent(val request: AdRequester)

class AdEventsBus {
    /**
     * No replay, so post never suspends: an event is dropped if no collector is subscribed or if
     * the 64-slot buffer is full.
     */
    private val flow = MutableSharedFlow<Any>(extraBufferCapacity = 64)
    val events: SharedFlow<Any> = flow

    fun post(event: Any) {
        flow.tryEmit(event)
    }
}
