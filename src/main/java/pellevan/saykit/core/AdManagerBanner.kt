/*
 * Decides when the banner may become visible and reports banner impressions and paid revenue.
 * hideBanner and showBanner record the caller's request and send debounced analytics. Unless the
 * config disables banners, they then change the shared coordinator's visibility.
 * showBannerInternal sets the coordinator visible only when every gate passes: debug menu,
 * settings, premium, block states, loader state and timeouts. showAfterDelay waits out the banner
 * timeout and retries it while showPending holds. onBannerShown and onRevenuePaid build request
 * JSON, track events and emit onto the public flows; loadedAt carries the previous impression time
 * between calls.
 */
package pellevan.saykit.core

import com.google.gson.JsonObject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import pellevan.saykit.SayKitAdDisplayedData
import pellevan.saykit.SayKitAdRevenuePaidData
import pellevan.saykit.SayKitAdShownData
import kotlin.math.roundToLong
import kotlin.time.Duration

class AdManagerBanner(deps: AdDependencies) : AdContext by deps, AdDependencies by deps {

    /**
     * Flows created with no replay or buffer, so each emit suspends until every current collector
     * takes the value and is dropped if none are collecting.
     */
    val displayedFlow = MutableSharedFlow<SayKitAdDisplayedData>()
    val revenuePaidFlow = MutableSharedFlow<SayKitAdRevenuePaidData>()
    val shownFlow = MutableSharedFlow<SayKitAdShownData>()
    val extraFlow = MutableSharedFlow<Any>()

    private var bannerShown = false
    /**
     * Starts true so that showAfterDelay can show a banner before any explicit call; only
     * hideBanner clears it.
     */
    private var showPending = true
    /**
     * Both start at zero, so the first hide or show is tracked once the current duration exceeds
     * AdTimings.debounce.
     */
    private var lastHideTime: Duration = Duration.ZERO
    private var lastShowTime: Duration = Duration.ZERO
    /**
     * Time of the previous impression; null until onBannerShown first runs.
     */
    private var loadedAt: Duration? = null

    // ========================================================================
    // Public API
    // ========================================================================

    fun hideBanner() {
        logger().log("[AdManagerBanner][hide]")
        bannerShown = false

        val now = currentDuration.value
        // The timestamp moves only when the event is tracked, so rapid repeated calls inside the
        // window are dropped rather than extending it.
        if (now - lastHideTime > AdTimings.debounce) {
            lastHideTime = now
            eventSink().track("hide_banner")
        }

        // bannerShown and the analytics event are updated even when banners are disabled by
        // config; only the coordinator is left alone.
        if (adConfig().config.disableBanner) return
        // Clearing this stops a pending showAfterDelay from re-showing the banner after a hide.
        showPending = false
        val coordinator = bannerCoordinator()
        coordinator.deps.logger().log("[AdBannerCoordinator][hide]")
        coordinator.showRequested = false
        coordinator.visible.value = false
    }

    fun showBanner() {
        logger().log("[AdManagerBanner][show]")
        bannerShown = true

        val now = currentDuration.value
        if (now - lastShowTime > AdTimings.debounce) {
            lastShowTime = now
            eventSink().track("show_banner")
        }

        // Same order as hideBanner: the request and event are recorded first, and the config
        // switch only skips the visibility change.
        if (adConfig().config.disableBanner) return

        showBannerInternal()
    }

    // ========================================================================
    // Show/Hide orchestration
    // ========================================================================

