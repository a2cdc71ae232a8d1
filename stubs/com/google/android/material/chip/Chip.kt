// Stand-in for material's Chip, whose field onCheckedChangeListenerInternal holds the listener that its check changes go to.
package com.google.android.material.chip

import android.content.Context
import android.util.AttributeSet
import android.widget.CheckBox
import android.widget.CompoundButton
import app.listeners.CheckedChangeListener

/**
 * Unlike material's Chip, which extends AppCompatCheckBox, this extends the platform CheckBox and
 * draws no chip.
 */
class Chip @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : CheckBox(context, attrs) {
    @JvmField
    var onCheckedChangeListenerInternal: CompoundButton.OnCheckedChangeListener? = null

    init {
        setOnCheckedChangeListener(CheckedChangeListener(this, 1))
    }
}
