// Stand-in for Google Cast (its UI media controller): Cast needs the Play services app and a Cast
// device, which these machines lack.
package com.google.android.gms.cast.framework.media;

import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import o2.h_2;
import p2.b_2;
import p2.e_2;

/**
 * Binds views to the current session's remote media client: each bound view shows the client's
 * state, and i() refreshes them all.
 */
public class UIMediaController {

    private final List<Runnable> bindings = new ArrayList<>();

    /** The current session's remote media client, or null without a session. */
    public RemoteMediaClient G() {
        e_2 session = b_2.SESSION_MANAGER.c();
        return session == null ? null : session.client;
    }

    public void i() {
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
            RemoteMediaClient client = G();
            if (client != null) {
                action.accept(client);
                i();
            }
        });
    }

    private void seek(RemoteMediaClient client, long positionMs) {
        client.I(new h_2.a_2().d(positionMs).a());
    }

    /** Shows the media's metadata string under key. */
    public void t(TextView view, String key) {
        bind(() -> {
            RemoteMediaClient client = G();
            view.setText(client == null || client.j() == null ? null : client.j().getString(key));
        });
    }

    /** Shows the placeholder image; no image is fetched. */
    public void p(ImageView view, ImageHints hints, int placeholderResId) {
        view.setImageResource(placeholderResId);
    }

    /** The bar's max is the duration and its progress the position; a user's drag seeks. */
    public void s(SeekBar bar, long updateIntervalMs) {
        bind(() -> {
            RemoteMediaClient client = G();
            if (client != null) {
                bar.setMax((int) client.durationMs);
                bar.setProgress((int) client.positionMs);
            }
        });
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                RemoteMediaClient client = G();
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

    public void w(TextView view, boolean showLiveStatus) {
        bind(() -> view.setText(G() == null ? null : DateUtils.formatElapsedTime(G().positionMs / 1000)));
    }

    public void v(TextView view) {
        bind(() -> view.setText(G() == null ? null : DateUtils.formatElapsedTime(G().durationMs / 1000)));
    }

    public void z(View view, int stepSeconds) {
        onClick(view, client -> seek(client, client.positionMs + stepSeconds * 1000L));
    }

    public void B(View view, int stepSeconds) {
        onClick(view, client -> seek(client, client.positionMs - stepSeconds * 1000L));
    }

    /** Shows play while paused and pause while playing; a tap toggles playing. */
    public void r(ImageView view, Drawable play, Drawable pause, Drawable stop, View loading,
                  boolean hideWhenStopped) {
        bind(() -> view.setImageDrawable(G() != null && G().playing ? pause : play));
        onClick(view, client -> client.playing = !client.playing);
    }

    /** Selected while captions are on; a tap toggles them. */
    public void y(View view) {
        bind(() -> view.setSelected(G() != null && G().captionsOn));
        onClick(view, client -> client.captionsOn = !client.captionsOn);
    }
}
