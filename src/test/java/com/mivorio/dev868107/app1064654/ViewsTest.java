/*
 * Robolectric tests of three view-layer pieces: the Glide module declared in the manifest,
 * DetachingRecyclerView and AspectRatioImageView. The Glide test finds modules through
 * ManifestParser, applies the single one to a fresh builder and reads the builder's private
 * decodeFormat field by reflection. The list test attaches the view inside an activity's content
 * and checks the adapter after removal. The image test measures a 100 by 50 drawable under an
 * ancestor that caps its width, then again once that ancestor's id is cleared.
 */
package com.mivorio.dev868107.app1064654;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

/** The Glide module, the screens' list view and the aspect-ratio image view. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    @Test
    public void glideFindsGlideConfigurationThroughTheManifestAndItSetsArgb8888() throws Exception {
        final List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        // Exactly one module must be declared in the merged manifest.
        assertEquals(1, modules.size());
        final GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication());
        modules.get(0).applyOptions(RuntimeEnvironment.getApplication(), builder);
        // Read by reflection because the option sits in a private field of GlideBuilder.
        final Field decodeFormat = GlideBuilder.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertSame(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(builder));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // A three-item adapter with empty holders; only whether it is still set matters.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        final FrameLayout root = new FrameLayout(activity);
        // Setting root as content attaches it to the activity's window, so adding the list
        // attaches the list too.
        activity.setContentView(root);
        root.addView(list);
        assertTrue(list.getAdapter() != null);
        // Removing the view detaches it from the window, which must clear the adapter.
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    /**
     * With the width flag the height follows the drawable's ratio; the ancestor named by
     * parentViewId caps the width at widthRatio of its own width.
     */
    @Test
    public void aspectRatioImageViewMeasuresToTheDrawableRatioWithinItsAncestorCap() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The attributes are built the way inflated XML would give them: the width flag, the
        // ancestor id to look up and a 0.5 cap.
        final AspectRatioImageView image = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatio, "width")
                .addAttribute(R.attr.parentViewId, "@id/music_controls")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        final ShapeDrawable drawable = new ShapeDrawable();
        // 100 by 50 gives a width-to-height ratio of 2.
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        image.setImageDrawable(drawable);
        final FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.music_controls);
        ancestor.addView(image);
        // Gives the ancestor a 600 by 1000 layout, and the cap is taken from that width.
        activity.setContentView(ancestor, new ViewGroup.LayoutParams(600, 1000));

        image.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // Capped at 600 * 0.5 = 300 wide, so 150 high; the width spec passes through.
        assertEquals(400, image.getMeasuredWidth());
        assertEquals(150, image.getMeasuredHeight());

        // With the id cleared, no ancestor matches parentViewId, so no cap applies and 400 wide at
        // ratio 2 gives 200 high.
        ancestor.setId(View.NO_ID);
        image.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(200, image.getMeasuredHeight());
    }
}
