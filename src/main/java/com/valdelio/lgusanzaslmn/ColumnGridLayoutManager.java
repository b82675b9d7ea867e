/*
 * Lays out a RecyclerView grid whose column count is recomputed from the view's width each time it
 * is attached. When the view has no width yet, a one-shot global layout listener waits for layout
 * and then recomputes. On devices where DisplayUtils allows adaptive columns, it tries up to nine
 * counts from the default upward and keeps the one whose column width lies closest to the screen
 * width divided by the default count.
 */
package com.valdelio.lgusanzaslmn;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
  protected int spanCount;
  // The count given at construction: each recomputation starts from it, not from the count in use.
  private final int defaultSpanCount;
  /**
   * Weak so the manager does not hold a detached view; reset to empty on detach.
   */
  protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
    defaultSpanCount = spanCount;
  }

  /**
   * Computes the number of spans (columns)
   * @param defaultCount The default count
   * @return spanCount The computed span count
   */
  protected final int computeSpanCount(int defaultCount) {
    RecyclerView recyclerView = recyclerViewRef.get();
    int spanCount = defaultCount;
    int recyclerViewWidth;

    if (recyclerView == null) {
      return spanCount;
    }

    recyclerViewWidth = recyclerView.getWidth();

    // Zero width means the view is not laid out yet; the listener redoes this calculation once it
    // is.
    if (recyclerViewWidth == 0) {
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new RecyclerViewLayoutListener(recyclerView));
      return spanCount;
    }

    else {
      Context context = recyclerView.getContext();

      if (DisplayUtils.supportsAdaptiveColumns(context)) {
        // Example: screen 1080, default 2 gives a target of 540. A 2160-wide view gives widths
        // 1080, 720, 540, 432 with differences 540, 180, 0, 108; the rise after 0 stops the loop
        // and 4 columns are used.
        int targetMetric = DisplayUtils.getScreenWidth(context) / defaultCount;
        int spans = spanCount;
        int lastDiff = Integer.MAX_VALUE;
        int bestDiff = Integer.MAX_VALUE;

        // Pick the span count whose column width is closest to the target width
        for (int i=0; i < 9; ++i) {
          int candidateSpanCount = defaultCount + i;
          int candidateMetric = recyclerViewWidth / candidateSpanCount;
          int candidateDiff = Math.abs(candidateMetric - targetMetric);

          if (candidateDiff < bestDiff) {
            bestDiff = candidateDiff;
            spans = candidateSpanCount;
          }
          else if (candidateDiff > lastDiff) {
            break;
          }
          lastDiff = candidateDiff;
        }

        spanCount = spans;
      }
      else {
        spanCount = defaultCount;
      }
    }

    return spanCount;
  }

  @Override
  public void onAttachedToWindow(RecyclerView view) {
    super.onAttachedToWindow(view);
    // Stored first because computeSpanCount reads the view through this reference.
    recyclerViewRef = new WeakReference<>(view);

    setSpanCount(computeSpanCount(defaultSpanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    recyclerViewRef = new WeakReference<>(null);
  }

  protected final class RecyclerViewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView recyclerView;

    public RecyclerViewLayoutListener(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @Override
    public final void onGlobalLayout() {
      // Removing itself on its first call makes the listener fire only once.
      RecyclerView view = recyclerView;

      // Older API levels only offer the earlier, differently named removal method.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      }
      else {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }

      GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
      layoutManager.setSpanCount(computeSpanCount(defaultSpanCount));
    }
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    // Kept in sync with the count actually in use.
    this.spanCount = spanCount;
  }
}
