/*
 * A text view limited to three ellipsized lines. toggle flips the flag and either lifts the limit
 * to Int.MAX_VALUE or restores three lines; isExpanded reports the current state.
 */
package com.dalvorix.storysaver.utils

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A caption shown on a few lines until toggled open.
 */
class ExpandableTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    private val collapsedLines = 3
    private var expanded = false

    init {
        maxLines = collapsedLines
        ellipsize = TextUtils.TruncateAt.END
    }

    fun isExpanded(): Boolean {
        return expanded
    }

    fun toggle() {
        expanded = !expanded
        maxLines = if (expanded) Int.MAX_VALUE else collapsedLines
    }
}
