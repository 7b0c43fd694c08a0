/*
 * Shows a full-screen cast remote control for the current cast item, configured from a "meta" JSON
 * string carried in that item's custom data. onCreate parses the string into a MediaConfig and a
 * list of caption tracks, then hides each control or binds it to the base class's UI media
 * controller, according to that config. The speed and chapter buttons open a
 * PlaybackOptionsDialog. Picks from both dialogs come back through one shared listener, which
 * tells them apart by a type number and sends them to the remote media client. The caption search
 * dialog seeks to a chosen match, and onResume fetches the cast session manager that the volume
 * dialog and connected-device text depend on.
 */
package com.ralronia.aegis.cast.internal

import android.app.AlertDialog
import android.graphics.Insets
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Menu
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.view.WindowMetrics
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import captions.CaptionSearcher
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.media.ImageHints
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity
import com.ralronia.aegis.cast.internal.volume.SeekBarCastAwareVolumizer
import com.ralronia.aegis.ui.view.internal.CaptionMatchAdapter
import com.ralronia.aegis.ui.view.internal.PlaybackOptionsDialog
import databinding.ExpandedControlsBinding
import listener.OptionSelectedListener
import meta.MetaParser
import model.CaptionTrack
import model.Chapter
import model.MediaConfig
import org.json.JSONObject
import res.R
import search.CaptionMatch
import search.SearchCallback
import sheet.OptionsSheet
import util.Utils

/**
 * Every binding here goes through the inherited uiMediaController, and its remoteMediaClient is
 * checked or null-guarded before use.
 */
class CustomExpandedControlsActivity : ExpandedControllerActivity() {

    /**
     * Allowed playback rates, in the config's order. This list is index-aligned with speedLabels,
     * so index i in each names the same speed. Both lists stay null when the config gives no speed
     * options.
     */
    private var speedValues: MutableList<Float>? = null
    private var speedLabels: MutableList<String>? = null
    /**
     * Caption tracks collected by MetaParser, held as Any. The list is assigned once in onCreate,
     * and caption search reads only its first entry.
     */
    var trackList: ArrayList<Any>? = null
        private set
    /**
     * Index into speedValues of the current speed. onCreate replaces the initial 1 with the index
     * of 1.0, and the speed dialog receives this value as its initial value.
     */
    private var selectedSpeedIndex: Int? = 1
    /**
     * Assigned in onCreate before any click listener is set, so the handlers and the option
     * listener can rely on it.
     */
    lateinit var binding: ExpandedControlsBinding
    private var mediaConfig: MediaConfig? = null

    private var metaParser: MetaParser? = null
    /**
     * Set only from the CastContext success callback in onResume, so showVolumeDialog checks
     * isInitialized before reading it.
     */
    private lateinit var castSessionManager: SessionManager

    /**
     * Shared by the speed and chapter dialogs. Each pick arrives with the chosen value, its
     * position in the offered list, and the dialog's type number.
     */
    private val playbackControlListener = object : OptionSelectedListener {
        override fun onOptionSelected(
            option: Any?,
            position: Int,
            type: Int?
        ) {

            // Both branches need a remote media client; when it is null the pick is dropped.
            if (uiMediaController.remoteMediaClient != null) {
               if (type != null) {
                    // Type 2 marks a chapter pick and type 1 a speed pick, matching the first
                    // argument given to PlaybackOptionsDialog.newInstance in onTracksClick and
                    // onSpeedClick.
                    if (type == 2 && option is Chapter) {
                        try {
                            // Example: a chapter starting at 90 seeks to 90000 ms, and multiplying
                            // by 1000L makes the product a Long. Any exception from building or
                            // seeking is swallowed, which leaves playback where it was.
                            val mediaSeekOptions =
                                MediaSeekOptions.Builder()
                                    .setPosition(option.startTime().toInt() * 1000L)
                                    .build()
                            uiMediaController.remoteMediaClient!!.seek(
                                mediaSeekOptions
                            )
                        } catch (e: Exception) {
                        }
                    }
                }

                if (type != null) {
                    if (type == 1 && option is Float){
                        try {
                            // The index comes from looking up the picked value in speedValues, so
                            // the stored index and the shown label follow the value itself.
                            selectedSpeedIndex =speedValues?.let { Utils.indexOfValue(it.toFloatArray(),option) }
                            binding.speedText.text = "${speedLabels?.get(selectedSpeedIndex!!)}"
                            val currentSpeedValue= speedValues?.get(position)?.toDouble()
                            if (currentSpeedValue != null) {
                                uiMediaController.remoteMediaClient!!.setPlaybackRate(currentSpeedValue)
                            }

                        } catch (e: Exception) {
                        }
                    }
                }
            }
        }

    }


