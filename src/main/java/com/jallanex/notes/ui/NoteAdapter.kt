/*
 * Shows notes in a RecyclerView. Callers replace the whole list through submit, which copies it
 * into the adapter's own list and redraws every row. Each bound row shows the title, preview, time
 * and a pinned marker, and passes taps to the callback given at construction.
 */
package com.jallanex.notes.ui

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jallanex.notes.data.Note
import com.jallanex.notes.databinding.ItemNoteBinding

class NoteAdapter(
    private val onClick: (Note) -> Unit
) : RecyclerView.Adapter<NoteAdapter.NoteViewHolder>() {

    /**
     * Rows read only this list. A caller's later edits to the list it passed in change nothing
     * until submit is called again.
     */
    private val items = mutableListOf<Note>()

    class NoteViewHolder(val binding: ItemNoteBinding) : RecyclerView.ViewHolder(binding.root)

    @SuppressLint("NotifyDataSetChanged")
    fun submit(list: List<Note>) {
        items.clear()
        items.addAll(list)
        // All rows are redrawn because old and new lists are never compared.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoteViewHolder {
        val binding = ItemNoteBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return NoteViewHolder(binding)
    }

    override fun onBindViewHolder(holder: NoteViewHolder, position: Int) {
        val note = items[position]
        holder.binding.tvTitle.text = note.title
        holder.binding.tvPreview.text = note.preview
        holder.binding.tvTime.text = note.updatedAt
        holder.binding.tvPinned.visibility = if (note.isPinned) View.VISIBLE else View.GONE
        // The listener captures this row's note. When a holder is rebound it gets a new listener,
        // so a tap reports the note the row currently shows.
        holder.binding.root.setOnClickListener { onClick(note) }
    }

    override fun getItemCount(): Int = items.size
}
