/*
 * Checks the column grid and the detaching view by laying them out in a real activity, and checks
 * Glide's decode format. grid() builds each view and columns() reads its span count, and
 * GridExample reuses both. The expected counts follow the width in 360-pixel columns: 1440 gives
 * 4, 1080 gives 3, 2160 gives 6.
 */
package com.valdelio.lgusanzaslmn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * On a 1080 by 1920 pixel screen, so a default of 3 columns is 360 pixels wide.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ViewsTest {
  /**
   * A grid of a few items, laid out in an activity at the given width.
   */
  static DetachingRecyclerView grid(int width) {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    FrameLayout root = new FrameLayout(activity);
    activity.setContentView(root);
    DetachingRecyclerView view = new DetachingRecyclerView(activity);
    // The 3 passed here does not hold once layout gives the width, as the 4 expected at 1440
    // pixels shows.
    view.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
    view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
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
        // Twelve blank items give the grid something to lay out; binding does nothing because only
        // layout is checked.
        return 12;
      }
    });
    // The width is fixed in pixels, and idling the main looper runs the layout pass, so the width
    // is known before the count is read.
    root.addView(view, new FrameLayout.LayoutParams(width, 600));
    shadowOf(Looper.getMainLooper()).idle();
    return view;
  }

  static int columns(RecyclerView view) {
    return ((GridLayoutManager) view.getLayoutManager()).getSpanCount();
  }

  @Test
  public void columnsFollowTheWidthOnceItIsKnown() {
    assertEquals(4, columns(grid(1440)));
    assertEquals(3, columns(grid(1080)));
    // Attached to a view that already has its width, the count is computed at once.
    DetachingRecyclerView view = grid(2160);
    view.setLayoutManager(new ColumnGridLayoutManager(view.getContext(), 3));
    assertEquals(6, columns(view));
    // Taken out and put back, it keeps its count.
    view = grid(1440);
    ViewGroup parent = (ViewGroup) view.getParent();
    parent.removeView(view);
    parent.addView(view);
    assertEquals(4, columns(view));
  }

  @Test
  public void adapterIsDroppedWhenTheViewLeavesTheWindow() {
    DetachingRecyclerView view = grid(1080);
    assertNotNull(view.getAdapter());
    ((ViewGroup) view.getParent()).removeView(view);
    assertNull(view.getAdapter());
  }

  @Test
  public void glideStartedForTheAppDecodesArgb8888() {
    Glide glide = Glide.get(RuntimeEnvironment.getApplication());
    // decodeFormat is private, so it is read by reflection.
    assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
  }
}
