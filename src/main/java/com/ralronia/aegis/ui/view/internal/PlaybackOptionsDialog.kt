/*
 * Adds a numeric type and a listener to OptionsSheet; a pick is forwarded as the picked item, its
 * position and that type.
 */
package com.ralronia.aegis.ui.view.internal

import listener.OptionSelectedListener
import sheet.OptionsSheet

/**
 * Lists playback options, chapters or speeds, and tells its listener of the pick with the dialog's
 * type.
 */
class PlaybackOptionsDialog : OptionsSheet() {

    private var type = 0
    private var listener: OptionSelectedListener? = null

    fun setListener(listener: OptionSelectedListener?) {
        this.listener = listener
    }

    override fun onOptionPicked(position: Int) {
        listener?.onOptionSelected(options[position], position, type)
    }

    companion object {
        /**
         * initialValue is the index of the item to mark, as text; one that holds no index marks
         * nothing.
         */
        @JvmStatic
        fun newInstance(type: Int, initialValue: String, items: ArrayList<*>) = PlaybackOptionsDialog().apply {
            this.type = type
            // The dialog keeps the given list itself, not a copy.
            options = items
            // With five items, "2" marks index 2, while "7" or "x" give -1.
            checkedOption = initialValue.toIntOrNull()?.takeIf { it in items.indices } ?: -1
        }
    }
}
