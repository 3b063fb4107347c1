/*
 * Reads and writes the app's persisted options in two SharedPreferences stores: "settings" in the
 * private file "general_preferences", and "preferences" in the default shared preferences, where
 * floats are kept as strings. initSettings seeds defaults once, keyed on a marker string, and then
 * resets a fixed group of options on every call. registerNewPreferences applies version-specific
 * defaults when the stored version string differs from the one passed in. Every accessor gets its
 * context from AppDelegate.getAppContext, so AppDelegate.onCreate must have run first.
 */
package de.zalvidor.universe2goEN;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.zalvidor.universe2goEN.global.Constants;
import de.zalvidor.universe2goEN.tools.Rlog;

import java.util.Locale;

public class AppSettings {
    public static String getLanguageKey()
    {
        String sLang = Locale.getDefault().toString();

        // Takes the first two characters of the default locale's string form, e.g. "de_DE" gives
        // "de" and "en_US" gives "en"; a locale string shorter than two characters makes substring
        // throw StringIndexOutOfBoundsException.
        return sLang.substring(0,2);
    }

    public static String getLanguageSuffix()
    {
        String key = getLanguageKey();

        // Matches the two-letter key against six languages, e.g. "fr_CA" yields "fr" and then
        // "_fr"; any other language, such as "ja", gets an empty suffix.
        if (compare("de", key))
            return "_de";
        else if (compare("en", key))
            return "_en";
        else if (compare("fr", key))
            return "_fr";
        else if (compare("it", key))
            return "_it";
        else if (compare("es", key))
            return "_es";
        else if (compare("ro", key))
            return "_ro";
        else
            return "";
    }

    /**
     * Writes first-run defaults into the default preferences and is called only from initSettings
     * when the marker setting is missing. The star sync, altitude correction, star calibration,
     * daytime alignment, ellipsoid fit, stereo effect, compass debug and guidance audio keys are
     * written again by the unconditional block at the end of initSettings in the same call.
     */
    private static void registerDefaultsFromSettingsBundle() {
        setPreferenceBool(false, Constants.kLefteye_preference);
        setPreferenceBool(true, Constants.kBothEyes_preference);
        setPreferenceBool(false, Constants.kSearchAllPreference);

        setPreferenceBool(false, Constants.kResetHelpAudio_preference);
        setPreferenceBool(false, Constants.kGyroCalibration_preference);
        setPreferenceBool(false, Constants.kScreenCalibration_preference);
        setPreferenceBool(false, Constants.kInclinationCalibration_preference);
        // Float defaults go through setPreferenceFloat and are stored as text, e.g. 0.25f becomes
        // "0.25".
        setPreferenceFloat(Constants.kEyeDistanceDefault, Constants.kEyeDistance_preference);
        setPreferenceFloat(0.0f, Constants.kGeoLongitude_preference);
        setPreferenceFloat(0.0f, Constants.kGeoLatitude_preference);
        setPreferenceFloat(0.25f, Constants.kScreenBrightness_preference);
        setPreferenceFloat(0.7f, Constants.kAlphaConstellationLines_preference);
        setPreferenceFloat(0.7f, Constants.kAlphaMythology_preference);
        setPreferenceFloat(0.7f, Constants.kAlphaDeepSky_preference);
        setPreferenceFloat(0.7f, Constants.kAlphaStars_preference);
        setPreferenceFloat(1.0f, Constants.kAlphaLabels_preference);
        setPreferenceBool(false, Constants.kMarsianer_preference);
        setPreferenceBool(true, Constants.kPlayintro_preference);
        setPreferenceBool(false, Constants.kWikiaudio_preference);
        setPreferenceBool(true, Constants.kStarsync_preference);
        setPreferenceFloat(Constants.kDefaultDeviceAltitudeCorrection, Constants.kAltitudeCorrection_preference);
        setPreferenceBool(false, Constants.kStarCalibration_preference);
        setPreferenceBool(false, Constants.kAlignAtDaytime_preference);
        setPreferenceBool(false, Constants.kEllipsoidFit_preference);
        setPreferenceFloat(0.03f, Constants.kStereoEffect_preference);
        setPreferenceBool(false, Constants.kShowCompassDebugInfo_preference);
        setPreferenceBool(false, Constants.kGuidanceAudio_preference);
        setPreferenceFloat(0.005f, Constants.kGuidanceAudioLevel_preference);
        setPreferenceFloat(ScreenScaler.getScreenScaleFactor(), Constants.kScaleScreenFactor_preference);
    }

