/*
 * Backs a RecyclerView with its own copy of the caption matches: setItems replaces the whole list
 * and redraws every row, and each bind fills one plain TextView row with time, text, selection and
 * a click handler.
 */
package com.ralronia.aegis.ui.view.internal

import android.content.Context
import android.text.format.DateUtils
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import search.CaptionMatch

/**
 * Lists caption matches as their start time and text; a tap hands the match to onPick. Times are
 * shown less offsetMs, with hours when showHours is set; the match starting at selectedStartMs is
 * shown selected.
 */
class CaptionMatchAdapter(
    private val context: Context,
    private val showHours: Boolean,
    private val offsetMs: Long,
    private val selectedStartMs: Long,
    private val onPick: (CaptionMatch?) -> Unit
) : RecyclerView.Adapter<CaptionMatchAdapter.Holder>() {

    class Holder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    private val matches = ArrayList<CaptionMatch>()

    fun setItems(items: List<CaptionMatch>) {
        matches.clear()
        matches.addAll(items)
        notifyDataSetChanged()
    }

    fun clear() = setItems(emptyList())

    override fun getItemCount() = matches.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(TextView(context).apply { setPadding(32, 16, 32, 16) })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val match = matches[position]
        // Integer division drops the millisecond part: 3,723,250 ms less an offset of 0 gives 3723
        // s.
        val seconds = (match.startTimeMillis() - offsetMs) / 1000
        val time = if (showHours) {
            // 3723 s prints as 1:02:03; without showHours, formatElapsedTime gives MM:SS under an
            // hour, as 00:05, and H:MM:SS above it.
            String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
        } else {
            DateUtils.formatElapsedTime(seconds)
        }
        holder.textView.text = "$time  ${match.text()}"
        // Selection needs the exact same start in milliseconds.
        holder.textView.isSelected = match.startTimeMillis() == selectedStartMs
        // Set on every bind, replacing the recycled row's previous listener.
        holder.textView.setOnClickListener { onPick(match) }
    }
}
