/*
 * Controls screen brightness and the keep-screen-on flag for a window, and saves the system
 * brightness as a 0..1 fraction in app settings so it can be written back later.
 * setScreenBrightness acts only after canSetScreenbrightness has been set to true, and unless
 * forced it uses full brightness in daylight or in simulation mode.
 */
package de.zalvidor.universe2goEN;

import android.content.Context;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import de.zalvidor.universe2goEN.tools.MathHelper;
import de.zalvidor.universe2goEN.tools.Rlog;

import java.util.Locale;

public class ScreenSettings {

    private static String TAG = "ScreenSettings";

    public boolean getCanSetScreenbrightness() {
        return ScreenSettings.canSetScreenbrightness;
    }

    /**
     * Gate for every brightness write; it is false by default, so nothing changes until something
     * sets it.
     */
    public static boolean canSetScreenbrightness;

    /**
     * keep screen alive while view is shown
     */
    public static void keepScreenAlive(Window window) {
        final WindowManager.LayoutParams layout = window.getAttributes();
        layout.flags = layout.flags | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        window.setAttributes(layout);
    }

    /**
     * Save devices screen brightness to settings for later restoration
     **/
    public static void saveScreenBrightness(Context context) {
        try {
            // System brightness is stored as 0..255, and dividing by 255 gives a fraction, e.g.
            // 128 → about 0.502. If the read throws, the exception is only logged and the saved
            // value stays as it was.
            float brightnessPercentF = Settings.System.getInt(
                    context.getContentResolver(),
                    "screen_brightness") / 255.0f;

            Rlog.d(TAG, String.format(Locale.getDefault(),
                    "save screen brightness to settings %f",
                    brightnessPercentF));

            AppSettings.setSettingFloat(brightnessPercentF, "SavedScreenBrightness");
        } catch (Exception e) {
            Rlog.e(TAG, e);
        }
    }

    public static void restoreScreenBrightness(Context context, Window window) {
        float brightnessPercentF = AppSettings.getSettingFloat("SavedScreenBrightness");
        Rlog.d(TAG, String.format(Locale.getDefault(),
                "restore screen brightness from settings %f",
                brightnessPercentF));
        // Forced, so the saved value is applied even in daylight or in simulation mode.
        setScreenBrightness(context, window, brightnessPercentF, true);
    }

    public static void setScreenBrightness(Context context, Window window,
                                           float fPercent, boolean bForce) {
        if (!ScreenSettings.canSetScreenbrightness) {
            return;
        }
        try {
            if (!bForce) {
                // When not forced, the sun above the horizon gives 1.0, and simulation mode then
                // gives 1.0 in either case.
                fPercent = AstroCalculations.isSunBelowHorizon() == true ? fPercent : 1.0f;
                fPercent = ScreenScaler.isSimulationMode() == true ? 1.0f : fPercent;
            }

            // Clamps to 0..1 before scaling; the int cast truncates, so 0.5 becomes 127.
            fPercent = MathHelper.MAX(0.0f, MathHelper.MIN(1.0f, fPercent));
            Rlog.d(TAG, String.format(Locale.getDefault(),
                    "set screen brightness to %f", fPercent));
            // If this system write throws, the window update below is skipped and the error is
            // only logged.
            Settings.System.putInt(context.getContentResolver(),
                    "screen_brightness", (int) (fPercent * 255.0f));

            // Apply screen brightness to current window immediately
            final WindowManager.LayoutParams layout = window.getAttributes();
            layout.flags = layout.flags | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            layout.screenBrightness = fPercent;
            window.setAttributes(layout);
        } catch (Exception e) {
            Rlog.e(TAG, e);
        }
    }

}
