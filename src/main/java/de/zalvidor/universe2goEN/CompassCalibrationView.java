package de.zalvidor.universe2goEN;

import android.content.Context;
import android.view.View;

/**
 * CompassCalibrationView is the view StartupViewController keeps for the compass calibration
 */

public class CompassCalibrationView extends View {

	public CompassCalibrationView(Context context) {
		super(context);
	}
}