    /**
     * Runs after super.onCreate so uiMediaController exists. Every later step reads the config
     * parsed here.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        binding = ExpandedControlsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The config travels in the current item's custom data. With no client, no item or no
        // custom data, both values here are null.
        val mediaInfo: MediaInfo? = uiMediaController.remoteMediaClient?.mediaInfo
        val sessionData: JSONObject? = mediaInfo?.customData

        // org.json's getString throws when the "meta" key is absent, and any failure in getting or
        // parsing the string finishes the activity.
        try {
            metaParser = MetaParser(sessionData?.getString("meta"))
        } catch (e: Exception) {
            finish()
        }

        // When metaParser is null, mediaConfig stays null. Because each check below compares with
        // false, every control is then shown and bound.
        mediaConfig=metaParser?.parseConfig(null,null)
        // trackList is assigned before tracks are collected, so after this point it is never null
        // and the size checks below see only empty or filled lists.
        val tracks = ArrayList<Any>()
        trackList = tracks
        metaParser?.collectCaptionTracks(tracks)
        // The two standard Cast metadata keys keep the title and subtitle in step with the current
        // item.
        uiMediaController.bindTextViewToMetadataOfCurrentItem(binding.titleText, "com.google.android.gms.cast.metadata.TITLE");
        uiMediaController.bindTextViewToMetadataOfCurrentItem(binding.subtitleText, "com.google.android.gms.cast.metadata.SUBTITLE");

        // The background image is requested at the window's pixel size.
        val windowSize: Point = getWindowSize(getSystemService(WindowManager::class.java))
        uiMediaController.bindImageViewToImageOfCurrentItem(
            binding.backgroundImage,
            ImageHints(
                4,
                windowSize.x,
                windowSize.y
            ),
            R.drawable.cast_placeholder
        )

        binding.volumeButton.setOnClickListener { onVolumeClick(it) }

        // The seek bar and time texts become INVISIBLE and keep their layout space, while
        // chapters, captions and speed below use GONE and free theirs. The 1000 passed to
        // bindSeekBar is its progress update interval in milliseconds.
        if (mediaConfig?.settings()?.controls()?.seekBarEnabled()==false){
            binding.seekBar.visibility = View.INVISIBLE
        }else{
            uiMediaController.bindSeekBar(binding.seekBar, 1000);
        }

        if (mediaConfig?.settings()?.controls()?.timeTextEnabled()==false){
            binding.durationText.visibility = View.INVISIBLE
            binding.positionText.visibility = View.INVISIBLE

        }else {
            uiMediaController.bindTextViewToStreamPosition(binding.positionText,true)
            uiMediaController.bindTextViewToStreamDuration(binding.durationText)
        }

        if (mediaConfig?.settings()?.controls()?.forwardEnabled()==false){
            binding.forwardButton.visibility = View.INVISIBLE
        }else{
            // Example: a seekStepSeconds of 10 gives a 10000 ms skip. With no step in the config,
            // the button stays visible but is never bound.
            mediaConfig?.settings()?.controls()?.seekStepSeconds()
                ?.let { uiMediaController.bindViewToForward(binding.forwardButton, it.toLong() * 1000) }
        }

        if (mediaConfig?.settings()?.controls()?.rewindEnabled()==false){
            binding.rewindButton.visibility = View.INVISIBLE
        }else{
            // Uses the same step as forward, so both buttons move by equal amounts.
            mediaConfig?.settings()?.controls()?.seekStepSeconds()
                ?.let { uiMediaController.bindViewToRewind(binding.rewindButton, it.toLong() * 1000) }
        }

        if (mediaConfig?.settings()?.controls()?.playPauseEnabled()==false){
            binding.playPauseButton.visibility = View.INVISIBLE
        }else{
            val playImage: Drawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_play, null)!!
            val pauseImage: Drawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_pause, null)!!
            val stopImage: Drawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_pause, null)!!

            // The null loading view and false mean no separate loading indicator is used and the
            // button is not hidden while loading.
            uiMediaController.bindImageViewToPlayPauseToggle(
                binding.playPauseButton,
                playImage,
                pauseImage,
                stopImage,
                null,
                false
            )

        }
        if (mediaConfig?.settings()?.controls()?.chaptersEnabled()==false){
            binding.chaptersButton.visibility = View.GONE
        }else{
            // Only an empty chapter list hides the button. When chapters is null, the listener is
            // still set, but onTracksClick then opens nothing.
            if (mediaConfig?.chapters()?.size==0){
                binding.chaptersButton.visibility = View.GONE
            }else{
                binding.chaptersButton.setOnClickListener {  onTracksClick(it) }
            }
        }

        // Caption search and the closed-caption toggle share the captionsEnabled flag and the
        // empty-track check, so they appear or vanish together.
        if (mediaConfig?.settings()?.controls()?.captionsEnabled()==false){
            binding.captionSearchButton.visibility = View.GONE
        }else{
            if (trackList?.size==0){
                binding.captionSearchButton.visibility = View.GONE
            }else{
                binding.captionSearchButton.setOnClickListener {  onCaptionSearchClick(it) }
            }
        }

        if (mediaConfig?.settings()?.controls()?.captionsEnabled()==false){
            binding.captionsButton.visibility = View.GONE
        }else{
            if (trackList?.size==0){
                binding.captionsButton.visibility = View.GONE
            }else{
                uiMediaController.bindViewToClosedCaption(binding.captionsButton)
            }
        }

        // Hiding the speed text removes the only way into the speed dialog, but the speed list
        // below is still built.
        if (mediaConfig?.settings()?.controls()?.speedEnabled()==false){
            binding.speedText.visibility = View.GONE
        }else{
            binding.speedText.setOnClickListener { onSpeedClick(it) }
        }

//      speed list data
        speedValues = buildSpeedValues(mediaConfig?.settings()?.controls()?.speedOptions())
        // Example: options [0.5, 1.0, 1.5] give index 1. With no speed options, speedValues is
        // null, and so is this index.
        selectedSpeedIndex = speedValues?.let { Utils.indexOfValue(it.toFloatArray(),1f) }
        // The client gets the 1.0 selectedSpeedIndex was just aligned to, so the shown choice and
        // the sent speed agree.
        uiMediaController.remoteMediaClient?.setPlaybackRate(1.0)
    }

    /**
     * Fills speedValues and speedLabels as side effects and returns the field, so a null or empty
     * input returns whatever speedValues already held. Each entry is cast to Double. A label drops
     * the decimal when the first decimal digit is zero, so 2.0 becomes "2x" and 1.5 becomes
     * "1.5x".
     */
    private fun buildSpeedValues(allowSpeedValues: ArrayList<Any>?):MutableList<Float>?{
        if (!allowSpeedValues.isNullOrEmpty()) {
            speedValues = mutableListOf<Float>()
            speedLabels = mutableListOf<String>()
            for (allowSpeed in allowSpeedValues){
                val value=allowSpeed as Double
                speedValues?.add(value.toFloat())
                val intValue= ((value*10).toInt()%10)
                if (intValue != 0){
                    speedLabels?.add(String.format("%sx", value.toFloat()))
                }else{
                    speedLabels?.add(String.format("%sx", value.toInt()))
                }
            }
        }
        return speedValues
    }


