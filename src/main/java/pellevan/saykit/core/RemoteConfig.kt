package pellevan.saykit.core

/** The config that the server sends; every field has a default, so a missing one keeps it. */
data class RemoteConfig(
    val settings: Settings = Settings(),
    val runtime: Runtime = Runtime(),
    val ads_settings: Ads = Ads(),
) {
    data class Settings(val ping_events: String = "")

    data class Runtime(val disable_settings_ping_events: Int = 0, val disable_no_fill_events: Int = 0)

    data class Ads(val banner_disabled: Int = 0)

    companion object {
        @Volatile
        private var current = RemoteConfig()

        fun instance() = current

        fun update(json: String) {
            current = Services.gson.value.fromJson(json, RemoteConfig::class.java)
        }
    }
}

fun Int.toBool() = this != 0
