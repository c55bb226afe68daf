/*
 * Robolectric tests of two widgets: the player grid's column count under different screen
 * qualifiers, and the title of the custom checkbox preference. spanCount starts the app with its
 * own Host, re-attaches the grid and reads the layout manager's span count, cleaning up in
 * finally. The preference test binds a hand-built row and checks the title view afterwards.
 */
package com.daldavan.thomasarya.relademicinta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * The span count of the player screen's grid, which asks for 2, opened as AppRunner opens it,
     * then detached and attached again.
     */
    private int spanCount() {
        // A local Host, since these tests share no setup.
        Host host = new Host();
        ActivityController<Audioplayer_1614140056_da3a207cad> controller = AppRunner.start(host);
        try {
            RecyclerView grid = AppRunner.grid(controller.get());
            ViewGroup parent = (ViewGroup) grid.getParent();
            // Removing and re-adding the grid runs its detach and attach, so the count read
            // afterwards is the one left after re-attaching.
            parent.removeView(grid);
            parent.addView(grid);
            return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
        } finally {
            // Runs even when the read fails, so the services and the activity are released.
            host.close();
            controller.destroy();
        }
    }

    /**
     * A 1280 dp wide landscape xlarge screen must get 3 columns instead of the 2 the grid asks
     * for.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void playerGridHasMoreColumnsOnALargeScreenHeldSideways() {
        assertEquals(3, spanCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-normal-port-mdpi")
    public void playerGridKeepsTwoColumnsOnAPhone() {
        assertEquals(2, spanCount());
    }

    @Test
    public void checkboxPreferenceLetsItsTitleWrap() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(RuntimeEnvironment.getApplication());
        preference.setTitle("A title long enough to need a second line");
        LinearLayout row = new LinearLayout(RuntimeEnvironment.getApplication());
        TextView title = new TextView(RuntimeEnvironment.getApplication());
        title.setId(android.R.id.title);
        // Starts single-line, so the assertions show that binding changed it.
        title.setSingleLine(true);
        row.addView(title);
        // The title view has android.R.id.title, the id under which the binding can find it in the
        // row.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertFalse(title.isSingleLine());
        assertTrue(title.getMaxLines() > 1);
        assertEquals("A title long enough to need a second line", title.getText().toString());
    }
}
