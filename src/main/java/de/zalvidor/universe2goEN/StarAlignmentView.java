package de.zalvidor.universe2goEN;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * Draws nothing in onDraw, and the second constructor discards objectPositions entirely.
 */
public class StarAlignmentView extends View {
    private String TAG = "RDEBUG" + getClass().getSimpleName();

    public StarAlignmentView(Context context) {
        super(context);
    }

    public StarAlignmentView(Context context, float[] objectPositions) {
        super(context);
    }



    // Called back to draw the view. Also called by invalidate().
    @Override
    protected void onDraw(Canvas canvas) {

    }

    // Called back before onDraw
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MUST CALL THIS

        setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
    }

}
