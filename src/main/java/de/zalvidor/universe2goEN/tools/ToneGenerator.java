/*
 * Placeholder tone API: the constructor, playTone, stopTone and deactivateToneGenerator have empty
 * bodies, and the callback interface declares no methods. The only state is the lazily created
 * singleton and a stored delegate that nothing here reads.
 */
package de.zalvidor.universe2goEN.tools;

import android.content.Context;

/**
 * This is the Skeleton (dummy) API Class, the Tones are deactivated
 */
@SuppressWarnings("unused")
public class ToneGenerator {
    private String TAG = "RDEBUG" + getClass().getSimpleName();

    private ToneGeneratorCallback delegate;




    public interface ToneGeneratorCallback {

    }

    public ToneGenerator(Context context) {

    }

    public void setDelegate(ToneGeneratorCallback callback) {
        if (callback == null) {
            delegate= null;
        } else {
            try {
                delegate = callback;
            } catch (ClassCastException e) {
                Rlog.e(TAG, "Delegate  must implement callback");
            }
        }
    }

    public void playTone(float frequency, float duration) {

    }

    public void stopTone() {

    }

    public void deactivateToneGenerator() {

    }

    // Singleton pattern
   @SuppressWarnings("ConstantConditions")
    private static ToneGenerator instance = null;

    /**
     * The first call's context goes to a constructor that ignores it; every later call returns the
     * same object.
     */
    public static ToneGenerator getInstance(Context context) {
        if(instance == null) {
            instance = new ToneGenerator(context);
        }
        return instance;
    }
}
