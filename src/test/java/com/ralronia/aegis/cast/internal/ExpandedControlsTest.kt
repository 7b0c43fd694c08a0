/*
 * Tests the custom expanded Cast controls screen under Robolectric, against the stub Cast classes.
 * Each test first calls castSession, optionally with a meta JSON string. It then opens
 * CustomExpandedControlsActivity and checks either the views in its binding or the remote client
 * fields of the returned session after clicks. Option dialogs are reached by clicking a button and
 * taking ShadowDialog's latest dialog. Every step idles the main looper, so posted work has run
 * before the asserts.
 */
package com.ralronia.aegis.cast.internal

import android.os.Looper
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.cast.framework.CastContext
import com.ralronia.aegis.SAMPLE_META
import com.ralronia.aegis.castSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import res.R

@RunWith(RobolectricTestRunner::class)
class ExpandedControlsTest {

    /**
     * setup() creates, starts and resumes the activity; idling afterwards runs whatever it posted
     * while starting, before the caller reads its views.
     */
    private fun open(): CustomExpandedControlsActivity {
        val activity = Robolectric.buildActivity(CustomExpandedControlsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * Returns whichever dialog was shown last, so a click that opens nothing hands back an earlier
     * dialog or fails the cast.
     */
    private fun options(button: View): AlertDialog {
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun pick(dialog: AlertDialog, position: Int) {
        // No item view is passed; the list's item-click listener gets the position twice, once as
        // position and once as id.
        dialog.listView.performItemClick(null, position, position.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Turns each adapter item into its string, so a dialog's rows compare as plain labels.
     */
    private fun labels(dialog: AlertDialog) = (0 until dialog.listView.count).map { "${dialog.listView.adapter.getItem(it)}" }

    @Test
    fun screenShowsTheMediaAndItsControlsAsTheMetaSays() {
        // Switches both flags off in the sample meta; the replace needs that exact text, else the
        // meta stays unchanged and the visibility checks below fail.
        val session = castSession(SAMPLE_META.replace("\"seekBarEnabled\":true,\"forwardEnabled\":true", "\"seekBarEnabled\":false,\"forwardEnabled\":false"))
        val b = open().binding
        assertEquals("Harbour Lights", b.titleText.text.toString())
        assertEquals("Episode 3", b.subtitleText.text.toString())
        assertEquals("Connected to Living Room TV", b.castDeviceText.text.toString())
        // INVISIBLE rather than GONE, so the switched-off controls still keep their space in the
        // layout.
        assertEquals(View.INVISIBLE, b.seekBar.visibility)
        assertEquals(View.INVISIBLE, b.forwardButton.visibility)
        listOf(b.rewindButton, b.playPauseButton, b.chaptersButton, b.captionsButton, b.captionSearchButton, b.speedText)
            .forEach { assertEquals(View.VISIBLE, it.visibility) }
        // isShown needs the item's view and all its parents to be visible, so this proves the
        // route item was made visible in the menu.
        assertTrue((b.root.context as CustomExpandedControlsActivity).findViewById<View>(R.id.media_route_menu_item).isShown)
        b.rewindButton.performClick()
        // The stub's seek writes the target straight into positionMs, so the rewound position can
        // be read back at once.
        assertEquals(50_000L, session.client.positionMs)
        b.playPauseButton.performClick()
        // One tap flips the stub client's playing flag, so it must have started false.
        assertTrue(session.client.playing)
    }

    @Test
    fun chaptersAndCaptionButtonsGoWithoutChaptersOrCaptionsAndNoMetaFinishes() {
        // With an empty chapter list and no caption data, all three buttons become GONE, not
        // merely hidden.
        castSession("""{"chapters":[]}""")
        val b = open().binding
        listOf(b.chaptersButton, b.captionsButton, b.captionSearchButton).forEach { assertEquals(View.GONE, it.visibility) }
        castSession(null)
        // A null meta makes the activity finish itself while it is being created.
        assertTrue(open().isFinishing)
        CastContext.SESSION_MANAGER.setCurrentSession(null)
        // With no current session at all, the activity still opens and shows an empty device name.
        assertEquals("", open().binding.castDeviceText.text.toString())
    }

    @Test
    fun pickingAChapterSeeksToItsStart() {
        val session = castSession()
        val activity = open()
        val dialog = options(activity.binding.chaptersButton)
        assertEquals(listOf("Opening", "The harbour"), labels(dialog))
        pick(dialog, 1)
        // Picking row 1 must seek to 95 000 ms, the start of that entry in the sample meta, and
        // must also dismiss the dialog.
        assertEquals(95_000L, session.client.positionMs)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun pickingASpeedShowsItsLabelAndSetsThePlaybackRate() {
        val session = castSession()
        val activity = open()
        val dialog = options(activity.binding.speedText)
        assertEquals(listOf("0.5", "1.0", "1.5", "2.0"), labels(dialog))
        // Row 1 (1.0) is checked at first, which matches the stub client's starting playbackRate
        // of 1.
        assertEquals(1, dialog.listView.checkedItemPosition)
        pick(dialog, 2)
        // The label drops a trailing zero: 1.5 shows as "1.5x", and 2.0 below shows as "2x".
        assertEquals("1.5x", activity.binding.speedText.text.toString())
        assertEquals(1.5, session.client.playbackRate, 0.0)
        val again = options(activity.binding.speedText)
        // The checked row follows the last pick, not the starting rate.
        assertEquals(2, again.listView.checkedItemPosition)
        pick(again, 3)
        assertEquals("2x", activity.binding.speedText.text.toString())

        castSession("{}")
        val plain = open()
        val shown = ShadowDialog.getLatestDialog()
        plain.binding.speedText.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // With a meta of {}, the speed button opens no dialog, so the latest dialog is still the
        // one from before the click.
        assertTrue(shown === ShadowDialog.getLatestDialog())
    }

    @Test
    fun volumeDialogShowsAndSetsTheSessionVolume() {
        val session = castSession()
        open().binding.volumeButton.performClick()
        val bar = ShadowDialog.getLatestDialog().findViewById<SeekBar>(R.id.volume_seek_bar)
        // Reads the volume as a percentage of the bar's max, so 40 is expected whatever max the
        // layout sets.
        assertEquals(40, bar.progress * 100 / bar.max)
        bar.progress = bar.max * 3 / 4
        // Setting progress in code reports fromUser false, so the listener is called by hand with
        // true; three quarters of max, for example 75 of 100, must give 0.75.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, bar.progress, true)
        assertEquals(0.75, session.volume, 1e-9)

        val notResumed = Robolectric.buildActivity(CustomExpandedControlsActivity::class.java).create().start().get()
        notResumed.binding.volumeButton.performClick()
        // An activity that is created and started but never resumed must open no volume dialog, so
        // the latest dialog is still the earlier one.
        assertTrue(bar === ShadowDialog.getLatestDialog().findViewById<SeekBar>(R.id.volume_seek_bar))
    }
}
