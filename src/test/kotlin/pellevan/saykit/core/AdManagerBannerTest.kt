/*
 * Robolectric tests that drive a fresh AdManagerBanner on a fresh AdDependenciesImpl and read
 * results back from the SayKit log lines, the coordinator's visibility and the collected flows.
 * Services, RemoteConfig and the event sink are process-wide, so each test resets the level to
 * Info and the config to empty before it starts. Flows are collected on Dispatchers.Unconfined so
 * that emissions are in the lists before the next assertion, and the coroutine tests cancel those
 * collectors at the end so runBlocking can return.
 */
package pellevan.saykit.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import pellevan.saykit.SayKitAdDisplayedData
import pellevan.saykit.SayKitAdRevenuePaidData
import pellevan.saykit.core.AdManagerBanner.Companion.buildRequestJson
import kotlin.time.Duration.Companion.seconds

@RunWith(RobolectricTestRunner::class)
class AdManagerBannerTest {
    /**
     * The reported revenue is 0.002, and the published displayed and paid data are expected to
     * carry that figure even when the paid argument says 0.001.
     */
    private val request = AdRequester("unit-1", "net", "creative", reportedRevenue = 0.002)
    /**
     * The 4 s elapsed time is expected as first_load=4, and the 0.5 floor as "floor":0.5 in the
     * JSON.
     */
    private val shown = BannerShownArgs(request, AdMeta("m1"), 4.seconds, BannerSize.Banner, floor = 0.5f)

    @Before
    fun start() {
        Services.context = RuntimeEnvironment.getApplication()
        // Reset because the revenue test lowers the shared sink to Debug.
        Services.eventSink.level = EventLevel.Info
        RemoteConfig.update("{}")
    }

    private fun banner(config: AdManagerConfig = AdManagerConfig()) = AdManagerBanner(AdDependenciesImpl(config))

    /**
     * Keeps only the lines that LevelEventSink.track writes, which all begin with "event ".
     */
    private fun events() = ShadowLog.getLogsForTag("SayKit").map { it.msg }.filter { it.startsWith("event ") }

    /**
     * Unconfined runs the collector up to its first suspension right away, so it is subscribed
     * before the code under test emits into flows that do not replay.
     */
    private fun <T> CoroutineScope.collect(flow: Flow<T>) =
        mutableListOf<T>().also { launch(Dispatchers.Unconfined) { flow.toList(it) } }

    @Test
    fun showTracksOncePerDebounceAndHideHides() {
        val banner = banner()
        repeat(2) { banner.showBanner() }
        assertTrue(banner.bannerCoordinator().visible.value)
        repeat(2) { banner.hideBanner() }
        assertFalse(banner.bannerCoordinator().visible.value)
        assertEquals(listOf("event show_banner", "event hide_banner"), events())
    }

    @Test
    fun eachGateKeepsTheBannerHidden() {
        // Each switch is tried alone on a new banner; the flag is set so that a Loaded ad counts,
        // and the timeout target of 29 s back lies inside AdTimings.bannerTimeout of 30 s.
        val gates = listOf<(AdManagerBanner) -> Unit>(
            { it.debugMenu().state().value = DebugMenuState(bannerEnabled = false) },
            { RemoteConfig.update("""{"ads_settings": {"banner_disabled": 1}}""") },
            { it.premiumState().premium.value = true },
            { it.adState().blocked.value = true },
            { it.adState().bannerBlocked.value = true },
            { it.adLoader().state().value = AdLoadState.Loaded },
            { it.adLoader().state().value = AdLoadState.FastModeTaskRunning },
            { it.bannerTimeouts().flow.value = false },
            { it.timeoutTracker().target = it.currentDuration.value - 29.seconds },
        )
        for (gate in gates) {
            // Reset on every pass, because one switch changes the shared remote config.
            RemoteConfig.update("{}")
            val banner = banner(AdManagerConfig(flags = setOf("no_online_ads_expiry_ms")))
            gate(banner)
            banner.showBanner()
            assertFalse(banner.bannerCoordinator().visible.value)
        }
        // A loaded ad blocks only under the flag; the timeout only when automatic timeouts are on.
        banner().apply { adLoader().state().value = AdLoadState.Loaded }.showBanner()
        val untimed = banner(AdManagerConfig(disableAutoBannerTimeouts = true))
        // A target of now would block if automatic timeouts were on.
        untimed.timeoutTracker().target = untimed.currentDuration.value
        untimed.showBanner()
        assertTrue(untimed.bannerCoordinator().visible.value)
        assertEquals(2, ShadowLog.getLogsForTag("SayKit").count { it.msg == "[AdBannerCoordinator][show]" })
    }

    @Test
    fun disabledBannerStillTracks() {
        // The banner stays hidden, but both calls are still expected to log their events.
        val banner = banner(AdManagerConfig(disableBanner = true))
        banner.showBanner()
        banner.hideBanner()
        assertFalse(banner.bannerCoordinator().visible.value)
        assertEquals(listOf("event show_banner", "event hide_banner"), events())
    }

    @Test
    fun showAfterDelayShowsOnceTheTimeoutsOpenUnlessHidden(): Unit = runBlocking {
        // In the first pass the delayed show lands once the timeouts open; in the second pass, a
        // hide made while it waits keeps the banner hidden.
        for (hide in listOf(false, true)) {
            val banner = banner()
            banner.bannerTimeouts().flow.value = false
            banner.showBanner()
            // Started Unconfined, so the call is already waiting on the closed timeouts before the
            // flow is set to true.
            val waiting = launch(Dispatchers.Unconfined) { banner.showAfterDelay() }
            assertFalse(banner.bannerCoordinator().visible.value)
            if (hide) banner.hideBanner()
            banner.bannerTimeouts().flow.value = true
            waiting.join()
            assertEquals(!hide, banner.bannerCoordinator().visible.value)
        }
    }

