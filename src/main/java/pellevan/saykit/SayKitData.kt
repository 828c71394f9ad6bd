package pellevan.saykit

/** What the game is told when a banner is displayed, shown and paid for. */
data class SayKitAdDisplayedData(val adUnitId: String?, val revenue: Double, val networkName: String, val creativeId: String?)

data class SayKitAdRevenuePaidData(val adUnitId: String?, val revenue: Double, val networkName: String?)

data class SayKitAdShownData(val showTime: Long, val networkName: String, val creativeId: String?)
