/*
 * Declares an activity that adds nothing to the platform Activity defaults.
 */
package de.zalvidor.universe2goEN;

import android.app.Activity;

public class PanoramaViewController extends Activity {

}
