/*
 * Checks under Robolectric three things: that Glide's manifest-registered module switches decoding
 * to ARGB_8888, that AspectRatioImageView sizes itself from a 100x50 drawable in each ari_adjust
 * mode and within a referenced ancestor, and that the recycler in the Audio478337 layout loses its
 * adapter when removed. The image cases share two helpers: the image helper builds the view from
 * an attribute set and attaches the drawable, and assertMeasures measures it under the given
 * specs. The specs come from exactly and atMost, so each case reads as the constraints a parent
 * would pass.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void glideTakesArgb8888FromTheManifestModule() throws Exception {
        Glide glide = Glide.get(context);
        // Glide keeps its builder's format (default PREFER_RGB_565) behind a package-private getter.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        // Needed because the getter is not public; without it invoke throws
        // IllegalAccessException.
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }

    @Test
    public void aspectRatioImageViewFollowsItsDrawableInEachMode() {
        // The drawable is 2:1, so with the width fixed at 200 only the height adjusts: 200 / 2 =
        // 100, well under the 1000 allowed.
        assertMeasures("height", exactly(200), atMost(1000), 200, 100);
        // A height fixed at 100 gives a width of 100 * 2 = 200.
        assertMeasures("width", atMost(1000), exactly(100), 200, 100);
        // Both sides are free under a 300 cap: the width takes 300 and the height follows at 150,
        // keeping 2:1.
        assertMeasures("height|width", atMost(300), atMost(300), 300, 150);
    }

    @Test
    public void aspectRatioImageViewStaysWithinItsReferenceView() {
        AspectRatioImageView image = image(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ari_adjust, "height|width")
                .addAttribute(R.attr.ari_referenceView, "@android:id/content")
                .addAttribute(R.attr.ari_widthRatio, "0.5"));
        FrameLayout reference = new FrameLayout(context);
        reference.setId(android.R.id.content);
        // The reference is never measured or laid out, so its 400 px width can only come from
        // these layout params.
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout inner = new FrameLayout(context);
        reference.addView(inner);
        inner.addView(image);
        // Half of the ancestor's 400 px width bounds the image, not the 1000 px offered.
        image.measure(atMost(1000), atMost(1000));
        assertEquals(200, image.getMeasuredWidth());
        assertEquals(100, image.getMeasuredHeight());

        // Under the window's decor the reference is no ancestor: the search ends at the window
        // root and the offered size holds.
        inner.removeView(image);
        ((ViewGroup) Robolectric.buildActivity(Activity.class).setup().get().getWindow()
                .getDecorView()).addView(image);
        image.measure(atMost(1000), atMost(1000));
        assertEquals(1000, image.getMeasuredWidth());
    }

    @Test
    public void trackListDropsItsAdapterWhenDetached() {
        Host host = new Host();
        // setup drives the activity through create, start and resume, so its layout is inflated
        // and attached to a window before the services are delivered.
        ActivityController<Audio478337> controller = Robolectric.buildActivity(Audio478337.class).setup();
        host.deliverStartedServices();
        Activity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertTrue(list instanceof DetachingRecyclerView);
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    private void assertMeasures(String adjust, int widthSpec, int heightSpec, int width, int height) {
        AspectRatioImageView image = image(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ari_adjust, adjust));
        image.measure(widthSpec, heightSpec);
        assertEquals(adjust, width, image.getMeasuredWidth());
        assertEquals(adjust, height, image.getMeasuredHeight());
    }

    /** An image built from the given layout attributes, showing a 100x50 drawable. */
    private AspectRatioImageView image(AttributeSetBuilder attrs) {
        AspectRatioImageView image = new AspectRatioImageView(context, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        image.setImageDrawable(drawable);
        return image;
    }

    /**
     * A fixed size the parent imposes, used for the side that a mode keeps.
     */
    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    /**
     * An upper bound only; the view may pick any size up to it.
     */
    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }
}
