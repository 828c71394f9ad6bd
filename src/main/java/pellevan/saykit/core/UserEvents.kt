package pellevan.saykit.core

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** The once-only events that UserStateService has sent. */
data class SentEventsState(val sentEvents: MutableList<String> = mutableListOf())

class SentEventsStateReadType : TypeToken<SentEventsState>()

class SentEventsStateWriteType : TypeToken<SentEventsState>()

class AnalyticsProviderImpl(context: Context) {
    val analytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)
}

/** Hands each sent event's name on to the game, which collects [events]. */
object EventDispatcher {
    private val flow = MutableSharedFlow<String>(extraBufferCapacity = 64)
    val events: SharedFlow<String> = flow

    fun dispatch(event: String) {
        flow.tryEmit(event)
    }
}

/** Tracks sent events into the SDK's one event sink. */
object EventLogging {
    fun log(event: String) = Services.eventSink.track(event)
}