    @Test
    fun impressionTracksResetsNoFillAndPublishes(): Unit = runBlocking {
        val banner = banner()
        val displayed = collect(banner.displayedFlow)
        val shownData = collect(banner.shownFlow)
        val bus = collect(banner.adEvents().events)
        // Started 12 s ago, so it is expected as no_fill=12, and the tracker is then expected to
        // be cleared to null.
        banner.noFillTracker().noFillStartedAt = banner.currentDuration.value - 12.seconds
        banner.onBannerShown(shown)
        val json = """{"network":"net","floor":0.5,"banner_size":"Banner","cached_size":false}"""
        assertEquals(listOf("event banner_imp fid=1 first_load=4 no_fill=12 details=$json extra=m1"), events())
        assertNull(banner.noFillTracker().noFillStartedAt)
        assertEquals(listOf(SayKitAdDisplayedData("unit-1", 0.002, "net", "creative")), displayed)
        assertEquals("creative", shownData.single().creativeId)
        assertEquals(listOf(AdImpressionEvent(request)), bus)
        assertEquals(json, banner.debugMenu().lastJson[AdFormat.Banner])
        // The second impression's JSON is expected to gain "refresh_seconds":0, which the first
        // one lacks.
        banner.onBannerShown(shown)
        assertTrue(events().last().endsWith("""false,"refresh_seconds":0} extra=m1"""))
        coroutineContext.cancelChildren()
    }

    @Test
    fun impressionFidNoFillAndPremium(): Unit = runBlocking {
        val banner = banner()
        // With debug flags on, the two impressions are expected as fid 2 and 3, and no_fill is
        // expected as 0 once the remote config disables no-fill events, even with a 12 s start.
        banner.debugFlags().isEnabled.value = true
        banner.onBannerShown(shown)
        banner.requestState().responseInfo = "info"
        RemoteConfig.update("""{"runtime": {"disable_no_fill_events": 1}}""")
        banner.noFillTracker().noFillStartedAt = banner.currentDuration.value - 12.seconds
        banner.onBannerShown(shown)
        banner.showBanner()
        banner.premiumState().premium.value = true
        // With premium set after a show, the impression is expected as banner_premium_imp and the
        // banner as hidden.
        banner.onBannerShown(shown)
        // Compares only the fields before the JSON.
        val fields = events().map { it.substringBefore(" details") }
        assertEquals(listOf("event banner_imp fid=2 first_load=4 no_fill=0", "event banner_imp fid=3 first_load=4 no_fill=0",
            "event show_banner", "event banner_premium_imp"), fields)
        assertFalse(banner.bannerCoordinator().visible.value)
    }

    @Test
    fun revenuePaidPublishesAndTracksOnlyAtDebug(): Unit = runBlocking {
        val banner = banner()
        val paid = collect(banner.revenuePaidFlow)
        // Both calls publish, but only the second one, made after the sink drops to Debug, is
        // expected to log a line.
        val args = RevenuePaidArgs(request, 0.001, BannerSize.Banner)
        banner.onRevenuePaid(args)
        assertEquals(emptyList<String>(), events())
        Services.eventSink.level = EventLevel.Debug
        banner.onRevenuePaid(args)
        assertEquals(List(2) { SayKitAdRevenuePaidData("unit-1", 0.002, "net") }, paid)
        val json = """{"network":"net","banner_size":"Banner","cached_size":false}"""
        assertEquals(listOf("event banner_paid details=$json extra=adj_revenue=200 revenue=100"), events())
        coroutineContext.cancelChildren()
    }

    @Test
    fun serializesCompareItemsAndReportsFailure() {
        val banner = banner()
        // An empty list is expected to give null; NaN is expected to give null as well, since Gson
        // rejects NaN by default, and to be logged as sk_exception and through ErrorReporter.
        assertEquals("""[{"name":"a","value":1.5}]""", banner.serializeCompareItems(arrayListOf(CompareItem("a", 1.5))))
        assertNull(banner.serializeCompareItems(arrayListOf()))
        assertNull(banner.serializeCompareItems(arrayListOf(CompareItem("b", Double.NaN))))
        assertTrue(events().single().startsWith("event sk_exception details=[AdManagerBanner][serializeCompareItems]"))
        assertTrue(ShadowLog.getLogsForTag("SayKit").any { it.msg.startsWith("[ErrorReporter]") })
    }

    @Test
    fun buildsImpressionAndRequestJsonWithoutNulls() {
        // Null arguments are left out, and the expected key order is ad_unit_id, type, mt, fid,
        // floor, floor_index.
        assertEquals("""{"ad_unit_id":"u","type":"banner","mt":2,"fid":3,"floor":0.5,"floor_index":1}""",
            AdManagerBanner.buildImpressionJson("u", AdKind.Banner, MediationInfo(2), 0.5f, 1, 3))
        assertEquals("""{"type":"banner","mt":2,"fid":1}""",
            AdManagerBanner.buildImpressionJson(null, AdKind.Banner, MediationInfo(2), null, null, 1))
        assertEquals("""{"network":"net","max_floors":5,"banner_size":"Leaderboard","cached_size":true,"refresh_seconds":30}""",
            request.buildRequestJson(null, null, 5, BannerSize.Leaderboard, true, null, 30.seconds))
    }
}
