/*
 * Declares the settings the host passes in and the one object graph that every ad part is reached
 * through. AdDependenciesImpl builds each part once, while it is being constructed, and each
 * accessor returns that same instance, so state such as premium, blocking and timeout flags is
 * shared by everything holding the graph. The two time flows come from Services' lazies, so
 * Services.context must be set before the first instance is made.
 */
package pellevan.saykit.core

import kotlinx.coroutines.flow.StateFlow
import kotlin.time.Duration

/** What the host sets for the ad parts; [flags] are the names that [Flags.isSet] answers for. */
data class AdManagerConfig(
    val disableBanner: Boolean = false,
    val disableAutoBannerTimeouts: Boolean = false,
    val flags: Set<String> = emptySet(),
)

/**
 * A marker with no members; AdDependencies extends it.
 */
interface AdContext

/** The parts of the ad SDK, each made once and shared. */
interface AdDependencies : AdContext {
    /**
     * Time since first install, refreshed about once a second by Services, so a read can lag real
     * time by up to one tick.
     */
    val currentDuration: StateFlow<Duration>
    /**
     * Wall-clock milliseconds, refreshed on the same one-second tick.
     */
    val currentDateTime: StateFlow<Long>
    val timeDiffer: TimeDiffer

    fun logger(): Logger
    fun eventSink(): LevelEventSink
    fun errorReporter(): ErrorReporter
    fun adConfig(): AdConfig
    fun adsSettings(): AdsSettings
    fun flags(): Flags
    fun debugMenu(): DebugMenu
    fun debugFlags(): DebugFlags
    fun premiumState(): PremiumState
    fun adState(): AdBlockState
    fun adLoader(): AdLoader
    fun requestState(): AdRequestState
    fun bannerCoordinator(): AdBannerCoordinator
    fun bannerTimeouts(): BannerTimeouts
    fun timeoutTracker(): BannerTimeoutTracker
    fun noFillTracker(): AdBannerNoFillTracker
    fun adEvents(): AdEventsBus
}

/** The composition root: the host creates `AdManagerBanner(AdDependenciesImpl(config))`. */
class AdDependenciesImpl(config: AdManagerConfig) : AdDependencies {
    /**
     * Reading `.value` starts Services' ticking flow on first use; every AdDependenciesImpl then
     * shares that same StateFlow.
     */
    override val currentDuration = Services.currentDurationFlow.value
    override val currentDateTime = Services.currentDateTimeFlow.value
    /**
     * Built on the same flow, so its differences are measured against the value that the ad parts
     * read.
     */
    override val timeDiffer = TimeDiffer(currentDuration)

    private val adConfig = AdConfig(config)
    private val flags = Flags(config)
    private val debugMenu = DebugMenu()
    private val debugFlags = DebugFlags()
    private val premiumState = PremiumState()
    private val adState = AdBlockState()
    /**
     * Parts built with `this` get the graph while later fields, such as requestState, are still
     * null, so they must not call its accessors in their own constructors.
     */
    private val adLoader = AdLoader(this)
    private val requestState = AdRequestState()
    private val bannerCoordinator = AdBannerCoordinator(this)
    private val bannerTimeouts = BannerTimeouts()
    private val timeoutTracker = BannerTimeoutTracker(this)
    private val noFillTracker = AdBannerNoFillTracker(this)
    private val adEvents = AdEventsBus()

    /**
     * Logger, ErrorReporter and AdsSettings are objects, and eventSink is Services' single sink,
     * so these return process-wide instances, unlike the per-graph parts above; a level set on the
     * sink applies to every graph.
     */
    override fun logger() = Logger
    override fun eventSink() = Services.eventSink
    override fun errorReporter() = ErrorReporter
    override fun adConfig() = adConfig
    override fun adsSettings() = AdsSettings
    override fun flags() = flags
    override fun debugMenu() = debugMenu
    override fun debugFlags() = debugFlags
    override fun premiumState() = premiumState
    override fun adState() = adState
    override fun adLoader() = adLoader
    override fun requestState() = requestState
    override fun bannerCoordinator() = bannerCoordinator
    override fun bannerTimeouts() = bannerTimeouts
    override fun timeoutTracker() = timeoutTracker
    override fun noFillTracker() = noFillTracker
    override fun adEvents() = adEvents
}
