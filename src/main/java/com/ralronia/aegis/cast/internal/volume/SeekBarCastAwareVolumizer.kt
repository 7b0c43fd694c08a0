package com.ralronia.aegis.cast.internal.volume

import android.app.Activity
import android.widget.SeekBar
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.math.roundToInt
import p2.t_2

/**
 * While the activity is started, shows the current Cast session's volume on the seek bar and sets
 * the session's volume when the user moves it. Without a session it does nothing.
 */
class SeekBarCastAwareVolumizer(
    activity: Activity,
    private val sessionManager: t_2,
    private val seekBar: SeekBar
) : LifecycleEventObserver, SeekBar.OnSeekBarChangeListener {

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_START) {
            val session = sessionManager.c() ?: return
            seekBar.progress = (session.volume * seekBar.max).roundToInt()
            seekBar.setOnSeekBarChangeListener(this)
        } else if (event == Lifecycle.Event.ON_STOP) {
            seekBar.setOnSeekBarChangeListener(null)
        }
    }

    override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            sessionManager.c()?.volume = progress.toDouble() / bar.max
        }
    }

    override fun onStartTrackingTouch(bar: SeekBar) {}

    override fun onStopTrackingTouch(bar: SeekBar) {}
}
