/*
 * Runs as a Robolectric test: it builds the session, starts the activity, lets queued main-thread
 * work finish, then prints each control's visibility and text and renders the window to a PNG.
 */
package com.ralronia.aegis

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.ralronia.aegis.cast.internal.CustomExpandedControlsActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start: puts the sample media on a Cast session, opens the expanded controls screen, prints
 * what it shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        castSession()
        // setup() takes the activity through create, start and resume.
        val activity = Robolectric.buildActivity(CustomExpandedControlsActivity::class.java).setup().get()
        // Runs tasks posted to the main looper, such as handler callbacks, so the printed state is
        // settled.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        listOf("title_text", "subtitle_text", "cast_device_text", "position_text", "duration_text",
            "seek_bar", "rewind_button", "play_pause_button", "forward_button", "chapters_button",
            "captions_button", "caption_search_button", "volume_button", "speed_text").forEach { name ->
            val view = root.findViewById<View>(activity.resources.getIdentifier(name, "id", "com.ralronia.aegis"))
            val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
            // isShown is true only when the view and all its ancestors are visible.
            println("$name: ${if (view.isShown) "shown" else "hidden"}$text")
        }
        // NATIVE graphics mode makes draw produce real pixels in this bitmap.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote target/screen.png")
    }
}
