/*
 * Stand-in for the support library's menu item helper (android.support.v4.view.g), which ships in
 * artifacts that no registry here serves: b shows an indeterminate progress bar in place of the
 * item, a gives the item back its icon.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    private g() {
    }

    public static void b(MenuItem item) {
        item.setActionView(com.elsaria.mashup.Nunavut_Culture.R.layout.refresh_progress);
    }

    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
