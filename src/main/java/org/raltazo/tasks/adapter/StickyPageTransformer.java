/*
 * Turns pager pages like cards on a hinge: each page rotates about the Y axis by a fixed angle per
 * page of offset and fades as it moves away. Pages right of centre hinge on their left edge, pages
 * left of centre on their right edge.
 */
package org.raltazo.tasks.adapter;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class StickyPageTransformer implements ViewPager.PageTransformer {

    private float mWidth = 0;
    private static final float RAD_SCALE = 3;
    private float mAngle;

    @Override
    public void transformPage(View view, float position) {
        if (mWidth == 0) {
            mWidth = view.getWidth();

            // The width cancels out: the angle is pi minus 2 times atan(6), about 0.33 rad or 18.9
            // degrees per page.
            float rad = mWidth * RAD_SCALE;
            mAngle = (float) (Math.PI - 2 * Math.atan(rad * 2 / mWidth));
            mAngle = (float) (mAngle * 180 / Math.PI);
        }

        if (position >= 0) {
            view.setPivotX(0);
        } else {
            view.setPivotX(view.getWidth());
        }

        view.setRotationY(mAngle * position);
        float absPos = Math.abs(position);
        // Alpha falls from 1 at the centre to 0.2 one page away.
        view.setAlpha(1 - 0.8f * absPos);
    }
}