    fun showBannerInternal() {
        // Set before the gates, so a rejected show stays pending and showAfterDelay will try
        // again.
        showPending = true
        val bannerEnabled = debugMenu().state().value.bannerEnabled
        if (!bannerEnabled) {
            logger().log("[AdManagerBanner][showInternal] Ignored: banner disabled in debug menu")
            return
        }
        // Any of these conditions rejects the show but leaves the coordinator's current visibility
        // unchanged.
        if (adsSettings().current().ads_settings.banner_disabled.toBool()
            || premiumState().premium.value
            || adState().bannerBlocked.value
            || adState().blocked.value
        ) return

        val loader = adLoader()
        // With this flag set, the show is skipped while the loader is Loaded or running a
        // fast-mode task.
        if (loader.deps.flags().isSet("no_online_ads_expiry_ms") &&
            (loader.state().current() == AdLoadState.Loaded ||
                loader.state().current() == AdLoadState.FastModeTaskRunning)
        ) return

        // Unless auto timeouts are disabled, the show needs the bannerTimeouts flow to be true and
        // at least AdTimings.bannerTimeout to have passed since the tracker's target.
        if (!adConfig().config.disableAutoBannerTimeouts) {
            if (!bannerTimeouts().flow.value) return
            val tracker = timeoutTracker()
            if (tracker.deps.timeDiffer.getDiff(tracker.target) < AdTimings.bannerTimeout) return
        }

        val coordinator = bannerCoordinator()
        coordinator.deps.logger().log("[AdBannerCoordinator][show]")
        // Unlike the hide paths, showRequested is not changed here.
        coordinator.visible.value = true
    }

    // ========================================================================
    // Banner shown handler
    // ========================================================================

    suspend fun onBannerShown(args: BannerShownArgs) {
        val request = args.request

        val disableTimers = debugFlags().isEnabled.value
        // Time since the last impression; null on the first one or when debug flags disable timers.
        val timerDuration = loadedAt?.let { if (disableTimers) null else timeDiffer.getDiff(it) }
        // Updated before the JSON is built, so the next impression measures from this one.
        loadedAt = currentDuration.value
        val json = request.buildRequestJson(
            floor = args.floor,
            floorIndex = args.floorIndex,
            maxFloors = args.maxCount,
            bannerSize = args.size,
            cachedSize = args.cached,
            networkPlacement = args.placement,
            automaticRefreshDuration = timerDuration,
        )

        // A premium user's impression is tracked separately and the banner is hidden at once
        // through the coordinator.
        if (premiumState().premium.value) {
            // Premium impression
            eventSink().track(
                "banner_premium_imp",
                details = json,
                extra = args.meta.id
            )
            val coordinator = bannerCoordinator()
            coordinator.deps.logger().log("[AdBannerCoordinator][hide]")
            coordinator.showRequested = false
            coordinator.visible.value = false
        } else {
            // Regular impression
            val fid = if (!disableTimers) 1L else if (requestState().responseInfo != null) 3L else 2L
            val noFill = noFillTracker()
            // Zero when the runtime setting disables no-fill events or no no-fill period is
            // running; otherwise the time since it started, sent in whole seconds.
            val noFillDuration = if (noFill.deps.adsSettings().current().runtime.disable_no_fill_events.toBool()) {
                Duration.ZERO
            } else {
                noFill.noFillStartedAt?.let { noFill.deps.timeDiffer.getDiff(it) } ?: Duration.ZERO
            }
            eventSink().track(
                "banner_imp",
                fid = fid,
                firstLoad = args.elapsed.inWholeSeconds,
                noFillDuration = noFillDuration.inWholeSeconds,
                details = json,
                extra = args.meta.id,
            )
        }

        // Reset after either branch, so the next no-fill period is measured from scratch.
        val tracker = noFillTracker()
        tracker.deps.logger().log("[AdBannerNoFillTracker][resetTime]")
        tracker.noFillStartedAt = null

        adEvents().post(AdImpressionEvent(request))
        // Revenue falls back to request.revenue() when revenueOrNull() yields null.
        displayedFlow.emit(
            SayKitAdDisplayedData(
                adUnitId = request.adUnitId,
                revenue = request.revenueOrNull() ?: request.revenue(),
                networkName = request.networkName,
                creativeId = request.creativeId
            )
        )
        shownFlow.emit(
            SayKitAdShownData(
                showTime = currentDateTime.value,
                networkName = request.networkName,
                creativeId = request.creativeId
            )
        )

        debugMenu().trackAdFormat(AdFormat.Banner, json)
    }

    // ========================================================================
    // Banner revenue paid handler
    // ========================================================================

