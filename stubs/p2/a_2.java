// Stand-in for Google Cast (the media route button factory): Cast needs the Play services app, which
// these machines lack.
package p2;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

public class a_2 {

    /** Shows the menu's item id as the Cast item. */
    public static MenuItem a(Context context, Menu menu, int id) {
        MenuItem item = menu.findItem(id);
        item.setVisible(true);
        return item;
    }
}
