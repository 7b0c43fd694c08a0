/*
 * Preloads the opening part of a DASH or HLS stream into a media cache as WorkManager work, and
 * saves a poster for the same media. buildRequest puts the string inputs into the request's Data
 * and keeps the data source factory and config in a static map under the request id. doWork reads
 * both back, picks a downloader from the manifest URL's suffix and calls startCaching.
 * startCaching runs the download in a GlobalScope coroutine that cancels it once the downloaded
 * bytes reach the configured megabyte limit. A second coroutine downloads the poster and records
 * it in PosterDatabase.
 */
package com.ralronia.aegis.player.internal.cache

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.dash.offline.DashDownloader
import androidx.media3.exoplayer.hls.offline.HlsDownloader
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import config.PreloadConfig
import db.PosterDatabase
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import options.PlayerOption
import storage.PosterDownloader
import storage.StorageUtils

class VideoPreloadWorker(context: Context, workerParameters: WorkerParameters): Worker(context, workerParameters) {

  private val tag = "VideoPreloadWorker"
  /**
   * Set by startCaching to the coroutine that runs the segment download.
   */
  private var job: Job? = null

  companion object {
    /**
     * Each request's data source factory and config, by request id, until its worker takes them.
     * A worker whose request was built in an earlier process finds none and fails.
     */
    private val requests = ConcurrentHashMap<UUID, Pair<CacheDataSource.Factory, PreloadConfig>>()
    /**
     * Each buildRequest call overwrites this with the cache it was given.
     */
    private lateinit var cache: SimpleCache

    fun buildRequest(
      mCacheDataSource: CacheDataSource.Factory,
      cache: SimpleCache,
      mediaId: String,
      manifestUri: Uri,
      metaData: String,
      metaUrl: String,
      languageCode: String,
      playerOption: PlayerOption,
      config: PreloadConfig
    ): OneTimeWorkRequest {
      // Data holds only primitives and strings, so the data source factory and config are kept in
      // requests, under the request's id, instead of in the request.
      VideoPreloadWorker.cache = cache
      // These three lists are filled in step, one entry per caption, so index i in each array
      // refers to the same caption when addCaptions pairs them again.
      val urlArrayList: ArrayList<String> = ArrayList()
      val categoryList: ArrayList<String> = ArrayList()
      val languageList: ArrayList<String> = ArrayList()
      playerOption.captions?.forEach { caption ->
        urlArrayList.add(caption.url)
        categoryList.add(caption.label)
        languageList.add(caption.language)
      }

      // Only the first poster is used; with no posters the value is empty, and startCaching then
      // starts no poster download.
      val thumbnailUrl = if (!playerOption.posters.isNullOrEmpty()) {
        playerOption.posters!![0].url
      } else {
        ""
      }

      val data: Data = Data.Builder().putString("manifest_uri", manifestUri.toString())
        .putStringArray("caption_urls", urlArrayList.toTypedArray())
        .putStringArray("caption_labels", categoryList.toTypedArray())
        .putStringArray("caption_langs", languageList.toTypedArray())
        .putString("meta_data", metaData).putString("meta_url", metaUrl).putString("media_id", mediaId)
        .putString("language_code", languageCode).putBoolean("audio_only", playerOption.isAudioOnly)
        .putString("poster_url", thumbnailUrl).build()

      val request = OneTimeWorkRequest.Builder(VideoPreloadWorker::class.java).setInputData(data).build()
      // The id exists only after build(), so the factory and config are stored here rather than
      // before building.
      requests[request.id] = Pair(mCacheDataSource, config)
      return request
    }
  }

  private fun addCaptions(
    inputCaptionFileList: Array<String>?,
    categoryList: Array<String>?,
    languageList: Array<String>?,
    mediaItem: MediaItem
  ): MediaItem {
    return try {
      val subtitleList = mutableListOf<MediaItem.SubtitleConfiguration>()
      // i walks the label and language arrays in step with the URLs; if either array is shorter,
      // get throws and the catch returns the item without any subtitles. Every subtitle is given
      // the text/vtt MIME type.
      var i = 0
      inputCaptionFileList?.forEach { captionUrl ->
        val subtitle = MediaItem.SubtitleConfiguration.Builder(Uri.parse(captionUrl)).setMimeType("text/vtt")
          .setLanguage(if (languageList != null) languageList[i] else null).setLabel(categoryList?.get(i)).build()
        subtitleList.add(subtitle)
        i++
      }
      mediaItem.buildUpon().setSubtitleConfigurations(subtitleList).build()
    } catch (e: Exception) {
      mediaItem
    }
  }