    /**
     * Opens the speed dialog with type 1 and the current index as text, for example "1" when 1.0
     * is second in the list. Without speed options, nothing opens.
     */
    private fun onSpeedClick(view: View) {
        val initialValue: String = selectedSpeedIndex.toString()
        val options = speedValues?.toList()
        val playbackInfoViewDialogFragment: PlaybackOptionsDialog?=  if (options != null) {
            PlaybackOptionsDialog.newInstance(
                1,
                initialValue,
                ArrayList(options)
            )
        }else{ null }
        playbackInfoViewDialogFragment?.setListener(playbackControlListener)
        playbackInfoViewDialogFragment?.show(supportFragmentManager, OptionsSheet::class.java.name)
    }

    /**
     * Opens the chapter dialog with type 2 and an empty initial value, passing a new ArrayList
     * copy of the chapters. Nothing opens when the config has no chapter list.
     */
    private fun onTracksClick(view: View) {
        val trackPickerDialog: PlaybackOptionsDialog?=  mediaConfig?.chapters()?.let {
            ArrayList(
                it
            )
        }?.let {
            PlaybackOptionsDialog.newInstance(
                2,
                "",
                it
            )
        }
        trackPickerDialog?.setListener(playbackControlListener)
        trackPickerDialog?.show(supportFragmentManager,OptionsSheet::class.java.name)
    }



