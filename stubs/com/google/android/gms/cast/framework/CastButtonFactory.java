// Stand-in for Google Cast (the media route button factory): Cast needs the Play services app, which
// these machines lack.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

public class CastButtonFactory {

    /** Shows the menu's item id as the Cast item. */
    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int id) {
        MenuItem item = menu.findItem(id);
        // Only shows it; Cast also wires route selection.
        item.setVisible(true);
        return item;
    }
}
