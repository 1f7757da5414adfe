package com.elvolin.player

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** One play of a library item; the history lists them newest first (PlayedAtDescendingComparator). */
data class RecentPlayback(val itemId: String, val sourceId: String, val playedAt: Long)

/** Keeps the recently played history in app-private preferences. */
class RecentPlaybackStore(context: Context) {
    private val preferences = context.getSharedPreferences("recent", Context.MODE_PRIVATE)

    fun load(): List<RecentPlayback> = runCatching {
        val array = JSONArray(preferences.getString("history", "[]"))
        (0 until array.length()).map { index ->
            array.getJSONObject(index).let { RecentPlayback(it.optString("id"), it.optString("sourceId"), it.optLong("playedAt")) }
        }
    }.getOrDefault(emptyList()).sortedWith(PlayedAtDescendingComparator())

    /** With now, the write is finished before this returns and its result tells whether it was saved. */
    fun save(items: List<RecentPlayback>, now: Boolean): Boolean {
        val array = JSONArray()
        items.forEach { array.put(JSONObject().put("id", it.itemId).put("sourceId", it.sourceId).put("playedAt", it.playedAt)) }
        val editor = preferences.edit().putString("history", array.toString())
        if (now) return editor.commit()
        editor.apply()
        return true
    }

    /** Puts item first in history, once, keeping the newest entries, and saves the result. */
    fun played(history: List<RecentPlayback>, item: LibraryItem, playedAt: Long = System.currentTimeMillis()): List<RecentPlayback> {
        val next = (listOf(RecentPlayback(item.id, item.sourceId, playedAt)) + history.filterNot { it.itemId == item.id }).take(100)
        save(next, false)
        return next
    }
}
