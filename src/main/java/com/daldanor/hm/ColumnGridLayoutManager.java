/*
 * Grid layout manager that, when adaptive columns are enabled, replaces the requested span count
 * with the column count whose width best matches a card width derived from the screen. The
 * setSpanCount override keeps the requested count in spanCount as the base, while adaptive results
 * go straight to the superclass setter so they never overwrite it. The computation needs a
 * laid-out width; while the width is zero it registers a one-shot global layout listener that
 * repeats the computation.
 */
package com.daldanor.hm;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{

   protected int spanCount;
   /**
    * Weak so the manager does not keep a detached view alive; it is cleared on detach.
    */
   protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

   public ColumnGridLayoutManager(Context context, int spanCount)
   {
      super(context, spanCount);
   }

   /**
    * With no attached view, or a view not yet laid out, the base count is returned unchanged.
    */
   protected final int computeSpanCount(int spanCount)
   {
      RecyclerView recyclerView = this.recyclerViewRef.get();
      if (recyclerView == null) return spanCount;
      else {
         if (recyclerView.getWidth() == 0)
         {
            // not laid out yet: recompute once the layout pass is done
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            ColumnLayoutListener onGlobalLayoutListener = new ColumnLayoutListener(recyclerView);
            viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener);
         }
         else {

            Context context = recyclerView.getContext();
            if (DisplayUtils.useAdaptiveColumns(context)) {

               // pick the column count whose column width is closest to the card width
               int contentWidth = recyclerView.getWidth();
               // Card width is the screen width divided by the base count. Candidates run from the
               // base count up to eight more, and the loop stops once the error starts to grow.
               // Example: a 1080 px screen with base 2 gives a 540 px card. In a 1600 px view, 2
               // columns give 800 (error 260), 3 give 533 (error 7) and 4 give 400 (error 140,
               // rising), so the result is 3.
               int pxCardWidth = DisplayUtils.getScreenWidthPx(context) / spanCount;
               int col = 0;
               int minErrX = Integer.MAX_VALUE;
               int colOfMinError = spanCount;
               int prevErrX = Integer.MAX_VALUE;

               while (col < 9) {
                  int colN = col + spanCount;
                  int pxSpan = contentWidth / colN;
                  int iError = Math.abs(pxSpan - pxCardWidth);
                  if (iError < minErrX) {
                     colOfMinError = colN;
                     minErrX = iError;
                  } else if (iError > prevErrX) break;
                  col++;
                  prevErrX = iError;
               }
               spanCount = colOfMinError;
            }
            else
            {
               recyclerView.getWidth();
            }
         }
      }
      return spanCount;
   }

   @Override
   public void onAttachedToWindow(RecyclerView view) {
      super.onAttachedToWindow(view);

      // save a weak reference to the recycler view so we can access it later
      recyclerViewRef = new WeakReference<>(view);

      // The adaptive result is set past the override below, so spanCount keeps the base count.
      super.setSpanCount(computeSpanCount(spanCount));
   }

   @Override
   public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
      super.onDetachedFromWindow(view, recycler);
      recyclerViewRef = new WeakReference<>(null);
   }

   @Override
   public void setSpanCount(int spanCount) {
      super.setSpanCount(spanCount);
      // This mirrors the span count asked for, so computeSpanCount can reuse it as its base.
      this.spanCount = spanCount;
   }

   protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
   {
      private RecyclerView recyclerView;

      public ColumnLayoutListener(RecyclerView recyclerView) {
         this.recyclerView = recyclerView;
      }

      @SuppressWarnings("deprecation")
      @Override
      public final void onGlobalLayout() {

         // removeOnGlobalLayoutListener exists only from Jelly Bean on, so older versions use the
         // deprecated name.
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
         }
         else
         {
            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
         }

         // The listener removes itself first so it runs only once, then applies the result through
         // the superclass setter so the base count is kept.
         ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
      }
   }
}
