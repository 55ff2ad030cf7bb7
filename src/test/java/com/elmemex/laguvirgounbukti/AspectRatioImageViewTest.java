/*
 * Checks how AspectRatioImageView sizes itself under exact measure specs for a 600x400 image, with
 * width, height, both or no adjust flags. It also checks how a ratioParent ancestor's fixed width
 * narrows the limit.
 */
package com.elmemex.laguvirgounbukti;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * One activity per test supplies the context and, for the last test, a window root.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view with the given adjust flags showing a 600x400 drawable. */
    private AspectRatioImageView view(String adjust, AttributeSet extra) {
        // extra replaces the adjust attribute outright, so a caller passing it sets every
        // attribute itself.
        AttributeSet attrs = extra != null ? extra
                : Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        // 600x400 is a 3:2 ratio, the basis of every expected size below.
        drawable.setIntrinsicWidth(600);
        drawable.setIntrinsicHeight(400);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void bothFlagsFitTheImageInsideBothLimits() {
        AspectRatioImageView view = view("width|height", null);
        view.measure(exactly(300), exactly(300));
        assertEquals(300, view.getMeasuredWidth());
        // Both limits are 300 and width is the tighter one, giving 300 wide and 300 * 400 / 600 =
        // 200 high.
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void widthFlagKeepsWidthAndDerivesHeightPlusPadding() {
        AspectRatioImageView view = view("width", null);
        view.setPadding(0, 10, 0, 10);
        view.measure(exactly(300), exactly(1000));
        assertEquals(300, view.getMeasuredWidth());
        // The content is 300 * 400 / 600 = 200 high, plus 10 top and 10 bottom padding, which
        // makes 220.
        assertEquals(220, view.getMeasuredHeight());
    }

    @Test
    public void heightFlagKeepsHeightAndDerivesWidth() {
        AspectRatioImageView view = view("height", null);
        view.measure(exactly(1000), exactly(200));
        // The kept height of 200 gives 200 * 600 / 400 = 300 wide, though 1000 was allowed.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void noFlagMeasuresLikeAPlainImageView() {
        AspectRatioImageView view = view(null, Robolectric.buildAttributeSet().build());
        view.measure(exactly(123), exactly(45));
        // With no flag the exact specs are taken as given, whatever the image's ratio.
        assertEquals(123, view.getMeasuredWidth());
        assertEquals(45, view.getMeasuredHeight());
    }

    /** Both flags, at most half as wide as the ancestor with that id. */
    private AspectRatioImageView halfAsWideAs(String ratioParent) {
        return view(null, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.ratioParent, ratioParent)
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
    }

    @Test
    public void ratioParentTightensTheLimitFromItsFixedSize() {
        FrameLayout parent = new FrameLayout(activity);
        // The ancestor is found by this id, which the ratioParent attribute names.
        parent.setId(android.R.id.content);
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
        AspectRatioImageView view = halfAsWideAs("@android:id/content");
        parent.addView(view);
        view.measure(exactly(1000), exactly(1000));
        // 400 * 0.5 = 200 wide at most; 600x400 scaled to 200 wide is 200x133.
        assertEquals(200, view.getMeasuredWidth());
        // 200 * 400 / 600 is 133.3, expected as 133.
        assertEquals(133, view.getMeasuredHeight());
    }

    @Test
    public void aRatioParentMissingFromTheAncestorsLeavesTheSpecLimits() {
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        AspectRatioImageView view = halfAsWideAs("@android:id/list");
        parent.addView(view);
        // The walk goes up past the window's root view without finding the id.
        view.measure(exactly(300), exactly(300));
        // With no ratio parent found, only the 300x300 specs limit the view, as in the both-flags
        // test.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }
}
