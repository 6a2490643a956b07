// Stand-in for SmartRefreshLayout 1.x BezierRadarHeader (not served here): a header drawing a spinning arc.
package com.scwang.smartrefresh.layout.header;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.scwang.smartrefresh.layout.api.RefreshInternal;

public class BezierRadarHeader extends View implements RefreshInternal {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int primaryColor = 0xff3f51b5;
    private boolean enableHorizontalDrag;

    public BezierRadarHeader(Context context) {
        this(context, null);
    }

    public BezierRadarHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xffffffff);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    /**
     * Only stores the flag, which nothing here reads; in the library this setting lets the
     * header's wave follow a horizontal drag.
     */
    public BezierRadarHeader setEnableHorizontalDrag(boolean enable) {
        enableHorizontalDrag = enable;
        return this;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setPrimaryColors(int... colors) {
        if (colors.length > 0) primaryColor = colors[0];
        if (colors.length > 1) paint.setColor(colors[1]);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(primaryColor);
        float r = Math.min(getWidth(), getHeight()) / 4f;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        oval.set(cx - r, cy - r, cx + r, cy + r);
        float angle = (SystemClock.uptimeMillis() % 1000) * 0.36f;
        canvas.drawArc(oval, angle, 270, false, paint);
        if (getVisibility() == VISIBLE) postInvalidateOnAnimation();
    }
}
