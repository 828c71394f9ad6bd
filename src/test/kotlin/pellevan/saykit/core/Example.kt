/*
 * Builds the host's setup in the order it depends on: the Context before anything touches
 * Services, the remote config before the first UserStateService call so the ping list is in place,
 * and the dispatch collector before any event can be emitted into a flow that does not replay. The
 * user-state calls go first, then the banner scenarios reuse one manager, so state such as the
 * sink's Debug level carries forward to later steps. Nothing is asserted, and the printed lines
 * are the result.
 */
package pellevan.saykit.core

import android.os.Looper.getMainLooper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import pellevan.saykit.core.AdManagerBanner.Companion.buildRequestJson
import kotlin.time.Duration.Companion.seconds

/**
 * The start: does the host's part (Context, remote config, the banner manager) and runs each job
 * once through the real classes, printing what came back. Run it with `mvn -B -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run(): Unit = runBlocking {
        // Echoes every Robolectric log line to standard output, so the event and analytics lines
        // appear among the printed headings.
        ShadowLog.stream = System.out
        Services.context = RuntimeEnvironment.getApplication()
        // Kept as one comma-separated string, because the config's ping_events field is a single
        // String.
        val pingEvents = "session_started_1, session_started_2, session_day_1, level_attempt_1, level_attempt_every_2, " +
            "level_completed_1, level_completed_2, level_completed_3, level_completed_every_3, ad_time_1"
        RemoteConfig.update("""{"settings": {"ping_events": "$pingEvents"}}""")
        val dispatched = mutableListOf<String>()
        launch(Dispatchers.Unconfined) { EventDispatcher.events.toList(dispatched) }

        println("== user state: session started, one minute passes, session started again")
        UserStateService.onSessionStarted()
        // Moves Robolectric's main-looper clock on by a minute; UserStateServiceTest expects
        // session_day_1 to be sent only after such a step.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMinutes(1))
        UserStateService.onSessionStarted()
        println("== user state: two level attempts, levels 1 and 3 completed (2 skipped)")
        repeat(2) { UserStateService.onLevelAttempt() }
        UserStateService.onLevelCompleted(1)
        UserStateService.onLevelCompleted(3)
        println("== user state: 40 s, 30 s and a negative ad time; an event that is not listed")
        // By the rule that UserStateServiceTest checks, with each report counted within 0 to 40 s,
        // this adds 40 + 30 + 0 = 70 seconds, which passes the one-minute mark for ad_time_1.
        listOf(40, 30, -5).forEach { UserStateService.onAdTimeSpent(it) }
        // Not in the ping list, so by the tests' rule it is not sent.
        UserStateService.trackEvent("level_completed_99", false)
        println("ad seconds counted: ${LocalStorage.instance.getInt("SAYKIT_US_AD_SPENT_SECONDS")}")
        println("dispatched to the game: $dispatched")

        val banner = AdManagerBanner(AdDependenciesImpl(AdManagerConfig()))
        val coordinator = banner.bannerCoordinator()
        println("== banner: show, show again inside the debounce, hide")
        banner.showBanner()
        banner.showBanner()
        println("visible after show: ${coordinator.visible.value}")
        banner.hideBanner()
        println("visible after hide: ${coordinator.visible.value}")

        println("== banner: show while the timeouts are closed, then after the delay")
        // With the timeouts closed, this show stays pending and the banner is expected to stay
        // hidden.
        banner.bannerTimeouts().flow.value = false
        banner.showBanner()
        // Started Unconfined, so it is already waiting before the timeouts open.
        val delayed = launch(Dispatchers.Unconfined) { banner.showAfterDelay() }
        println("visible while waiting: ${coordinator.visible.value}")
        banner.bannerTimeouts().flow.value = true
        delayed.join()
        println("visible after the delay: ${coordinator.visible.value}")

        println("== banner: an impression and a revenue paid at Debug level")
        val request = AdRequester("banner-unit", "network-a", "creative-7", reportedRevenue = 0.0021)
        val data = mutableListOf<Any>()
        // Collectors start before the impression is shown, because none of these flows replays.
        for (flow in listOf(banner.displayedFlow, banner.shownFlow, banner.revenuePaidFlow, banner.adEvents().events)) {
            launch(Dispatchers.Unconfined) { flow.toList(data) }
        }
        banner.noFillTracker().noFillStartedAt = banner.currentDuration.value - 12.seconds
        banner.onBannerShown(BannerShownArgs(request, AdMeta("imp-1"), 4.seconds, BannerSize.Banner, floor = 0.5f, floorIndex = 1, maxCount = 3))
        // This is Services' shared sink, so Debug stays on for every later step, including the
        // revenue-paid tracking.
        banner.eventSink().level = EventLevel.Debug
        banner.onRevenuePaid(RevenuePaidArgs(request, 0.002, BannerSize.Banner))
        println("flows: $data")
        println("debug menu: ${banner.debugMenu().lastJson}")

        println("== helpers")
        println("compare items: ${banner.serializeCompareItems(arrayListOf(CompareItem("a", 1.5), CompareItem("b", 0.25)))}")
        println("no compare items: ${banner.serializeCompareItems(arrayListOf())}")
        println("impression JSON: ${AdManagerBanner.buildImpressionJson(null, AdKind.Banner, MediationInfo(2), 0.5f, null, 1)}")
        println("request JSON: ${request.buildRequestJson(null, null, 5, BannerSize.Leaderboard, true, "placement-b", 30.seconds)}")
        // Stops the open-ended collectors so that runBlocking can return.
        coroutineContext.cancelChildren()
    }
}