    /**
     * Compares sVersion with the stored version string and, when they differ, runs only the block
     * whose literal equals sVersion exactly. The blocks are not cumulative: moving from "1.1.0" to
     * "1.3.7" runs only the 1.3.7 block, and a version with no block only sets the news setting
     * and stores the version. On a fresh install the stored value is null, so any non-null
     * sVersion counts as a change.
     */
    public static void registerNewPreferences(String sVersion)
    {
        String versionString = getPreference(Constants.kVersion_preferences_key);
        // first start after update: register new settings
        if(!AppSettings.compare(sVersion, versionString))
        {
            // ### Version 1.1.0 ###
            if (AppSettings.compare(sVersion, "1.1.0")) {
                Rlog.d("SETTINGS", String.format("Set default values for Version %s", sVersion));

                setPreferenceBool(true, Constants.kGyroCalibration_preference);
                setPreferenceBool(false, Constants.kInclinationCalibration_preference);
                setPreferenceBool(true, Constants.kBothEyes_preference);

                setPreferenceFloat(0.03f, Constants.kStereoEffect_preference);
                setPreferenceBool(false, Constants.kGuidanceAudio_preference);
                setPreferenceFloat(0.005f, Constants.kGuidanceAudioLevel_preference);
                setPreferenceFloat(Constants.kEyeDistanceDefault, Constants.kEyeDistance_preference);
            }

            // ### Version 1.1.6 ###
            if (AppSettings.compare(sVersion, "1.1.6")) {
                Rlog.d("SETTINGS", String.format("Set default values for Version %s", sVersion));

                setPreferenceBool(true, Constants.kMeteor_preference);
            }

            // ### Version 1.1.9 ###
            if (AppSettings.compare(sVersion, "1.1.9")) {
                Rlog.d("SETTINGS", String.format("Set default values for Version %s", sVersion));

                setPreferenceBool(true, Constants.kMarsianer_preference);
            }

            // ### Version 1.2.0 ###
            if (AppSettings.compare(sVersion, "1.2.0")) {
                Rlog.d("SETTINGS", String.format("Set default values for Version %s", sVersion));

                setPreferenceBool(true, Constants.kBothEyes_preference);
            }

            // ### Version 1.2.3 ###
            if (AppSettings.compare(sVersion, "1.2.3")) {
                // This block and the 1.2.4 block only log and write no values.
                Rlog.d("SETTINGS", String.format("Set default values for Version %s", sVersion));
            }

            // ### Version 1.2.4 ###
            if (AppSettings.compare(sVersion, "1.2.4")) {
                Rlog.d("SETTINGS", String.format("Set default values for Version %s", sVersion));
            }

            // ### Version 1.3.0 ###
            if (AppSettings.compare(sVersion, "1.3.0")) {
                Rlog.d("SETTINGS", String.format("Set default values for Version %s", sVersion));

                setPreferenceBool(false, Constants.kScreenCalibration_preference);
            }

            // ### Version 1.3.2 ###
            if (AppSettings.compare(sVersion, "1.3.2")) {
                Rlog.d("SETTINGS", String.format("Set default values for Version %s", sVersion));

                // Both reads go through getPreferenceFloat, which returns 0 for a missing or
                // unparsable value. The flag is set when the stored eye distance equals neither
                // the default nor 66.0, and it goes into the general settings store, not the
                // default preferences.
                if(
                    getPreferenceFloat(Constants.kEyeDistance_preference) != Constants.kEyeDistanceDefault &&
                    getPreferenceFloat(Constants.kEyeDistance_preference) != 66.0f
                )
                    setSettingBool(true, Constants.kEyeCalibrationWasDone);
            }

            // ### Version 1.3.7 ###
            if (AppSettings.compare(sVersion, "1.3.7")) {
                Rlog.d("SETTINGS", String.format("Set default values for Version %s", sVersion));

                setPreferenceBool(true, Constants.kPlayintro_preference);
                setPreferenceBool(false, Constants.kWikiaudio_preference);
            }

            // Stores the literal "NEWS_FOR_VERSION" under kSettingNews in the general settings
            // store on every version change, whichever block ran.
            setSetting("NEWS_FOR_VERSION", Constants.kSettingNews);

            // The version is written after all defaults, and once it is stored, later calls with
            // the same sVersion skip the whole method body.
            setPreference(sVersion, Constants.kVersion_preferences_key);
        }
    }

    /**
     * Null-safe string equality: two nulls are equal, a null and a non-null are not, and otherwise
     * String.equals decides, so compare("1.2.0", null) is false.
     */
    public static boolean compare(String first, String second)
    {
        if (first == null) {
            return second == null;
        } else {
            return first.equals(second);
        }
    }

