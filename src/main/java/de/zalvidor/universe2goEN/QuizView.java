/*
 * Declares a view that draws nothing and measures itself to its suggested minimum size.
 */
package de.zalvidor.universe2goEN;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class QuizView extends View {
    private String TAG = "RDEBUG" + getClass().getSimpleName();

    public QuizView(Context context, float[] screenSize) {
        super(context);
    }

    public QuizView(Context aContext) {
        super(aContext);
    }

    /**
     * Both measure specs are ignored; the size comes from the minimum size or background, and is
     * zero when neither is set.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
    }

}
