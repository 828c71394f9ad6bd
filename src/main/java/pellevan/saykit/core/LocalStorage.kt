package pellevan.saykit.core

import android.content.Context
import android.content.SharedPreferences

/**
 * Stored values, kept in memory in [values] and written through to the SharedPreferences of
 * [Services]' context. Readers of [values] hold the instance's lock.
 */
class LocalStorage private constructor() {
    init {
        values.putAll(preferences().all)
    }

    fun getInt(key: String): Int = synchronized(this) { values[key] as Int? ?: 0 }

    fun putInt(key: String, value: Int) = put(key, value) { putInt(key, value) }

    fun putString(key: String, value: String) = put(key, value) { putString(key, value) }

    private fun put(key: String, value: Any, write: SharedPreferences.Editor.() -> Unit) = synchronized(this) {
        values[key] = value
        preferences().edit().apply(write).apply()
    }

    companion object {
        val values = mutableMapOf<String, Any?>()
        val instance by lazy { LocalStorage() }

        private fun preferences() = Services.context.getSharedPreferences("saykit_local_storage", Context.MODE_PRIVATE)
    }
}
