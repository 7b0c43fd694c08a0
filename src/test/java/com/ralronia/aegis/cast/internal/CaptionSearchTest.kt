/*
 * Tests the caption search dialog against a local HTTP server: a query lists matching cues, a pick
 * seeks and closes the dialog, an empty query clears the list, and each failure shows its own
 * status text.
 */
package com.ralronia.aegis.cast.internal

import android.app.AlertDialog
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.cast.framework.CastSession
import com.ralronia.aegis.castSession
import com.ralronia.aegis.ui.view.internal.CaptionMatchAdapter
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import res.R

@RunWith(RobolectricTestRunner::class)
class CaptionSearchTest {

    /**
     * Port 0 lets the system pick a free port, read back through server.address.port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // en.vtt holds three cues, the second preceded by an identifier line; en.srt starts with
        // "1", so it fails the WEBVTT header check. A response length of 0 sends a chunked body of
        // any length.
        mapOf("/en.vtt" to "WEBVTT\n\n00:05.000 --> 00:08.000\nThe harbour at dawn\n\n1\n00:20.500 --> 00:24.000\nA gull\n\n" +
            "01:02:03.250 --> 01:02:05.000\nBack to the HARBOUR\nat night\n", "/en.srt" to "1\n00:00:05,000 --> 00:00:08,000\nHi\n")
            .forEach { (path, body) ->
                createContext(path) { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write(body.toByteArray()) } }
            }
        // Started at construction, so every test's requests find it; stop in @After frees the
        // port.
        start()
    }

    private lateinit var session: CastSession

    @After
    fun stop() = server.stop(0)

    private fun searchDialog(url: String): AlertDialog {
        // The meta lists one caption track at url.
        session = castSession("""{"captions":[{"url":"$url","label":"English","language":"en"}]}""")
        val activity = Robolectric.buildActivity(CustomExpandedControlsActivity::class.java).setup().get()
        // Clicking the search button opens the dialog, read back as the latest one shown.
        activity.binding.captionSearchButton.performClick()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun type(dialog: AlertDialog, query: String, done: () -> Boolean) {
        dialog.findViewById<SearchView>(R.id.caption_search_view).setQuery(query, false)
        // The search runs on its own thread and posts back, so the main looper is idled in a loop
        // until done holds or ten seconds pass.
        val end = System.currentTimeMillis() + 10_000
        // do-while idles at least once, so a done of { true } still lets one round of posted work
        // run.
        do shadowOf(Looper.getMainLooper()).idle() while (!done() && System.currentTimeMillis() < end)
    }

    private fun status(url: String): String {
        val dialog = searchDialog(url)
        val status = dialog.findViewById<TextView>(R.id.caption_search_status)
        // The failures come from fetching or parsing the file, so any query such as "x" triggers
        // them.
        type(dialog, "x") { status.text.isNotEmpty() }
        return status.text.toString()
    }

    @Test
    fun typingListsMatchingCuesAndAPickSeeksToIt() {
        val dialog = searchDialog("http://127.0.0.1:${server.address.port}/en.vtt")
        val adapter = dialog.findViewById<RecyclerView>(R.id.caption_search_results).adapter as CaptionMatchAdapter
        // "harbour" matches the first and third cues, the third through its upper-case HARBOUR,
        // but not "A gull".
        type(dialog, "harbour") { adapter.itemCount > 0 }
        // Each position is bound into a fresh holder to read its row text directly.
        val rows = (0 until adapter.itemCount).map { adapter.createViewHolder(RecyclerView(dialog.context), 0).also { h -> adapter.onBindViewHolder(h, it) } }
        assertEquals(listOf("00:05  The harbour at dawn", "1:02:03  Back to the HARBOUR\nat night"), rows.map { it.textView.text.toString() })
        rows[1].itemView.performClick()
        // 01:02:03.250 parses to 3,723,250 ms, where the pick sets the session position.
        assertEquals(3_723_250L, session.client.positionMs)
        assertFalse(dialog.isShowing)
        type(dialog, "") { true }
        assertEquals(0, adapter.itemCount)
    }

    @Test
    fun failuresShowTheirStatus() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        assertEquals(context.getString(R.string.invalid_file_url), status("no scheme here"))
        assertEquals(context.getString(R.string.unable_to_parse_caption_file), status("http://127.0.0.1:${server.address.port}/en.srt"))
        // The socket is closed at once by use, leaving a port with no listener, so the connection
        // is refused.
        val closedPort = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        assertEquals(context.getString(R.string.network_error), status("http://127.0.0.1:$closedPort/en.vtt"))
    }
}