  /**
   * Checks only the end of the whole string, so "a.mpd" is DASH and "b.M3U8" is HLS. Any other
   * type, including video/x-unknown, takes the HLS branch in startCaching.
   */
  private fun guessMimeType(u: String) = if (u.endsWith(".mpd", ignoreCase = true)) {
    "application/dash+xml"
  } else if (u.endsWith(".m3u8", ignoreCase = true)) {
    "application/x-mpegURL"
  } else {
    "video/x-unknown"
  }

  private fun startCaching(
    dataSourceFactory: CacheDataSource.Factory,
    cacheLimit: Long,
    mediaId: String,
    metaData: String,
    metaUrl: String,
    languageCode: String?,
    thumbUrl: String?,
    manifestUrl: String?,
    captionFileList: Array<String>?,
    captionCategoryList: Array<String>?,
    captionLanguageList: Array<String>?,
    audioOnly: Boolean,
    mimeType: String
  ) {
    // Converts megabytes to bytes, e.g. a limit of 50 gives 50 × 1024 × 1024 = 52,428,800.
    val cacheLimitBytes = cacheLimit * 1024 * 1024
    try {
      val videoUri = Uri.parse(manifestUrl)
      // The coroutine runs on GlobalScope, so it keeps going after doWork returns. The outer catch
      // sees only errors from parsing and launching, not from the download itself.
      job = GlobalScope.launch(Dispatchers.IO) {
        val mediaItemBuilder = MediaItem.Builder().setUri(videoUri).setMimeType(mimeType)
        val mediaItem = mediaItemBuilder.build()
        val captionMediaItem = if (!captionFileList.isNullOrEmpty()) {
          addCaptions(
            captionFileList, captionCategoryList, captionLanguageList, mediaItem
          )
        } else {
          mediaItem
        }
        // Only the exact DASH type selects DashDownloader; every other type goes to HlsDownloader.
        if (mimeType == "application/dash+xml") {
          val downloader = DashDownloader(captionMediaItem, dataSourceFactory)
          // The poster download is launched before the segment download, so the two run at the
          // same time.
          if (!thumbUrl.isNullOrEmpty()) {
            launchPosterDownload(
              applicationContext, thumbUrl, mediaId, metaUrl, languageCode, metaData
            )
          }
          try {
            // download blocks this coroutine and reports progress to the callback, which cancels
            // once the limit is reached. Any exception the download throws is logged, and the
            // coroutine then ends.
            downloader.download { contentLength: Long, bytesDownloaded: Long, percentDownloaded: Float ->
              cancelDashAtLimit(cacheLimitBytes, downloader, contentLength, bytesDownloaded, percentDownloaded)
            }
          } catch (e: Exception) {
            Log.e(tag, Log.getStackTraceString(e))
          }
        }else {
          val downloader = HlsDownloader(captionMediaItem, dataSourceFactory)
          if (!thumbUrl.isNullOrEmpty()) {
            launchPosterDownload(
              applicationContext, thumbUrl, mediaId, metaUrl, languageCode, metaData
            )
          }
          try {
            downloader.download { contentLength: Long, bytesDownloaded: Long, percentDownloaded: Float ->
              cancelHlsAtLimit(cacheLimitBytes, downloader, contentLength, bytesDownloaded, percentDownloaded)
            }
          } catch (e: Exception) {
            Log.e(tag, Log.getStackTraceString(e))
          }
        }
      }
    } catch (e: Exception) {
      Log.d(tag, e.toString())
    }
  }

