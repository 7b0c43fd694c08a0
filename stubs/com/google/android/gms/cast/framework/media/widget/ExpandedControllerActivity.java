// Stand-in for Google Cast (its expanded controller activity): Cast needs the Play services app and
// a Cast device, which these machines lack.
package com.google.android.gms.cast.framework.media.widget;

import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.cast.framework.media.uicontroller.UIMediaController;

import res.R;

/**
 * An AppCompatActivity whose options menu holds the media route item and whose getUIMediaController() gives the UI
 * media controller over the current session's remote media client.
 */
public class ExpandedControllerActivity extends AppCompatActivity {

    /**
     * Binds nothing itself; Cast's activity builds its own layout and controls.
     */
    private final UIMediaController controller = new UIMediaController();

    public UIMediaController getUIMediaController() {
        return controller;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.expanded_controller, menu);
        return true;
    }
}
