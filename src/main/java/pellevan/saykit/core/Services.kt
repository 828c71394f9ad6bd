package pellevan.saykit.core

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import java.lang.reflect.Type
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

/**
 * The SDK's service holder. The host hands it the application Context once, before anything else
 * is touched; the services are made on first use and shared by UserStateService and the ad parts.
 */
object Services {
    lateinit var context: Context

    val gson: Lazy<Gson> = lazy { Gson() }
    val durationSource: Lazy<SessionClock> = lazy { SessionClock(context) }
    val currentDurationFlow: Lazy<StateFlow<Duration>> = lazy { ticking { durationSource.value.sinceInstall() } }
    val currentDateTimeFlow: Lazy<StateFlow<Long>> = lazy { ticking { System.currentTimeMillis() } }
    val analyticsProvider: Lazy<AnalyticsProviderImpl> = lazy { AnalyticsProviderImpl(context) }
    val eventSink = LevelEventSink()

    private val scope = CoroutineScope(Dispatchers.Default)

    // Read now, then again about once a second.
    private fun <T> ticking(read: () -> T): StateFlow<T> =
        flow {
            while (true) {
                emit(read())
                delay(1.seconds)
            }
        }.stateIn(scope, SharingStarted.Eagerly, read())
}

/** Measures the session from the clock's creation, and the time since the app was first installed. */
class SessionClock(context: Context) {
    private val start = SystemClock.elapsedRealtime()
    private val installedFor = (System.currentTimeMillis() -
        context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime).milliseconds

    fun elapsed(): Duration = (SystemClock.elapsedRealtime() - start).milliseconds

    fun sinceInstall(): Duration = installedFor + elapsed()
}

object Logger {
    fun log(message: String) {
        Log.i("SayKit", message)
    }
}

object Json {
    fun fromJson(text: String, type: Type): Any? = Services.gson.value.fromJson(text, type)

    fun toJson(value: Any, type: Type): String = Services.gson.value.toJson(value, type)
}