    public static void initSettings()
    {
        // First run is detected by the kSettings string being absent from the general settings
        // store. The marker is written only after all defaults, so a call that stops earlier seeds
        // them again next time.
        String sVersion = getSetting(Constants.kSettings);
        if (sVersion == null) {
            registerDefaultsFromSettingsBundle();

            // These go into the general settings file through setSetting*, while the defaults
            // above and the two preference writes below go into the default preferences, so each
            // key must be read with the getter family of its own store.
            setSettingBool(false, Constants.kPlayAudioStarname);
            setSettingBool(true, Constants.kPlayAudioConstellationDescription);
            setSettingBool(true, Constants.kPlayAudioDeepSkyObjects);
            setSettingBool(true, Constants.kPlayAudioMythology);
            setSettingBool(false, Constants.kPlayAudioConstellationName);
            setSettingBool(true, Constants.kPlayAudioBackgroundMusic);

            setSettingBool(true, Constants.kShowConstellations);
            setSettingBool(true, Constants.kShowConstellationLines);
            setSettingBool(false, Constants.kShowConstellationArt);
            setSettingBool(false, Constants.kShowConstellationName);
            setSettingBool(true, Constants.kShowConstellationNameLatin);

            setSettingBool(true, Constants.kShowSkyObjects);
            setSettingBool(true, Constants.kShowSkyObjectName);
            setSettingBool(true, Constants.kShowObjectInfo);
            setSettingBool(false, Constants.kShowSkyObjectNGCALL);

            setSettingBool(true, Constants.kShowStars);
            setSettingInteger(Constants.kDefaultStarImageType, Constants.kStarImageType);
            setSettingBool(false, Constants.kShowStarName);
            setSettingBool(false, Constants.kShowStarColor);
            setSettingBool(false, Constants.kShowInfoForAllStars);
            setSettingBool(false, Constants.kShowStarImageInInfo);
            setSettingBool(true, Constants.kShowStarInfo);

            setSettingBool(false, Constants.kShowStarMag8);
            setSettingBool(false, Constants.kShowStarAll);

            setSettingBool(true, Constants.kShowPlanets);
            setSettingBool(true, Constants.kShowPlanetName);
            setSettingBool(true, Constants.kShowInvisiblePlanets);

            setSettingBool(false, Constants.kShowComets);
            setSettingBool(true, Constants.kShowCometName);

            setSettingBool(false, Constants.kShowSatellites);
            setSettingBool(true, Constants.kShowSatelliteName);

            setSettingBool(false, Constants.kShowSpecials);
            setSettingBool(true, Constants.kShowSpecialName);

            setSettingBool(false, Constants.kShowHorizontalGrid);
            setSettingBool(false, Constants.kShowEquatorialGrid);

            setSettingInteger(Constants.kModeStarter, Constants.kSettingLastActiveMode);

            setPreferenceFloat(Constants.kDefaultDeviceAltitudeCorrection, Constants.kAltitudeCorrection_preference);
            setPreferenceBool(false, Constants.kUseSeerARHeadset_preference);

            setSetting("initialized", Constants.kSettings);
        }

        // This block runs on every call, first run or not, so any change a user made to these
        // options is replaced here each time initSettings runs; no flag is checked despite the log
        // text.
        Rlog.d("AppSettings", "Debug Flag not set -> Reset all debug options");
        setPreferenceBool(true, Constants.kStarsync_preference);
        setPreferenceFloat(Constants.kDefaultDeviceAltitudeCorrection, Constants.kAltitudeCorrection_preference);
        setPreferenceBool(false, Constants.kStarCalibration_preference);
        setPreferenceBool(false, Constants.kAlignAtDaytime_preference);
        // This key is a string literal, not a Constants field.
        setPreferenceBool(false, "altcalibration_preference");
        setPreferenceFloat(0.03f, Constants.kStereoEffect_preference);
        setPreferenceBool(false, Constants.kShowCompassDebugInfo_preference);
        setPreferenceBool(false, Constants.kUseMagGrav_preference);
        setPreferenceBool(true, Constants.kMeteor_preference);
        setPreferenceBool(false, Constants.kEllipsoidFit_preference);
        setPreferenceBool(false, Constants.kGuidanceAudio_preference);
        setPreferenceFloat(0.005f, Constants.kGuidanceAudioLevel_preference);
    }

    /**
     * Settings getters read "general_preferences" in mode 0 (MODE_PRIVATE) and fall back to false,
     * null, 0 or 0f when the key is absent.
     */
    public static boolean getSettingBool(String key)
    {
        SharedPreferences settings = de.zalvidor.universe2goEN.AppDelegate.getAppContext().getSharedPreferences("general_preferences", 0);

        return settings.getBoolean(key, false);
    }

