/*
 * Keeps a seek bar and the current Cast session's volume in step while the activity is started.
 * ON_START copies the session volume onto the bar and attaches this object as its listener,
 * ON_STOP detaches it, and user drags in between write the volume back.
 */
package com.ralronia.aegis.cast.internal.volume

import android.app.Activity
import android.widget.SeekBar
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.cast.framework.SessionManager
import kotlin.math.roundToInt

/**
 * While the activity is started, shows the current Cast session's volume on the seek bar and sets
 * the session's volume when the user moves it. Without a session it does nothing.
 */
class SeekBarCastAwareVolumizer(
    activity: Activity,
    private val sessionManager: SessionManager,
    private val seekBar: SeekBar
) : LifecycleEventObserver, SeekBar.OnSeekBarChangeListener {

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_START) {
            val session = sessionManager.currentCastSession ?: return
            // Volume scales to the bar's range: 0.4 with a max of 100 gives progress 40.
            seekBar.progress = (session.volume * seekBar.max).roundToInt()
            seekBar.setOnSeekBarChangeListener(this)
        } else if (event == Lifecycle.Event.ON_STOP) {
            seekBar.setOnSeekBarChangeListener(null)
        }
    }

    override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            // fromUser skips programmatic changes; the session is looked up again because it may
            // have ended since ON_START.
            sessionManager.currentCastSession?.volume = progress.toDouble() / bar.max
        }
    }

    override fun onStartTrackingTouch(bar: SeekBar) {}

    override fun onStopTrackingTouch(bar: SeekBar) {}
}
