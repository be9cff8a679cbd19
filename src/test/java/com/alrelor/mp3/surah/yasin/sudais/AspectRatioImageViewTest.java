/*
 * Measures the example layout at an exact 300 by 100 and reads each AspectRatioImageView's
 * measured size as a "WxH" string. inflate loads the layout and sets the same picture on all four
 * views. measure runs the box's measure pass. view reaches the fourth view inside its wrapper
 * group. The 200 by 100 picture gives a 2:1 ratio to work each case from, and a ColorDrawable case
 * covers pictures with no intrinsic size.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * AspectRatioImageView, inflated from the example layout (a 300 x 100 box; views 0 height from width,
 * 1 width from height, 2 both with padding 10, 3 both capped at half the box's width), sizes itself by its flags.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void heightFollowsWidthWithA200x100Picture() {
        ViewGroup box = measure(inflate(picture()));
        // A width of 300 at 2:1 gives a height of 150.
        assertEquals("300x150", size(box, 0));
        assertEquals("200x100", size(box, 1)); // the other flag: width from height
    }

    @Test
    public void bothFlagsFitThePictureInsideTheBoxLessPadding() {
        // The box less 10 on each side is 280 by 80. At 2:1 the height limits the picture to 160
        // by 80, and adding the padding gives 180 by 100.
        assertEquals("180x100", size(measure(inflate(picture())), 2));
    }

    @Test
    public void ancestorCapsTheBox() {
        // Half the box width is 150, and 2:1 gives a height of 75.
        assertEquals("150x75", size(measure(inflate(picture())), 3));
    }

    @Test
    public void capUsesTheAncestorsMeasuredSizeOnceItHasOne() {
        ViewGroup box = inflate(picture());
        box.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        assertEquals("200x100", size(measure(box), 3)); // not measured yet: no cap
        // The first pass left the box measured at 300 wide, so this pass caps view 3 at 150.
        assertEquals("150x75", size(measure(box), 3));
    }

    @Test
    public void anIdThatNamesNoAncestorGivesNoCapInAWindow() {
        ViewGroup box = inflate(picture());
        box.setId(View.NO_ID);
        view(box, 1).setId(R.id.aspect_example); // a sibling now holds the id
        // Attaching to a real activity window gives the view a full ancestor chain up to the root
        // to search for the id.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(box, box.getLayoutParams());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("200x100", size(box, 3)); // measured up to the window's root without a cap
    }

    @Test
    public void withoutAnIntrinsicSizeTheViewMeasuresAsAnImageView() {
        ViewGroup box = measure(inflate(new ColorDrawable()));
        assertEquals("300x1", size(box, 0)); // ImageView's side of 1 for a picture without one
        assertEquals("1x100", size(box, 1));
        // With no ratio to keep, the views that have both flags fill the box.
        assertEquals("300x100", size(box, 2));
        assertEquals("300x100", size(box, 3));
    }

    private static Drawable picture() {
        GradientDrawable picture = new GradientDrawable();
        picture.setSize(200, 100);
        return picture;
    }

    /** Inflates the example into a parent, so the box keeps its layout size, and gives each view the picture. */
    private ViewGroup inflate(Drawable picture) {
        ViewGroup box = (ViewGroup) LayoutInflater.from(context)
                .inflate(R.layout.aspect_ratio_image_view_example, new FrameLayout(context), false);
        for (int i = 0; i < 4; i++) {
            view(box, i).setImageDrawable(picture);
        }
        return box;
    }

    private static ViewGroup measure(ViewGroup box) {
        box.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        return box;
    }

    private static AspectRatioImageView view(ViewGroup box, int i) {
        View child = box.getChildAt(i);
        // Views 0 to 2 are direct children of the box; view 3 is the first child of its fourth
        // child.
        return (AspectRatioImageView) (i < 3 ? child : ((ViewGroup) child).getChildAt(0));
    }

    private static String size(ViewGroup box, int i) {
        View view = view(box, i);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }
}
