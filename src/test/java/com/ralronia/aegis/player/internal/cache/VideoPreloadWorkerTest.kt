/*
 * Runs VideoPreloadWorker end to end under Robolectric, against a local JDK HttpServer that serves
 * an in-memory map of paths to bytes. Each request gets its own SimpleCache in a temp folder,
 * wrapped in a CacheDataSource factory over HTTP, and both go to VideoPreloadWorker.buildRequest.
 * run() enqueues the request and polls its WorkInfo while idling the main looper. Results are read
 * back from the cache's keys, from the posters folder under filesDir and from PosterDatabase,
 * whose rows each test clears first because the instance is shared.
 */
package com.ralronia.aegis.player.internal.cache

import android.net.Uri
import android.os.Looper
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo.State
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.sun.net.httpserver.HttpServer
import config.PreloadConfig
import db.PosterDatabase
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import options.PlayerOption
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VideoPreloadWorkerTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the system pick a free port; url() reads it back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Maps paths without the leading slash to response bodies; serve() fills it, and a test can
     * remove an entry to turn that path into a 404.
     */
    private val files = HashMap<String, ByteArray>()
    /**
     * Every SimpleCache made is kept here so that tearDown can release each one.
     */
    private val caches = mutableListOf<SimpleCache>()
    private val segs = listOf("s1.m4s", "s2.m4s", "s3.m4s")
    /**
     * A getter, so every use asks PosterDatabase.getInstance again.
     */
    private val db get() = PosterDatabase.getInstance(ctx)

    @Before fun setUp() {
        server.createContext("/") { ex ->
            runCatching {
                // Drops the leading "/" so that "/s1.m4s" looks up "s1.m4s".
                val b = files[ex.requestURI.path.drop(1)]
                // A length of -1 tells HttpServer there is no body, which is used for the 404 of
                // an unknown path.
                ex.sendResponseHeaders(if (b == null) 404 else 200, b?.size?.toLong() ?: -1)
                b?.let { ex.responseBody.write(it) }
            }
            // Sits outside runCatching, so the exchange is closed even when writing the body
            // throws.
            ex.close()
        }
        server.start()
        // initialize() throws after an earlier test in this sandbox
        val cfg = Configuration.Builder().build()
        // Installs a fresh WorkManagerImpl as the process-wide instance, built on this test's
        // application context.
        WorkManagerImpl.setDelegate(WorkManagerImpl(ctx, cfg, WorkManagerTaskExecutor(cfg.taskExecutor)))
    }

    /**
     * stop(0) shuts the server at once, without waiting for open exchanges.
     */
    @After fun tearDown() { server.stop(0); caches.forEach { it.release() } }

    private fun url(p: String) = "http://127.0.0.1:${server.address.port}/$p"

    private fun serve(size: Int) {
        // Each segment is size bytes counting 0, 1, 2 and so on, wrapping at 256 through toByte.
        segs.forEach { files[it] = ByteArray(size) { i -> i.toByte() } }
        files["init.mp4"] = ByteArray(64)
        files["poster.jpg"] = byteArrayOf(1, 2, 3)
        // A static DASH manifest with one representation: init.mp4 plus three 2-second segments, 6
        // seconds in all.
        files["v.mpd"] = ("<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT6S\">" +
            "<Period><AdaptationSet mimeType=\"video/mp4\"><Representation id=\"v\" bandwidth=\"1000\" codecs=\"avc1.42c01e\">" +
            "<SegmentList timescale=\"1\" duration=\"2\"><Initialization sourceURL=\"init.mp4\"/>" +
            segs.joinToString("") { "<SegmentURL media=\"$it\"/>" } +
            "</SegmentList></Representation></AdaptationSet></Period></MPD>").toByteArray()
        // The HLS playlist lists the same three segments with no init segment, so HLS expects no
        // init key.
        files["v.m3u8"] = ("#EXTM3U\n#EXT-X-TARGETDURATION:2\n" + segs.joinToString("") { "#EXTINF:2.0,\n$it\n" } +
            "#EXT-X-ENDLIST\n").toByteArray()
    }

    /**
     * Polls f every 20 ms, idling the main looper in between, and throws IllegalStateException
     * "timed out" once ms has passed (15 s by default).
     */
    private fun until(ms: Long = 15_000, f: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!f()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun run(req: OneTimeWorkRequest): State {
        val wm = WorkManager.getInstance(ctx).apply { enqueue(req) }
        var s: State? = null
        // WorkInfo can be null before the request is stored, so the loop waits for a non-null
        // finished state: SUCCEEDED, FAILED or CANCELLED.
        until { s = wm.getWorkInfoById(req.id).get()?.state; s?.isFinished == true }
        // Never null here, because until only returns after it has read a finished state.
        return s!!
    }

    /**
     * mb is handed to PreloadConfig as the preload limit; it defaults to 50.
     */
    private fun request(manifest: String, mb: Long = 50): Pair<SimpleCache, OneTimeWorkRequest> {
        // NoOpCacheEvictor never evicts, so every key the worker writes stays there to be checked.
        val c = SimpleCache(Files.createTempDirectory("cache").toFile(), NoOpCacheEvictor(), StandaloneDatabaseProvider(ctx))
        caches += c
        val f = CacheDataSource.Factory().setCache(c).setUpstreamDataSourceFactory(DefaultHttpDataSource.Factory())
        // The poster URL comes in through PlayerOption's poster list, and the test later expects
        // it under posters/poster.jpg.
        return c to VideoPreloadWorker.buildRequest(f, c, "m1", Uri.parse(url(manifest)), "{}", "", "en",
            PlayerOption(null, listOf(PlayerOption.Poster(url("poster.jpg"))), false), PreloadConfig(mb))
    }

    @Test fun cachesDashOrHlsManifestSegmentsAndPosterAndFailsWithoutManifestOrItsRequest() {
        serve(1000)
        // Pairs each manifest with the init segment it must also cache: the DASH one lists
        // init.mp4, the HLS one lists none.
        val requests = listOf("v.mpd" to listOf("init.mp4"), "v.m3u8" to listOf()).map { it to request(it.first) }
        for ((manifestAndInit, cacheAndRequest) in requests) {
            val (manifest, init) = manifestAndInit
            val (c, req) = cacheAndRequest
            // Removes earlier poster rows and files, so the later count of exactly 1 and the file
            // check see only this run's poster.
            db.writableDatabase.delete("posters", null, null)
            File(ctx.filesDir, "posters").deleteRecursively()
            assertEquals(State.SUCCEEDED, run(req))
            // Cache keys are the full request URLs, so the expected names go through url().
            val want = (listOf(manifest) + init + segs).map(::url)
            // Polled rather than asserted, so writes that land after the work reports SUCCEEDED
            // still count.
            until { c.keys.containsAll(want) && File(ctx.filesDir, "posters/poster.jpg").exists() && db.countPosters() == 1L }
        }
        val data = Data.Builder().putString("meta_data", "{}").putString("meta_url", "u").putString("media_id", "m")
            .putString("language_code", "en").putString("poster_url", "").build()
        // Input data with no manifest_uri must make the work fail.
        assertEquals(State.FAILED, run(OneTimeWorkRequest.Builder(VideoPreloadWorker::class.java).setInputData(data).build()))
        val unbuilt = Data.Builder().putAll(data).putString("manifest_uri", url("v.mpd")).build()
        // Adding manifest_uri to the same data, without going through buildRequest, still fails.
        assertEquals(State.FAILED, run(OneTimeWorkRequest.Builder(VideoPreloadWorker::class.java).setInputData(unbuilt).build()))
    }

    @Test fun prunesOldestPostersBeyondTenStopsCachingAtSizeLimitAndSurvivesAMissingSegment() {
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Collects uncaught exceptions from every thread, so a crash in background caching fails
        // the final assert instead of going unseen.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        db.writableDatabase.delete("posters", null, null)
        val posters = (1..11).map { File(ctx.filesDir, "p$it.jpg").apply { writeText("x") } }
        posters.forEach { db.insertPoster("m", "u", it.path, "", "en", "") }
        // Eleven rows point at real files; deleteOldPosters keeps ten and deletes the
        // first-inserted row's file, so p1 goes and p2 to p11 stay.
        db.deleteOldPosters(ctx)
        assertEquals(10L, db.countPosters())
        assertFalse(posters[0].exists())
        assertTrue(posters.drop(1).all { it.exists() })

        serve(700 * 1024)
        // Segments of 700 KiB against a limit of 1: s1 and s2 must reach the cache, and s3 must
        // not.
        val (c, req) = request("v.mpd", 1)
        assertEquals(State.SUCCEEDED, run(req))
        until { c.keys.containsAll(segs.take(2).map(::url)) }
        // Waits 1.5 s so that a late download of s3 would have time to appear before the check for
        // its absence.
        Thread.sleep(1500)
        assertFalse(url(segs[2]) in c.keys)

        // From here on s2 answers 404, yet the work must still succeed with s1 cached.
        files.remove(segs[1])
        val (missing, req2) = request("v.mpd")
        assertEquals(State.SUCCEEDED, run(req2))
        until { url(segs[0]) in missing.keys }
        Thread.sleep(1000)
        Thread.setDefaultUncaughtExceptionHandler(handler)
        // No thread may have crashed, whether during the limit run or the 404 run.
        assertEquals(listOf<Throwable>(), crashes)
    }
}
