/*
 * Fills the whole bounds in the track colour, then draws a left-aligned rectangle in the fill
 * colour whose width is proportional to the level. A level change, an alpha value or a colour
 * filter applies to both paints and triggers a redraw.
 */
package com.telteno.ms.ui;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.telteno.ms.R;

/**
 * Progress drawable of the anti-virus grid item: a track with the scanned part drawn over it. The
 * progress bar passes the progress as the drawable level, 0 to 10000.
 */
public class ScanProgressDrawable extends Drawable {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ScanProgressDrawable(Resources resources) {
        trackPaint.setColor(resources.getColor(R.color.scan_progress_track));
        progressPaint.setColor(resources.getColor(R.color.scan_progress_fill));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.drawRect(bounds, trackPaint);
        // Computed in long so that width times level cannot overflow int before the division; for
        // example, width 300 at level 2500 gives 300 * 2500 / 10000 = 75 pixels.
        int width = (int) ((long) bounds.width() * getLevel() / 10000);
        canvas.drawRect(bounds.left, bounds.top, bounds.left + width, bounds.bottom, progressPaint);
    }

    @Override
    protected boolean onLevelChange(int level) {
        // Returning true tells Drawable that the level changed its appearance, and invalidateSelf
        // asks the host to redraw.
        invalidateSelf();
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        trackPaint.setAlpha(alpha);
        progressPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        trackPaint.setColorFilter(colorFilter);
        progressPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as TRANSLUCENT because setAlpha can make both paints partly transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