    /**
     * Returns the window size in pixels. On Android 11 (API 30) and later it uses WindowMetrics;
     * on earlier versions it uses the deprecated display metrics.
     */
    private fun getWindowSize(manager: WindowManager):Point{
        val screenSize: Point = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics: WindowMetrics = manager.getCurrentWindowMetrics()
            val windowInsets: WindowInsets = windowMetrics.getWindowInsets()
            val insets: WindowInsetsCompat = WindowInsetsCompat.toWindowInsetsCompat(windowInsets, window.decorView.rootView)
            val insetsNavigation: Insets =
                windowInsets.getInsets(WindowInsets.Type.navigationBars())
            val displayCutout = insets.displayCutout
            if (displayCutout != null) {
                Insets.max(
                    insetsNavigation,
                    Insets.of(
                        displayCutout.safeInsetLeft,
                        displayCutout.safeInsetTop,
                        displayCutout.safeInsetRight,
                        displayCutout.safeInsetBottom
                    )
                )
            }
            // The returned size is the full window bounds, which include the areas under system
            // bars and cutouts.
            Point(manager.currentWindowMetrics.bounds.width(),
            manager.currentWindowMetrics.bounds.height())
        } else {
            // On older platform levels, DisplayMetrics supplies the display's width and height in
            // pixels.
            val displayMetrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            val display = manager.defaultDisplay
            @Suppress("DEPRECATION")
            display.getMetrics(displayMetrics)
            Point().apply {
                x = displayMetrics.widthPixels;
                y = displayMetrics.heightPixels
            }
        }
        return screenSize
    }

    private fun onVolumeClick(view: View?) {
        showVolumeDialog()
    }

    /**
     * Each opening creates a new SeekBarCastAwareVolumizer, which observes the activity lifecycle
     * only while the dialog is up. The dismiss listener removes that observer again.
     */
    private fun showVolumeDialog() {
        // Until the cast context task succeeds there is no session manager, and no volume to show.
        if (!::castSessionManager.isInitialized) return
        val builder = AlertDialog.Builder(this)
        val dialogView: View = layoutInflater.inflate(R.layout.volume_dialog, null)
        val seekbar: SeekBar = dialogView.findViewById(R.id.volume_seek_bar)
        builder.setView(dialogView)
        val volumizer = SeekBarCastAwareVolumizer(this,castSessionManager, seekbar)
        lifecycle.addObserver(volumizer);
        builder.setOnDismissListener { lifecycle.removeObserver(volumizer) }
        builder.create()
        builder.setCancelable(true)
        builder.show()
    }

    private fun onCaptionSearchClick(view: View) {
        showCaptionSearchDialog()
    }

    /**
     * Builds a dialog whose search view runs a caption search on every text change. Picking a
     * match seeks the receiver to the match's start and closes the dialog.
     */
    private fun showCaptionSearchDialog() {
        val searchDialog = AlertDialog.Builder(this)
        val searchDialogView = layoutInflater.inflate(R.layout.caption_search_dialog, null, false)
        val searchView: SearchView = searchDialogView.findViewById(R.id.caption_search_view)
        searchView.queryHint = Utils.getLocalizedString(this,"TYPE_HERE", R.string.type_here)
        val captionSearchListView: RecyclerView = searchDialogView.findViewById(R.id.caption_search_results)
        val captionSearchListStatus: AppCompatTextView = searchDialogView.findViewById(R.id.caption_search_status)

        searchDialog.setView(searchDialogView)
        val dialog = searchDialog.create()
        // Keeps the soft keyboard visible when the dialog opens.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        // The lambda receives the picked match or null, and a null pick is ignored.
        // startTimeMillis is passed to setPosition unchanged, as a millisecond position.
        val selectCaptionFileAdapter = CaptionMatchAdapter(
                this, false, 0L, 0L
            )
            {
                if (it != null) {
                    val mediaSeekOptions = MediaSeekOptions.Builder()
                        .setPosition(it.startTimeMillis())
                        .build()
                    val remoteMediaClient=uiMediaController.remoteMediaClient!!
                    remoteMediaClient.seek(mediaSeekOptions)
                    dialog.dismiss()
                }
        }
        captionSearchListView.adapter = selectCaptionFileAdapter
        captionSearchListView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Each non-empty change starts a new search. Results replace the list and hide the
            // status line. Clearing the query empties the list and hides the status.
            override fun onQueryTextChange(query: String): Boolean = if (query.isNotEmpty()) {
                // Only the first track in trackList is searched. The button that opens this dialog
                // is shown only when that list is non-empty.
                CaptionSearcher().search(
                    this@CustomExpandedControlsActivity.trackList?.get(0) as CaptionTrack?,
                    query,
                    object : SearchCallback {
                        override fun onError(
                            signal: SearchCallback.Failure?
                        ) {
                            captionSearchListStatus.visibility = View.VISIBLE
                            // Each known failure reason gets its own localized message, and any
                            // other signal, including null, shows empty text.
                            captionSearchListStatus.text = when (signal) {
                                SearchCallback.Failure.CAPTION_NOT_SELECTED -> getString(R.string.caption_not_selected)
                                SearchCallback.Failure.UNABLE_TO_PARSE_CAPTION_FILE -> getString(R.string.unable_to_parse_caption_file)
                                SearchCallback.Failure.INVALID_FILE_URL -> getString(R.string.invalid_file_url)
                                SearchCallback.Failure.NETWORK_ERROR -> getString(R.string.network_error)
                                else -> ""
                            }
                        }

                        override fun onResults(captionMatchResults: List<CaptionMatch>) {
                            captionSearchListStatus.visibility = View.GONE
                            selectCaptionFileAdapter.setItems(captionMatchResults)
                        }
                    })
                true
            } else {
                selectCaptionFileAdapter.clear()
                captionSearchListStatus.visibility = View.GONE
                true
            }

            // Returning false leaves submit to SearchView's own handling, since results already
            // come from text changes.
            override fun onQueryTextSubmit(query: String): Boolean = false

        })
        // Once the dialog is shown, the activity's layout direction is copied to it, so
        // right-to-left locales lay out the dialog the same way.
        dialog.setOnShowListener { _ ->
            dialog.window!!.decorView.layoutDirection = window.decorView.layoutDirection
            searchView.layoutDirection = window.decorView.layoutDirection
        }

        dialog.show()
    }

    /**
     * Attaches the cast route button to its menu item, and returning true lets the menu display.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_route_menu_item)
        return true
    }

    /**
     * Runs on every resume, so the session manager and device text refresh each time the screen
     * comes back.
     */
    override fun onResume() {
        super.onResume()

        // postRunnable serves as the Executor, running each task immediately on the thread that
        // submits it.
        CastContext.getSharedInstance(this, this::postRunnable).addOnSuccessListener { castContext: CastContext ->
            this.setCastSessionManager(castContext.sessionManager)
            updateCastSession(castContext.sessionManager?.currentCastSession)
        }
    }

    private fun postRunnable(runnable: Runnable?) {
        runnable?.run()
    }

    private fun setCastSessionManager(castSessionManager: SessionManager) {
        this.castSessionManager=castSessionManager
    }

    private fun updateCastSession(castSession: CastSession?) {
        updateConnectedDeviceText(castSession)
    }



    /**
     * Example: for a device named "Kitchen speaker", the text is the localized connect-with prefix
     * directly followed by that name, with no separator. onStatusUpdated then refreshes the bound
     * views.
     */
    private fun updateConnectedDeviceText(castSession: CastSession?) {
        // The text is set only when the session's device name is non-empty; a null session or empty
        // name clears it.
        if (castSession?.castDevice?.let { TextUtils.isEmpty(it.friendlyName) } == false){
            binding.castDeviceText.text ="${Utils.getLocalizedString(this, "CONNECT_WITH", R.string.connect_with)}${castSession?.castDevice?.friendlyName}"
            uiMediaController.onStatusUpdated()
        }else{
            binding.castDeviceText.text = ""
        }
    }
}
