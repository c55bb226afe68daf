package com.daldavan.thomasarya.relademicinta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /** Three spans asked for, in a grid 1600 px wide on a screen 1200 px wide. */
    private int spanCount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        grid.setLayoutManager(layoutManager);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(grid, new FrameLayout.LayoutParams(1600, 400));
        activity.setContentView(frame);
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-mdpi")
    public void gridRaisesItsSpanCountOnALargeScreen() {
        assertEquals(4, spanCount());
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
    public void gridKeepsItsSpanCountOnASmallScreen() {
        assertEquals(3, spanCount());
    }

    @Test
    public void checkboxPreferenceLetsItsTitleWrap() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(RuntimeEnvironment.getApplication());
        preference.setTitle("A title long enough to need a second line");
        LinearLayout row = new LinearLayout(RuntimeEnvironment.getApplication());
        TextView title = new TextView(RuntimeEnvironment.getApplication());
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        row.addView(title);
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertFalse(title.isSingleLine());
        assertTrue(title.getMaxLines() > 1);
        assertEquals("A title long enough to need a second line", title.getText().toString());
    }
}
