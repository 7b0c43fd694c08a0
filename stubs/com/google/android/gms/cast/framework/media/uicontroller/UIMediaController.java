// Stand-in for Google Cast (its UI media controller): Cast needs the Play services app and a Cast
// device, which these machines lack.
package com.google.android.gms.cast.framework.media.uicontroller;

import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/**
 * Binds views to the current session's remote media client: each bound view shows the client's
 * state, and onStatusUpdated() refreshes them all.
 */
public class UIMediaController {

    /**
     * Refreshers run when bound and on onStatusUpdated(); setting client fields refreshes no view,
     * unlike Cast, which refreshes on each receiver status.
     */
    private final List<Runnable> bindings = new ArrayList<>();

    /** The current session's remote media client, or null without a session. */
    public RemoteMediaClient getRemoteMediaClient() {
        CastSession session = CastContext.SESSION_MANAGER.getCurrentCastSession();
        return session == null ? null : session.client;
    }

    public void onStatusUpdated() {
        for (Runnable binding : bindings) {
            binding.run();
        }
    }

    private void bind(Runnable binding) {
        bindings.add(binding);
        binding.run();
    }

    private void onClick(View view, Consumer<RemoteMediaClient> action) {
        view.setOnClickListener(v -> {
            RemoteMediaClient client = getRemoteMediaClient();
            if (client != null) {
                action.accept(client);
                onStatusUpdated();
            }
        });
    }

    private void seek(RemoteMediaClient client, long positionMs) {
        client.seek(new MediaSeekOptions.Builder().setPosition(positionMs).build());
    }

    /** Shows the media's metadata string under key. */
    public void bindTextViewToMetadataOfCurrentItem(TextView view, String key) {
        bind(() -> {
            RemoteMediaClient client = getRemoteMediaClient();
            view.setText(client == null || client.getMediaInfo() == null ? null
                    : client.getMediaInfo().getString(key));
        });
    }

    /** Shows the placeholder image; no image is fetched. */
    public void bindImageViewToImageOfCurrentItem(ImageView view, ImageHints hints, int placeholderResId) {
        view.setImageResource(placeholderResId);
    }

    /** The bar's max is the duration and its progress the position; a user's drag seeks. */
    public void bindSeekBar(SeekBar bar, long updateIntervalMs) {
        // Ignores updateIntervalMs, so the bar moves only on a refresh; Cast's bar also advances
        // on a timer.
        bind(() -> {
            RemoteMediaClient client = getRemoteMediaClient();
            if (client != null) {
                bar.setMax((int) client.durationMs);
                bar.setProgress((int) client.positionMs);
            }
        });
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                RemoteMediaClient client = getRemoteMediaClient();
                if (fromUser && client != null) {
                    seek(client, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Ignores showLiveStatus, which Cast uses to label live streams.
     */
    public void bindTextViewToStreamPosition(TextView view, boolean showLiveStatus) {
        bind(() -> view.setText(getRemoteMediaClient() == null ? null
                : DateUtils.formatElapsedTime(getRemoteMediaClient().positionMs / 1000)));
    }

    public void bindTextViewToStreamDuration(TextView view) {
        bind(() -> view.setText(getRemoteMediaClient() == null ? null
                : DateUtils.formatElapsedTime(getRemoteMediaClient().durationMs / 1000)));
    }

    public void bindViewToForward(View view, long skipStepMs) {
        onClick(view, client -> seek(client, client.positionMs + skipStepMs));
    }

    public void bindViewToRewind(View view, long skipStepMs) {
        onClick(view, client -> seek(client, client.positionMs - skipStepMs));
    }

    /** Shows play while paused and pause while playing; a tap toggles playing. */
    public void bindImageViewToPlayPauseToggle(ImageView view, Drawable play, Drawable pause, Drawable stop,
                                               View loading, boolean hideWhenStopped) {
        // stop, loading and hideWhenStopped are unused; Cast switches to them according to player
        // state.
        bind(() -> view.setImageDrawable(
                getRemoteMediaClient() != null && getRemoteMediaClient().playing ? pause : play));
        onClick(view, client -> client.playing = !client.playing);
    }

    /** Selected while captions are on; a tap toggles them. */
    public void bindViewToClosedCaption(View view) {
        // A tap just flips captionsOn here; Cast's bound view opens a track chooser.
        bind(() -> view.setSelected(getRemoteMediaClient() != null && getRemoteMediaClient().captionsOn));
        onClick(view, client -> client.captionsOn = !client.captionsOn);
    }
}