  // Stops the download once the cache size limit has been reached
  private fun cancelDashAtLimit(
    sizeLimitBytes: Long,
    downloader: DashDownloader,
    contentLength: Long,
    bytesDownloaded: Long,
    percentDownloaded: Float
  ) {
    // Only bytesDownloaded is compared; with a 52,428,800-byte limit, the first progress report at
    // or above that size cancels the download.
    if (bytesDownloaded >= sizeLimitBytes) {
      downloader.cancel()
    }
  }

  // Stops the download once the cache size limit has been reached
  private fun cancelHlsAtLimit(
    sizeLimitBytes: Long,
    downloader: HlsDownloader,
    contentLength: Long,
    bytesDownloaded: Long,
    percentDownloaded: Float
  ) {
    // Same rule as the DASH version, applied to an HLS download.
    if (bytesDownloaded >= sizeLimitBytes) {
      downloader.cancel()
    }
  }

  private fun launchPosterDownload(
    context: Context,
    thumbUrl: String,
    mediaId: String,
    metaUrl: String,
    languageCode: String?,
    metaData: String
  ) {
    // Runs on the default dispatcher; downloadPoster moves the file transfer itself onto IO.
    GlobalScope.launch {
      val appContext = context.applicationContext
      val posterDatabase = PosterDatabase.getInstance(appContext)
      val downloadedPath = downloadPoster(appContext, thumbUrl, mediaId)
      if (downloadedPath != null) {
        val availablePosters = posterDatabase.countPosters()
        // When more than 10 posters are stored, deleteOldPosters runs before this poster is
        // inserted.
        if (availablePosters > 10) posterDatabase.deleteOldPosters(appContext)
        posterDatabase.insertPoster(mediaId, thumbUrl, downloadedPath, metaUrl, languageCode, metaData)
      }
    }
  }

  private suspend fun downloadPoster(context: Context, url: String, mediaId: String): String? {
    val base = StorageUtils.getStorageDir(context)
    val postersDir = File(base, "posters")
    // The file is named after the URL's last path segment. The canonical path check below returns
    // null when that name resolves outside the posters directory, for example through "..".
    val target = File(base, "posters/" + Uri.parse(url).lastPathSegment)
    if (!target.canonicalPath.startsWith(postersDir.canonicalPath + File.separator)) return null
    val absolutePath = target.absolutePath
    return withContext(Dispatchers.IO) {
      val downloader = PosterDownloader()
      // The listener sets this flag, and the loop below polls it every 100 ms, so this IO thread
      // stays blocked until the listener runs.
      var finished = false
      downloader.setListener {
        finished = true
      }
      downloader.download(url, absolutePath, mediaId)

      // Poll until the downloader reports completion
      while (!finished) Thread.sleep(100)

      absolutePath
    }
  }


  override fun doWork(): Result {
    return try {
      val manifestUrl = inputData.getString("manifest_uri")
      val captionUrls = inputData.getStringArray("caption_urls")
      val captionLabels = inputData.getStringArray("caption_labels")
      val captionLanguages = inputData.getStringArray("caption_langs")

      val thumbUrl = inputData.getString("poster_url")

      // The casts throw when a key is missing; the outer catch turns that into Result.failure().
      val metaData: String = inputData.getString("meta_data") as String
      val metaUrl: String = inputData.getString("meta_url") as String
      val mediaId: String = inputData.getString("media_id") as String
      val languageCode = inputData.getString("language_code")
      val audioOnly = inputData.getBoolean("audio_only", false)
      if (manifestUrl == null) {
        return Result.failure()
      }
      // remove takes the entry, so the map does not keep the factory and config after this run.
      val (dataSourceFactory, config) = requests.remove(id) ?: return Result.failure()
      val mimeType = guessMimeType(manifestUrl)
      val cacheLimit = config.cacheSizeMb
      startCaching(
        dataSourceFactory,
        cacheLimit,
        mediaId,
        metaData,
        metaUrl,
        languageCode,
        thumbUrl,
        manifestUrl,
        captionUrls,
        captionLabels,
        captionLanguages,
        audioOnly,
        mimeType
      )
      // Returned once the caching coroutine has been launched, before the download ends.
      Result.success()
    } catch (e: Exception) {
      Result.failure()
    }
  }
}
