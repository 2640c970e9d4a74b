/*
 * Holds one note as the server sends it, and builds it from a JSON object, filling missing fields
 * with defaults instead of failing.
 */
package com.jallanex.notes.data

import org.json.JSONObject

/** 列表摘要 */
data class Note(
    val id: Int,
    val title: String,
    val preview: String,
    val content: String,
    val isPinned: Boolean,
    val createdAt: String,
    val updatedAt: String
) {
    companion object {
        /**
         * Missing keys become 0 or an empty string, so a note without an id gets id 0. A blank
         * title becomes the placeholder. Only an is_pinned value of exactly 1 counts as pinned, so
         * 0 or 2 reads as unpinned.
         */
        fun fromJson(o: JSONObject) = Note(
            id = o.optInt("id"),
            title = o.optString("title").ifBlank { "(无标题)" },
            preview = o.optString("preview"),
            content = o.optString("content"),
            isPinned = o.optInt("is_pinned") == 1,
            createdAt = o.optString("created_at"),
            updatedAt = o.optString("updated_at")
        )
    }
}
