/*
 * Checks the lazy fragment callbacks in a ViewPager fed by ManagementAdapter. There is one plain
 * lazy page, and one nesting page that adds its own nesting child in init. Each test fragment
 * records its first, visible and invisible callbacks in order, and the tests compare whole call
 * lists after paging, pausing and resuming. A second test places a nesting fragment under a plain
 * Fragment, which has no lazy visibility of its own.
 */
package com.torbenex.lib_common.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.torbenex.attendance.ui.adapter.ManagementAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lazy fragments as pages of a ViewPager under the app's pager adapter, as MainActivity holds them;
 * a nesting fragment's child is only visible while its parent page is, and a plain parent counts as visible.
 */
@RunWith(RobolectricTestRunner.class)
public class MVPBaseLazyFragmentTest {

    public static class Lazy extends MVPBaseLazyFragment {
        /**
         * Records callbacks in the order they arrive.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * The presenter and view are null; only the lazy callbacks are used.
         */
        @Override public BasePresenter createPresenter() { return null; }
        @Override public BaseViewImpl createView() { return null; }
        @Override public int getLayoutId() { return android.R.layout.simple_list_item_1; }
        @Override public void init(View rootView) { }
        @Override public void onFragmentFirst() { calls.add("first"); }
        @Override public void onFragmentVisible() { calls.add("visible"); }
        @Override public void onFragmentInVisible() { calls.add("invisible"); }
    }

    public static class Nesting extends MVPBaseNestingLazyFragment {
        final List<String> calls = new ArrayList<>();
        /**
         * Set before the parent is attached; init adds it to the parent's child manager, and a
         * null child makes the fragment a leaf.
         */
        Nesting child;
        @Override public BasePresenter createPresenter() { return null; }
        @Override public BaseViewImpl createView() { return null; }
        @Override public int getLayoutId() { return android.R.layout.simple_list_item_1; }
        @Override public void init(View rootView) {
            if (child != null) {
                // A plain commit, so the child is added when the pending transaction runs on the
                // main looper.
                getChildFragmentManager().beginTransaction().add(child, "child").commit();
            }
        }
        @Override public void onFragmentFirst() { calls.add("first"); }
        @Override public void onFragmentVisble() { calls.add("visible"); }
        @Override public void onFragmentInVisible() { calls.add("invisible"); }
    }

    @Test
    public void pagesAndNestedChildGetFirstVisibleAndInvisible() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = controller.get();
        Lazy home = new Lazy();
        Nesting parent = new Nesting();
        parent.child = new Nesting();
        ViewPager pager = new ViewPager(activity);
        pager.setId(View.generateViewId());
        activity.setContentView(pager);
        // Page 0 is current, so only home is shown; page 1 is created as the off-screen neighbour.
        pager.setAdapter(new ManagementAdapter(activity.getSupportFragmentManager(), Arrays.<Fragment>asList(home, parent)));
        shadowOf(Looper.getMainLooper()).idle();
        // The first showing is reported as first alone, with no visible after it.
        assertEquals(Arrays.asList("first"), home.calls);
        // The child started while its parent page is off screen: nothing is dispatched to it.
        assertEquals(Arrays.asList(), parent.calls);
        assertEquals(Arrays.asList(), parent.child.calls);

        // Paging to 1 and back: home goes invisible, parent and child get first, then both go
        // invisible as home returns and gets visible.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        pager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing hides the current page, which adds home's last invisible.
        controller.pause();
        assertEquals(Arrays.asList("first", "invisible", "visible", "invisible"), home.calls);
        // Parent and child move together, and neither gets visible after its first.
        assertEquals(Arrays.asList("first", "invisible"), parent.calls);
        assertEquals(Arrays.asList("first", "invisible"), parent.child.calls);
        // Resumed without being stopped (a screen on top such as the permission screen): the page shows again.
        controller.resume();
        assertEquals(Arrays.asList("first", "invisible", "visible", "invisible", "visible"), home.calls);
    }

    @Test
    public void nestingFragmentInsidePlainFragmentCountsItsParentVisible() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment plain = new Fragment();
        // Both adds use commitNow, so the child starts at once under an already started parent.
        activity.getSupportFragmentManager().beginTransaction().add(plain, "plain").commitNow();
        Nesting child = new Nesting();
        plain.getChildFragmentManager().beginTransaction().add(child, "child").commitNow();
        // The plain parent does not hold the child back, so the child gets first right away.
        assertEquals(Arrays.asList("first"), child.calls);
        // The context that the base fragment fills is the one its subclasses read.
        assertSame(activity, child.mContext);
    }
}
