/*
 * Defines a custom Android view that draws nothing and sizes itself to its suggested minimum width
 * and height.
 */
package de.zalvidor.universe2goEN;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class SolarSystemView extends View {
    private String TAG = "RDEBUG" + getClass().getSimpleName();

    public SolarSystemView(Context context) {
        super(context);
    }

    public SolarSystemView(Context context, float[] objectPositions) {
        super(context);
    }
    // Called back to draw the view. Also called by invalidate().

    @Override
    protected void onDraw(Canvas canvas) {

    }

    /**
     * Ignores both measure specs from the parent and reports the suggested minimum size, which
     * onMeasure must set before returning.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MUST CALL THIS
        setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
    }
}
