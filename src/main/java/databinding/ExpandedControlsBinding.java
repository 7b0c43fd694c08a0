/*
 * Looks up every control of the expanded controls layout once, in the private constructor, and
 * exposes them as final fields; inflate is the only way to build one. Buttons typed as View accept
 * any view class the layout uses.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import res.R;

/**
 * View binding for layout expanded_controls.
 */
public final class ExpandedControlsBinding {

    /**
     * The inflated layout's top view, under which every other field is found.
     */
    public final View root;
    public final ImageView backgroundImage;
    public final TextView titleText;
    public final TextView subtitleText;
    public final TextView castDeviceText;
    public final SeekBar seekBar;
    public final TextView positionText;
    public final TextView durationText;
    public final View rewindButton;
    public final ImageView playPauseButton;
    public final View forwardButton;
    public final View chaptersButton;
    public final View captionsButton;
    public final View captionSearchButton;
    public final View volumeButton;
    public final TextView speedText;

    private ExpandedControlsBinding(View root) {
        this.root = root;
        // findViewById returns null for an id the layout lacks, so a field is null when its id is
        // absent.
        backgroundImage = root.findViewById(R.id.background_image);
        titleText = root.findViewById(R.id.title_text);
        subtitleText = root.findViewById(R.id.subtitle_text);
        castDeviceText = root.findViewById(R.id.cast_device_text);
        seekBar = root.findViewById(R.id.seek_bar);
        positionText = root.findViewById(R.id.position_text);
        durationText = root.findViewById(R.id.duration_text);
        rewindButton = root.findViewById(R.id.rewind_button);
        playPauseButton = root.findViewById(R.id.play_pause_button);
        forwardButton = root.findViewById(R.id.forward_button);
        chaptersButton = root.findViewById(R.id.chapters_button);
        captionsButton = root.findViewById(R.id.captions_button);
        captionSearchButton = root.findViewById(R.id.caption_search_button);
        volumeButton = root.findViewById(R.id.volume_button);
        speedText = root.findViewById(R.id.speed_text);
    }

    public static ExpandedControlsBinding inflate(LayoutInflater inflater) {
        // With no parent, the root's layout parameters from the XML are not applied, and the
        // caller must attach root itself, for example with setContentView.
        return new ExpandedControlsBinding(inflater.inflate(R.layout.expanded_controls, null, false));
    }
}
