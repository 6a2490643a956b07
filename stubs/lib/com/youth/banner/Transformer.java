// Stand-in for banner 1.4.x Transformer (not served here): only the page animation this app uses.
package com.youth.banner;

import android.support.v4.view.ViewPager;
import android.view.View;

public class Transformer {
    public static final Class<? extends ViewPager.PageTransformer> ZoomOut = ZoomOutTransformer.class;

    /** Pages shrink and fade as they move away from the centre. */
    public static class ZoomOutTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            if (position < -1 || position > 1) {
                page.setAlpha(0f);
                return;
            }
            float scale = Math.max(0.85f, 1 - Math.abs(position));
            float gapV = page.getHeight() * (1 - scale) / 2, gapH = page.getWidth() * (1 - scale) / 2;
            page.setTranslationX(position < 0 ? gapH - gapV / 2 : -gapH + gapV / 2);
            page.setScaleX(scale);
            page.setScaleY(scale);
            page.setAlpha(0.5f + (scale - 0.85f) / 0.15f * 0.5f);
        }
    }
}