    suspend fun onRevenuePaid(paid: RevenuePaidArgs) {
        // The flow emit happens before logging, so a slow collector delays the log call.
        revenuePaidFlow.emit(
            SayKitAdRevenuePaidData(
                adUnitId = paid.request.adUnitId,
                revenue = paid.request.adRevenue(),
                networkName = paid.request.networkName
            )
        )
        val sink = eventSink()
        if (sink.isEnabled("banner_paid", EventLevel.Debug)) {
            // Both amounts are scaled by 100,000 and rounded, e.g. 0.00123 becomes 123. This log
            // leaves the refresh duration out of the JSON.
            EventSinkLogging.log(
                sink,
                "banner_paid",
                adjRevenue = (paid.request.adRevenue() * 100_000.0).roundToLong(),
                revenue = (paid.revenue * 100_000.0).roundToLong(),
                basicJson = paid.request.buildRequestJson(
                    floor = paid.floor,
                    floorIndex = paid.floorIndex,
                    maxFloors = paid.maxCount,
                    bannerSize = paid.size,
                    cachedSize = paid.cached,
                    networkPlacement = paid.placement,
                    automaticRefreshDuration = null,
                ),
            )
        }
    }

    // ========================================================================
    // Banner timeouts
    // ========================================================================

    suspend fun showAfterDelay() {
        // Sleeps only for the part of bannerTimeout still remaining since the tracker's target,
        // then waits on bannerTimeouts before rechecking showPending.
        if (!adConfig().config.disableAutoBannerTimeouts) {
            val tracker = timeoutTracker()
            val elapsed = tracker.deps.timeDiffer.getDiff(tracker.target)
            if (elapsed < AdTimings.bannerTimeout) {
                delay(AdTimings.bannerTimeout - elapsed)
            }
            bannerTimeouts().await()
        }
        if (showPending) {
            // Re-runs every gate, so the banner can still stay hidden after the wait.
            showBannerInternal()
        }
    }

    // ========================================================================
    // Helpers
    // ========================================================================

    fun serializeCompareItems(items: ArrayList<CompareItem>): String? {
        // Returns null for an empty list and on any serialization error; the error is reported and
        // tracked as sk_exception.
        if (items.isEmpty()) return null
        return try {
            Services.gson.value.toJsonTree(items, CompareItemType().type).toString()
        } catch (error: Throwable) {
            errorReporter().reportError(error)
            eventSink().track(
                "sk_exception",
                details = "[AdManagerBanner][serializeCompareItems] items=$items",
                extra = error.message,
            )
            null
        }
    }

    companion object {
        /**
         * Null adUnitId, floor and floorIndex are left out of the JSON; type, mt and fid are
         * always written.
         */
        fun buildImpressionJson(adUnitId: String?, kind: AdKind, mediation: MediationInfo, floor: Float?, floorIndex: Int?, fid: Int): String {
            val json = JsonObject()
            adUnitId?.let { json.addProperty("ad_unit_id", it) }
            json.addProperty("type", kind.typeName)
            json.addProperty("mt", mediation.code)
            json.addProperty("fid", fid)
            floor?.let { json.addProperty("floor", it) }
            floorIndex?.let { json.addProperty("floor_index", it) }
            return json.toString()
        }

        /**
         * Packs the arguments into AdRequestParams and returns the string form of the result of
         * load.
         */
        fun AdRequester.buildRequestJson(
            floor: Float?,
            floorIndex: Int?,
            maxFloors: Int?,
            bannerSize: BannerSize,
            cachedSize: Boolean,
            networkPlacement: String?,
            automaticRefreshDuration: Duration?,
        ): String {
            return load(
                AdRequestParams(
                    floor = floor,
                    floorIndex = floorIndex,
                    maxFloors = maxFloors,
                    bannerSize = bannerSize,
                    cachedSize = cachedSize,
                    networkPlacement = networkPlacement,
                    automaticRefreshDuration = automaticRefreshDuration,
                )
            ).toString()
        }
    }
}
