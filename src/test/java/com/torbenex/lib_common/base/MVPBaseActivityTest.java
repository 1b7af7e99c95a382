/*
 * Builds a minimal activity and fragment on the MVP base classes and follows one presenter each
 * through its life. Each presenter is attached to its view at creation, shows and hides the
 * loading dialog, and is detached when the fragment is removed or the activity destroyed. The
 * nested types only supply the factories the base classes call and reuse a platform list-item
 * layout.
 */
package com.torbenex.lib_common.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.torbenex.lib_common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The MVP base activity and fragment: the presenter holds the view from creation to teardown, and
 * the loading dialog is shown and dismissed through ProgressDialogHandler.
 */
@RunWith(RobolectricTestRunner.class)
public class MVPBaseActivityTest {

    /**
     * An empty interface, so the presenter and both views share one view type.
     */
    public interface TestView extends BaseViewImpl {
    }

    public static class TestPresenter extends BasePresenter<TestView> {
    }

    public static class TestActivity extends MVPBaseActivity<TestView, TestPresenter> implements TestView {
        @Override public TestPresenter createPresenter() { return new TestPresenter(); }
        /**
         * Returning this makes the activity the presenter's view, which the assertSame below
         * relies on.
         */
        @Override public TestView createView() { return this; }
        /**
         * Any layout that inflates will do, since the test reads none of its own views.
         */
        @Override public int getLayoutId() { return android.R.layout.simple_list_item_1; }
        @Override public void init() { }
    }

    public static class TestFragment extends MVPBaseFragment<TestView, TestPresenter> implements TestView {
        @Override public TestPresenter createPresenter() { return new TestPresenter(); }
        @Override public TestView createView() { return this; }
        @Override public int getLayoutId() { return android.R.layout.simple_list_item_1; }
        @Override public void init(View rootView) { }
    }

    @Test
    public void presenterFollowsTheViewAndLoadingDialogShowsAndHides() {
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
        TestActivity activity = controller.get();
        TestPresenter presenter = activity.getPresenter();
        // By the end of setup the presenter already holds the activity as its view.
        assertSame(activity, presenter.getView());

        activity.showLoadingDialog("上传中");
        // shownDialog idles the looper first, so any posted show has run before the check.
        Dialog dialog = shownDialog();
        assertEquals("上传中", ((TextView) dialog.findViewById(R.id.tv_loading_desc)).getText().toString());
        activity.dismissLoadingDialog();
        // Dismissal may be posted too, so the looper runs before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        TestFragment fragment = new TestFragment();
        // commitNow takes the fragment through to its view at once, so its presenter exists on the
        // next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        TestPresenter fragmentPresenter = fragment.getPresenter();
        assertSame(fragment, fragmentPresenter.getView());
        fragment.showLoadingDialog();
        dialog = shownDialog();
        // With no text given, the fragment's dialog shows the default loading text.
        assertEquals("加载中...", ((TextView) dialog.findViewById(R.id.tv_loading_desc)).getText().toString());
        fragment.dismissLoadingDialog();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        // Removing the fragment detaches its presenter.
        assertFalse(fragmentPresenter.isViewAttached());

        controller.pause().stop().destroy();
        // Destroying the activity detaches the activity's presenter.
        assertFalse(presenter.isViewAttached());
    }

    private static Dialog shownDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails the test unless the latest dialog is showing.
        assertTrue(dialog.isShowing());
        return dialog;
    }
}