    /**
     * Each setter opens its own editor for one key and uses apply, which updates the in-memory
     * values at once, saves to disk asynchronously and reports no failure.
     */
    public static void setSettingBool(boolean settingValue, String key)
    {
        SharedPreferences settings = de.zalvidor.universe2goEN.AppDelegate.getAppContext().getSharedPreferences("general_preferences", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, settingValue);
        editor.apply();
    }

    /**
     * Returns null when the key is missing, which initSettings uses to detect first run.
     */
    public static String getSetting(String key)
    {
        SharedPreferences settings = de.zalvidor.universe2goEN.AppDelegate.getAppContext().getSharedPreferences("general_preferences", 0);

        return settings.getString(key, null);
    }

    public static void setSetting(String settingValue, String key)
    {
        SharedPreferences settings = de.zalvidor.universe2goEN.AppDelegate.getAppContext().getSharedPreferences("general_preferences", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, settingValue);
        editor.apply();
    }

    public static int getSettingInteger(String key)
    {
        SharedPreferences settings = de.zalvidor.universe2goEN.AppDelegate.getAppContext().getSharedPreferences("general_preferences", 0);

        return settings.getInt(key, 0);
    }

    public static long getSettingLong(String key)
    {
        SharedPreferences settings = de.zalvidor.universe2goEN.AppDelegate.getAppContext().getSharedPreferences("general_preferences", 0);

        return settings.getLong(key, 0);
    }

    public static void setSettingInteger(int settingValue, String key)
    {
        SharedPreferences settings = de.zalvidor.universe2goEN.AppDelegate.getAppContext().getSharedPreferences("general_preferences", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, settingValue);
        editor.apply();
    }

    public static void setSettingLong(long settingValue, String key)
    {
        SharedPreferences settings = de.zalvidor.universe2goEN.AppDelegate.getAppContext().getSharedPreferences("general_preferences", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, settingValue);
        editor.apply();
    }

    /**
     * Reads a value stored with putFloat by setSettingFloat, a different store and encoding from
     * getPreferenceFloat, which parses strings from the default preferences.
     */
    public static float getSettingFloat(String key)
    {
        SharedPreferences settings = de.zalvidor.universe2goEN.AppDelegate.getAppContext().getSharedPreferences("general_preferences", 0);

        return settings.getFloat(key, 0);
    }

    public static void setSettingFloat(float settingValue, String key)
    {
        SharedPreferences settings = de.zalvidor.universe2goEN.AppDelegate.getAppContext().getSharedPreferences("general_preferences", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat(key, settingValue);
        editor.apply();
    }

    /**
     * Preference accessors use the default shared preferences of the application context, separate
     * from "general_preferences"; a missing boolean reads as false.
     */
    public static boolean getPreferenceBool(String key)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(de.zalvidor.universe2goEN.AppDelegate.getAppContext());

        return settings.getBoolean(key, false);
    }

    public static void setPreferenceBool(boolean settingValue, String key)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(de.zalvidor.universe2goEN.AppDelegate.getAppContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, settingValue);
        editor.apply();
    }

    /**
     * Returns null when absent, which is how registerNewPreferences sees the stored version on
     * first run.
     */
    public static String getPreference(String key)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(de.zalvidor.universe2goEN.AppDelegate.getAppContext());

        return settings.getString(key, null);
    }

    /**
     * Lets the caller choose the fallback for a missing key instead of null.
     */
    public static String getPreference(String key, String defaultValue)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(de.zalvidor.universe2goEN.AppDelegate.getAppContext());

        return settings.getString(key, defaultValue);
    }

    public static void setPreference(String settingValue, String key)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(de.zalvidor.universe2goEN.AppDelegate.getAppContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, settingValue);
        editor.apply();
    }

    /**
     * Floats in the default preferences are stored as strings, so this parses them back, e.g.
     * "0.005" gives 0.005f.
     */
    public static float getPreferenceFloat(String key)
    {
        String floatString = getPreference(key);

        try {
            // A missing key gives null, and parseFloat then throws NullPointerException; a
            // malformed string throws NumberFormatException. Both are caught, logged and returned
            // as 0, so callers cannot tell an absent value from a stored zero.
            return Float.parseFloat(floatString);
        } catch (Exception e) {
            Rlog.e("SETTINGS", e);
            return 0;
        }
    }

    /**
     * Stores the float as its Float.toString text, e.g. 0.03f as "0.03", so getPreferenceFloat can
     * read it back but SharedPreferences.getFloat cannot.
     */
    public static void setPreferenceFloat(float settingValue, String key)
    {
        setPreference(Float.toString(settingValue), key);
    }
}
