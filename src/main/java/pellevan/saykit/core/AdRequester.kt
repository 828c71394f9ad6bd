/*
 * Describes a loaded ad, the parameters used to request one, and the small value types that banner
 * events carry. AdRequester takes revenue from the network's report when there is one and falls
 * back to its estimate, and it turns AdRequestParams into the request JSON. BannerShownArgs and
 * RevenuePaidArgs bundle that requester with the size, floor and placement data of one shown or
 * paid banner.
 */
package pellevan.saykit.core

import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import kotlin.time.Duration

/** A loaded ad. The network may report its revenue; otherwise the estimate stands. */
class AdRequester(
    val adUnitId: String?,
    val networkName: String,
    val creativeId: String?,
    private val reportedRevenue: Double? = null,
    private val estimatedRevenue: Double = 0.0,
) {
    /**
     * Null when the network reported nothing, unlike adRevenue: reported 0.002 with an estimate of
     * 0.0 gives 0.002, and no report gives 0.0.
     */
    fun revenueOrNull() = reportedRevenue

    fun revenue() = estimatedRevenue

    fun adRevenue() = reportedRevenue ?: estimatedRevenue

    /** The request as JSON, with the params that are not null. */
    fun load(params: AdRequestParams) = JsonObject().apply {
        addProperty("network", networkName)
        params.floor?.let { addProperty("floor", it) }
        params.floorIndex?.let { addProperty("floor_index", it) }
        params.maxFloors?.let { addProperty("max_floors", it) }
        addProperty("banner_size", params.bannerSize.name)
        addProperty("cached_size", params.cachedSize)
        params.networkPlacement?.let { addProperty("network_placement", it) }
        params.automaticRefreshDuration?.let { addProperty("refresh_seconds", it.inWholeSeconds) }
    }
}

data class AdRequestParams(
    val floor: Float?,
    val floorIndex: Int?,
    val maxFloors: Int?,
    val bannerSize: BannerSize,
    val cachedSize: Boolean,
    val networkPlacement: String?,
    val automaticRefreshDuration: Duration?,
)

enum class BannerSize { Banner, Leaderboard }

data class AdMeta(val id: String)

data class BannerShownArgs(
    val request: AdRequester,
    val meta: AdMeta,
    val elapsed: Duration,
    val size: BannerSize,
    val cached: Boolean = false,
    val floor: Float? = null,
    val floorIndex: Int? = null,
    val maxCount: Int? = null,
    val placement: String? = null,
)

data class RevenuePaidArgs(
    val request: AdRequester,
    val revenue: Double,
    val size: BannerSize,
    val cached: Boolean = false,
    val floor: Float? = null,
    val floorIndex: Int? = null,
    val maxCount: Int? = null,
    val placement: String? = null,
)

enum class AdKind(val typeName: String) { Banner("banner") }

data class MediationInfo(val code: Int)

enum class AdFormat { Banner }

data class CompareItem(val name: String, val value: Double)

/**
 * A TypeToken subclass, so Gson keeps the ArrayList<CompareItem> element type that erasure would
 * otherwise lose.
 */
class CompareItemType : TypeToken<ArrayList<CompareItem>>()
