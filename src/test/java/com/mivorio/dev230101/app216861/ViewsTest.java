/*
 * Robolectric tests for the app's custom views: a column grid layout manager, a sliding panel, a
 * recycler view that drops its adapter when detached, a checkbox preference, and the Glide setup.
 * The tests build views in a Robolectric activity or on the application context. They check
 * results through getters, or by reading private fields with reflection. The two grid tests share
 * laidOutSpanCount, and the screen size comes from each test's @Config qualifiers.
 */
package com.mivorio.dev230101.app216861;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * Robolectric creates this application for each test, so views built on it need no activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Lays out a grid as wide as the screen, asked for 2 columns, then attaches it twice again. */
    private int laidOutSpanCount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        activity.setContentView(list);
        // Idling the main looper runs the pending layout pass, so the manager has measured its
        // width before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        int spanCount = manager.getSpanCount();
        // Each loop swaps in a placeholder view and then re-attaches the list. The assertion
        // checks that a later layout leaves the count unchanged rather than adjusting it again.
        for (int i = 0; i < 2; i++) {
            activity.setContentView(new View(activity));
            activity.setContentView(list);
            assertEquals(spanCount, manager.getSpanCount());
        }
        return spanCount;
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void columnGridPicksColumnsNearestPhoneWidthOnTablet() {
        // A phone's 360 pixel screen in 2 columns makes 180 pixel columns ideal: 800 / 4.
        assertEquals(4, laidOutSpanCount());
    }

    /**
     * Without qualifiers Robolectric's default screen is used, and there the requested 2 columns
     * are expected to stay.
     */
    @Test
    public void columnGridKeepsSpanCountOnPhone() {
        assertEquals(2, laidOutSpanCount());
    }

    @Test
    public void slidingPanelReadsDurationAndHidesWhenAnimationEnds() {
        SlidingPanel panel = new SlidingPanel(app,
                Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "500").build());
        // There is no getter for the duration, so the private field is read by reflection; the
        // attribute string "500" must come out as 500.
        assertEquals(500, (int) ReflectionHelpers.getField(panel, "_duration"));
        // A null animation is passed, so the listener must not use its argument.
        panel.animationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void detachingRecyclerViewDropsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
            }

            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}

            public int getItemCount() {
                return 1;
            }
        });
        activity.setContentView(list);
        // The list lays out and takes up its adapter before it is removed from its parent.
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void customCheckboxPreferenceTitleIsMultiLine() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(app);
        preference.setTitle("A title too long for one line of a narrow screen");
        FrameLayout row = new FrameLayout(app);
        TextView title = new TextView(app);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        row.addView(title);
        // The title starts single-line, so the assertion below only passes if binding, which finds
        // the view by android.R.id.title, clears that setting.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertFalse(title.isSingleLine());
    }

    /**
     * Glide.get(app) gives the instance for this application, and its private decodeFormat field
     * is read by reflection.
     */
    @Test
    public void glideFindsConfigurationInManifest() {
        // Glide's own default is RGB_565; only the manifest's module asks for ARGB_8888.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(Glide.get(app), "decodeFormat"));
    }
}
