/*
 * Reads two display values from a context's resources: the adaptive-columns boolean flag and the
 * screen width in pixels.
 */
package com.daldanor.hm;

import android.content.Context;

final class DisplayUtils
{
   private DisplayUtils()
   {
   }

   static boolean useAdaptiveColumns(Context context)
   {
      return context.getResources().getBoolean(R.bool.use_adaptive_columns);
   }

   static int getScreenWidthPx(Context context)
   {
      return context.getResources().getDisplayMetrics().widthPixels;
   }
}
