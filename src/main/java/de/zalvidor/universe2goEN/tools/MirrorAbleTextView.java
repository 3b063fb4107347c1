/*
 * Draws a TextView that is flipped left to right whenever the shared ScreenScaler.mirrorText flag
 * is set, and draws it normally otherwise.
 */
package de.zalvidor.universe2goEN.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import de.zalvidor.universe2goEN.ScreenScaler;

@SuppressWarnings("unused")
public class MirrorAbleTextView extends TextView {
    public MirrorAbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (ScreenScaler.mirrorText) {
            // Moving the origin to the right edge first makes the scale(-1, 1) map the text back
            // into the view's own bounds instead of off its left side.
            canvas.translate(getWidth(), 0);
            canvas.scale(-1, 1);
        }
        super.onDraw(canvas);
    }
}
