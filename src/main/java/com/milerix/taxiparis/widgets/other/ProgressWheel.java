/*
 * Draws a stroked ring in the top-left square whose side is the smaller of the view's width and
 * height. The ring has a full rim circle, a bar arc over it whose sweep is the progress in degrees
 * from twelve o'clock, and a thin oval contour. Each setter invalidates, so the next draw uses the
 * new color, shader or progress. Stroke widths are fixed at construction from screen density.
 */
package com.milerix.taxiparis.widgets.other;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring drawn as a countdown: the rim (the whole ring), the bar over it for the progress (0 to
 * 360 degrees, from the top, clockwise) and a thin contour around the ring.
 */
public class ProgressWheel extends View {

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint contourPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 8 dp in pixels; at density 2 this gives 16 px for the rim and bar and 2 px for the
        // contour.
        float width = 8 * getResources().getDisplayMetrics().density;
        for (Paint paint : new Paint[]{rimPaint, barPaint}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(width);
        }
        contourPaint.setStyle(Paint.Style.STROKE);
        contourPaint.setStrokeWidth(width / 8);
        rimPaint.setColor(Color.LTGRAY);
        barPaint.setColor(Color.DKGRAY);
        contourPaint.setColor(Color.GRAY);
    }

    public void setRimShader(Shader shader) {
        rimPaint.setShader(shader);
        invalidate();
    }

    public void setContourColor(int color) {
        contourPaint.setColor(color);
        invalidate();
    }

    public void setRimColor(int color) {
        rimPaint.setColor(color);
        invalidate();
    }

    public void setBarColor(int color) {
        barPaint.setColor(color);
        invalidate();
    }

    /** Degrees of the bar, 0 to 360. */
    public void setProgress(int degrees) {
        // Clamped, so 400 becomes 360 and -20 becomes 0.
        progress = Math.max(0, Math.min(360, degrees));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = rimPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight());
        // A stroke is centred on its path, so insetting by a full stroke width leaves half a
        // stroke of margin; with 16 px strokes the ring's outer edge sits 8 px in.
        bounds.set(inset, inset, size - inset, size - inset);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        // -90 is twelve o'clock and a positive sweep runs clockwise, so 90 fills the top-right
        // quarter.
        canvas.drawArc(bounds, -90, progress, false, barPaint);
        // With a 16 px rim and 2 px contour, outer is 6, so the contour stroke spans 5 to 7 px,
        // just outside the ring's edge at 8 px.
        float outer = inset / 2 - contourPaint.getStrokeWidth();
        canvas.drawOval(new RectF(outer, outer, size - outer, size - outer), contourPaint);
    }
}
