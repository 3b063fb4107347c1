/*
 * Gathers the app's shared static values: column and field indices for data rows, numeric mode,
 * status and phase codes, tuning numbers for menus, sensors, calibration and zooming, audio and
 * data file names, preference and setting keys, search type codes, and unit conversion factors.
 * The two helper methods at the end convert between degrees and radians using the float constant
 * M_PI. Several fields are set by calling those helpers during class initialization, so they
 * depend on M_PI already holding its value at that point.
 */
package de.zalvidor.universe2goEN.global;

public class Constants {

    /**
     * The byte count is about 227.5 MiB (238525748 / 1048576). The version and size are separate
     * literals, so changing one does not update the other.
     */
    public static final int MAIN_APK_VERSION = 22;
    public static final long MAIN_APK_BYTES = 238525748L;

    /**
     * About 74.4 MiB (77977324 / 1048576), kept next to its own version number in the same way as
     * the main package values.
     */
    public static final int PATCH_APK_VERSION = 32;
    public static final long PATCH_APK_BYTES = 77977324L;

    // Column indices
    public static final int COL_ID = 0;
    /**
     * Indices 0 through 8 are each shared by several names, while 9 to 11 and 15 to 21 belong to
     * one name each and 12 to 14 are unused. These cannot all address one row layout, so two names
     * sharing a value does not mean they refer to the same column.
     */
    public static final int COL_CONST = 0;
    public static final int COL_NAME = 1;
    public static final int COL_ECC = 1;
    public static final int COL_X = 1;
    public static final int COL_Y = 2;
    public static final int COL_IR = 2;
    public static final int COL_DAYPER = 2;
    public static final int COL_Z = 3;
    public static final int COL_ARS = 3;
    public static final int COL_PERDIS = 3;
    public static final int COL_DIST = 4;
    public static final int COL_3D = 4;
    public static final int COL_ARGPER = 4;
    public static final int COL_FOV = 5;
    public static final int COL_LAN = 5;
    public static final int COL_SYMBOL = 5;
    public static final int COL_MAG = 6;
    public static final int COL_INC = 6;
    public static final int COL_MYTH = 6;
    public static final int COL_OTYPE = 6;
    public static final int COL_SPECTRUM = 6;
    public static final int COL_TYPE = 7;
    public static final int COL_COMMAG = 7;
    public static final int COL_CONNECT = 7;
    public static final int COL_MESSIER = 7;
    public static final int COL_STARABSMAG = 7;
    public static final int COL_COMNAME = 8;
    public static final int COL_IMAGEPOINTS = 8;
    public static final int COL_STARBAYER = 8;
    public static final int COL_STRINGDATA = 8;
    public static final int COL_STARFLAM = 9;
    public static final int COL_STARSIZE = 10;
    public static final int COL_STARHR = 11;
    public static final int COL_PHASE = 15;
    public static final int COL_PHASEANGLE = 16;
    public static final int COL_ELONG = 17;
    public static final int COL_GEODIST = 18;
    public static final int COL_HELIODIST = 19;
    public static final int COL_EPITCH = 20;
    public static final int COL_COLOR = 21;

    // Field indices
    public static final int FIELD_IDX_X = 0;
    /**
     * These field indices form a contiguous range 0 to 5, unlike the COL_ values. X, Y, Z and DIST
     * sit one lower than COL_X, COL_Y, COL_Z and COL_DIST (1 to 4), while MAG and FOV swap order:
     * 4 and 5 here against COL_MAG 6 and COL_FOV 5. No fixed offset converts one set into the
     * other.
     */
    public static final int FIELD_IDX_Y = 1;
    public static final int FIELD_IDX_Z = 2;
    public static final int FIELD_IDX_DIST = 3;
    public static final int FIELD_IDX_MAG = 4;
    public static final int FIELD_IDX_FOV = 5;

    public static final float LOUD_TRESHHOLD = 4000.0f;
    public static final float MIC_SENSITIVIY = 0.03f;
    public static final int ZOOM_DELAY_COUNT = 3;

    /**
     * Mode codes are not contiguous: 0 to 5 are used, then 9, 10 and 12 to 15, leaving 6 to 8 and
     * 11 unassigned. A mode number therefore cannot be assumed to fall in a dense range.
     */
    public static final int kModeStarter = 0;
    public static final int kModeDiscovery = 1;
    public static final int kModeExpert = 2;
    public static final int kModeMythology = 3;
    public static final int kModeDeepSky = 4;
    public static final int kModeQuiz = 5;
    public static final int kMode3D = 9;
    public static final int kModeStarmap = 10;
    public static final int kModeCalibration = 12;
    public static final int kModeTest = 13;
    public static final int kModeEllipsoidFit = 14;
    public static final int kModeEyeCalibration = 15;


    // Constants for the menu position
    public static final int kMenuAnimationDirectionNone = 0;
    /**
     * The direction values are signed, +1 for left to right, -1 for right to left and 0 for none.
     * Multiplying a distance or speed by one of them flips or zeroes its sign.
     */
    public static final int kMenuAnimationDirectionLeftToRight = 1;
    public static final int kMenuAnimationDirectionRightToLeft = -1;

    /**
     * Statuses ascend from -1 to 3 in the order threshold, hold, slow, normal, fast. Numeric
     * comparisons between them follow that order.
     */
    public static final int kMoveStatusTreshhold = -1;
    public static final int kMoveStatusHold = 0;
    public static final int kMoveStatusSlow = 1;
    public static final int kMoveStatusNormal = 2;
    public static final int kMoveStatusFast = 3;

    public static final float kMenuMoveSpeed = 9.0f;
    public static final float kMenuSwitchSpeed = 10.0f;
    /**
     * Calls degreesToRadians during class initialization, before M_PI is declared further down.
     * This works only because M_PI is a compile-time constant, which Java assigns before running
     * static initializers. If M_PI stopped being a constant expression, this and the later
     * degreesToRadians initializers would read 0 and come out as 0. 35 degrees gives about 0.6109
     * radians.
     */
    public static final float kMenuActivationAngle = degreesToRadians(35.0f);
    public static final float kMenuPointerWidth = 30.0f;
    public static final float kMenuPointerHeight = 30.0f;
    public static final float kMenuPointerSensitivityX = 400.0f;
    public static final float kMenuPointerSensitivityY = 150.0f;
    /**
     * This is a separate literal, not computed from kMenuPointerSensitivityY. Changing the Y
     * sensitivity therefore requires updating this value by hand.
     */
    public static final float kMenuPointerSensitivityYSquared = 22500.0f; // square, i.e., 150*150
    public static final float kMenuAnimationOutBorder = 0.6f;
    public static final float kMenuLabelWidth = 110.0f;
    public static final float kMenuLabelHeight = 30.0f;
    public static final float kMenuEntryFontSize = 10.0f;
    public static final float kMenuHeaderFontSize = 20.0f;
    public static final float kMenuHeaderWidth = 200.0f;
    public static final float kMenuHeaderHeight = 30.0f;
    public static final float kMenuHeaderTop = 55.0f;
    public static final float kMenuFrameWidth = 120.0f;
    public static final float kMenuFrameHeight = 50.0f;
    public static final float kMenuArrowbackSize = 20.0f;

    // max waiting time in milliseconds for menu selection
    public static final float kMenuMaxWaitCounterMillis = 1500.0f;

    // Other general constants
    public static final float kScreenTextFontSize = 30.0f;
    public static final float kScreenNewsLabelFontSize = 25.0f;
    public static final float kScreenLabelFontSize = 30.0f;
    public static final float kScreenInfoLabelFontSize = 22.0f;
    public static final float kAnimDurationSeconds = 10.0f;
    /**
     * 3 degrees is about 0.05236 radians. kObjectCircleSize and kTinyCircleSize below are both
     * about 0.03491 radians, from 2 degrees.
     */
    public static final float kAlignmentCircleSize = degreesToRadians(3.0f);
    public static final float kObjectCircleSize = degreesToRadians(2.0f);
    public static final float kTinyCircleSize = degreesToRadians(2.0f);
    public static final float kAlignmentHoldTime = 1.0f;
    public static final float kAlignmentStarsMagnitudeLimit = 2.9f;
    public static final float kCalibrationStarMagnitudeLimit = 2.2f;
    public static final float kCalibrationObjectCenterTime = 3.0f;
    /**
     * Stores a squared angle rather than an angle. 1.5 degrees is about 0.02618 radians, and
     * squaring it in double through Math.pow before casting gives about 0.000685. It is only
     * meaningful against squared radian values.
     */
    public static final float kCenterCircleRadiusRAD2 = (float) Math.pow(degreesToRadians(1.5f), 2.0);
    /**
     * 0.5 degrees is about 0.008727 radians. kTargetCrossSize below matches kAlignmentCircleSize
     * at about 0.05236.
     */
    public static final float kConstellationLineClearSpaceInRAD = degreesToRadians(0.5f);
    public static final float kTargetCrossSize = degreesToRadians(3.0f);
    public static final float kConstellationSelectionHoldTime = 0.4f;
    public static final float kSearchAutoDeactivation = 30.0f;
    public static final float kObjectSelectionHoldTime = 1.0f;
    public static final float kAlphaObjectInfo = 0.7f;


    /**
     * The two per-millimetre factors hold the same value. Being separate fields, each can be
     * changed without affecting the other.
     */
    public static final float kRadianPerMillimeterStargazer = 0.013962634f;
    public static final float kRadianPerMillimeterSeer = 0.013962634f;
    public static final float kDeviceMovingSensitivity = 0.01f;
    public static final float kDeviceMovingSlowMoveSensitivity = 0.1f;
    public static final float kFastRotationSensitivity = 20.0f;
    /**
     * The cast applies to 200 before the multiplication, so the product is computed in float and
     * equals 10000.0.
     */
    public static final float kFastAccelerationSensitivity = (float) 200 * 50;
    public static final float kGyroTresholdSensitivity = 0.0002f;
    public static final float kObjectZoomHoldTime = 2.2f;
    /**
     * 40 degrees per second is about 0.698 radians per second. Comparing this against a rate in
     * radians needs a conversion first.
     */
    public static final float kTrackingModeAutoSwitchRotationRate = 40.0f; //degrees/sec
    public static final float kInfoStarMagnitudeLimit = 4.0f;
    public static final float kMythologyDisplayRadiusDegrees2 = 0.019495515f;
    public static final float kGuidanceAudioObjectMagnitude = 4.0f;
    public static final float kGuidanceAudioFrequencyShift = 1000.0f;  // #AudioGuidanceSignal is shifted around 1000Hz
    /**
     * 40 milliseconds between updates gives 25 updates per second.
     */
    public static final int kCalcUpdateInterval = 40;           // Millis between updates
    /**
     * Both limits are floats holding whole milliseconds, and the minimum of 250 stays below the
     * maximum of 1500.
     */
    public static final float UTTERANCE_MIN_TIME = 250;  // 250 ms as minimum waiting time for speech engine
    public static final float UTTERANCE_MAX_TIME = 1500; // 1500 ms as maximum waiting time for speech engine

    /**
     * The default of 61 lies inside the range 52 to 78 set by the two fields below. When changing
     * any of the three, keep the default between kEyeDistanceMin and kEyeDistanceMax.
     */
    public static final float kEyeDistanceDefault = 61.0f;
    public static final float kEyeDistanceMin = 52.0f;
    public static final float kEyeDistanceMax = 78.0f;

    // Audio files and help keys
    public static String kIntroSoundFilename = "Aliens.mp3";

    /**
     * Audio entries come in pairs: an .mp3 file name and a help key. The help key is not always
     * the file name without its extension; for example, kQuizIntroductionFilename is QuizModus.mp3
     * while kQuizIntroductionHelp is QuizIntroductionHelp.
     */
    public static String kIntroduction1Filename = "Introduction1.mp3";
    public static String kIntroduction1Help = "Introduction1";
    public static String kIntroduction2Filename = "Introduction2.mp3";
    public static String kIntroduction2Help = "Introduction2";

    public static String kMenuIntroduction1Filename = "MenuIntroduction1.mp3";
    public static String kMenuIntroduction1Help = "MenuIntroduction1";
    public static String kMenuIntroduction2Filename = "MenuIntroduction2.mp3";
    public static String kMenuIntroduction2Help = "MenuIntroduction2";

    public static String kQuizIntroductionFilename = "QuizModus.mp3";
    public static String kQuizIntroductionHelp = "QuizIntroductionHelp";
    public static String kQuizSuccessFilename = "QuizSuccess.mp3";
    public static String kQuizFailure1Filename = "Quiz1Try.mp3";
    public static String kQuizFailure2Filename = "Quiz2Try.mp3";
    public static String kQuizFailureFinalFilename = "QuizFinalFailure.mp3";
    public static String kQuizFailureFinal2Filename = "QuizFinalFailure2.mp3";
    public static final float kQuizHoldTimeSeconds = 2.0f;
    public static final int kQuizLevelEasy = 1;
    public static String kShakeHelpFilename = "CancelAudio.mp3";

    public static String kAppWasUsed = "AppWasUsed";

    public static String kScreenCalibrationFinishedFilename = "CalibrationFinished.mp3";
    public static String kScreenCalibrationFinishedHelp = "ScreenCalibrationFinishedHelp";
    public static String kStarCalibrationWasDone = "StarCalibrationWasDone";
    public static String kEyeCalibrationWasDone = "EyeCalibrationWasDone";
    public static String kAltitudeCalibrationFilename = "AltitudeCalibration.mp3";
    public static String kAltitudeCalibrationHelp = "AltitudeCalibrationHelp";
    public static String kInclinationCalibrationFilename = "InclinationCalibration.mp3";
    public static String kInclinationCalibrationHelp = "InclinationCalibrationHelp";
    public static String kEyeCalibrationHelp = "EyeCalibrationHelp";

    public static String kMovieWasShown = "MovieWasShown";
    public static String kShakeHelp = "ShakeHelp";
    public static String kGyroCalibration_preference = "gyrocalibration_preference";
    public static String kStarCalibration_preference = "starCalibration_preference";
    public static String kInclinationCalibration_preference = "inclinationcalibration_preference";
    public static final int kNumberOfObjectsForCalibration = 3;
    /**
     * The catalogue choices rise from 0 for normal through 1 for medium to 2 for all.
     */
    public static final int kStarCatalogueNormal = 0;
    public static final int kStarCatalogueMedium = 1;
    public static final int kStarCatalogueAll = 2;
    public static final float kStarSizeFactor = 1.5f;
    public static final float kStarDrawAsPointMagnitude = 5.0f;


    public static final int kNormalCanvasInclinationPixel = 12;

    public static final float fourPiSigma = 7.126389e-07f;
    public static final int kZoomToObjectStayTimeCycles = 120;  // Number of cycles an object is shown single zoomed  before zoomed back

    public static final float kDefaultDeviceAltitudeCorrection = 0.03f;
    public static final float kMaxAltitudeCorrection = 0.03f;
    public static final float kMaxAzimuthCorrection = 0.34f;
    /**
     * 0.68 is twice kMaxAzimuthCorrection (0.34) but is written as a literal, so it does not
     * follow changes to that field.
     */
    public static final float kMaxCalibrationAzimuthCorrection = 0.68f;
    public static final float kMaxAmbiguousAzimuth = 0.51f;
    /**
     * Both derived limits follow their source fields automatically. With kMaxAltitudeCorrection
     * and kDefaultDeviceAltitudeCorrection both at 0.03, this is 0.06 and the next one is (0.03 +
     * 0.03) * 1.5 = 0.09.
     */
    public static final float kMaxAmbiguousAltitude = kMaxAltitudeCorrection * 2.0f;
    public static final float kMaxcalibrationAltitudeCorrection = (kDefaultDeviceAltitudeCorrection + kMaxAltitudeCorrection) * 1.5f;
    public static final float kTresholdForSIN = 0.040000003f;
    public static final float kTiltOffsetFactor = 30.0f;                    // Factor between magnetic and gravitation-vector. bigger values create less tilting, small values more

    /**
     * kHashDecBounds is a separate literal and not computed from kHashGridDegrees. Changing the
     * grid to 15 degrees, for example, means also setting this to 6 (90 / 15).
     */
    public static final long kHashDecBounds = 9L;   // Dec 90 divided by kHashGridDegrees
    public static final float kHashGridDegrees = 10.0f;   // Size of the Hashgrid in degrees. This value must be a divisor of Dec 90.

    public static final int kScreenCalibrationSensitivity = 100;

    public static String kSpeechEngineIsAvailable = "SpeechEngineIsAvailable";

    public static String kGyroMissingWarningWasDisplayed = "GyroMissingWarningWasDisplayed";

    public static final String kWaitForWritePermissionResponse = "WaitForWritePermissionResponse";

    public static final int kDefaultStarImageType = 4;

    /**
     * lj2au and au2lj are reciprocals: 63241.08 times 1.5812508e-05 is about 1.0000. Converting
     * one way and back returns the input up to float rounding.
     */
    public static final float lj2au = 63241.08f;		// Conversion factor from lightyears to Astronomical Units.
    public static float au2lj = 1.5812508e-05f;		// Conversion factor from Astronomical Units to lightyears.
    /**
     * The literal has more digits than a float keeps (about seven significant digits), so the
     * stored value is rounded. lj2mkm divides it by one million, giving about 9.46073e6.
     */
    public static final float lj2km = 9460730472580.8f; 		// Conversion factor from lightyears to kilometers.
    public static final float lj2mkm = lj2km / 1.0e6f ; 		// Conversion factor from lightyears to million kilometers.
    /**
     * lj2kpc is exactly 1000 times lj2mpc, since one megaparsec is 1000 kiloparsecs.
     */
    public static final float lj2mpc = 3.066079e-07f;		// Conversion factor from lightyears to megaparsecs.
    public static final float lj2kpc = 3.066079e-04f;		// Conversion factor from lightyears to kiloparsecs.
    /**
     * All year-based factors assume 365 days with no leap days: 365 * 24 = 8760 hours, times 60 =
     * 525600 minutes, times 60 = 3.1536e7 seconds, and times 1000 = 3.1536e10 milliseconds. They
     * are separate literals, so changing daysPerYear does not update the others.
     */
    public static final float daysPerYear = 365.0f;
    public static final float hoursPerYear = 8760.0f;
    public static final float minutesPerYear = 525600.0f;
    public static final float secondsPerYear = 3.1536e7f;
    public static final float milliSecondsPerYear = 3.1536e10f;

    public static String kStarDataFilename = "hip_stars_Mag";
    public static String kConstellationDataFilename = "constellations.txt";
    public static String kCometDataFilename = "comets.txt";
    public static String kSatelliteDataFilename = "satellites.txt";
    public static String kSatelliteStationsDataFilename = "stations.txt";
    public static String kDeepSkyObjectsDataFilename = "skyObjects.txt";
    public static String kNGCCatalogueDataFilename = "ngcCatalogue.txt";
    public static String kScreenCalibrationFilename = "ScreenCalibration.mp3";
    public static String kScreenCalibrationHelp = "ScreenCalibrationHelp";
    public static String kScreenCalibrationConfirmationFilename = "ScreenCalibrationConfirmation.mp3";
    public static String kScreenCalibrationConfirmationHelp = "ScreenCalibrationConfirmationHelp";

    /**
     * Each value is rounded to float, so M_PI is about 3.1415927 and differs slightly from
     * Math.PI. Because these are casts and arithmetic on Math.PI, they stay compile-time
     * constants, which the earlier degreesToRadians initializers rely on. Keep M_PI a constant
     * expression.
     */
    public static final float M_PI = (float) Math.PI;
    public static final float M_PI_2 = (float) Math.PI / 2.0f;
    public static final float M_PI_4 = (float) Math.PI / 4.0f;
    public static final float M_2PI = (float) Math.PI * 2.0f;
    /**
     * dRAD2DEG is about 57.29578 degrees per radian. dRAD2DEG2 divides by 2π instead of π and is
     * half of it, about 28.64789. kDEGMIN2RAD converts arcminutes to radians, about 2.9089e-4 per
     * arcminute.
     */
    public static final float dRAD2DEG = 180.0f / M_PI;
    public static final float dRAD2DEG2 = 180.0f / (M_PI * 2);
    public static final float kDEGMIN2RAD = ((M_PI / 180.0f) / 60.0f);


    public static final String kWaitForCheckSpeechResponse = "WaitForCheckSpeechResponse";
    public static final String kUserDeniedWritePermission = "UserDeniedWritePermission";

    // Preferences
    public static String kEyeCalibrationHint = "EyeCalibrationHint";
    /**
     * Each key's exact text is what identifies the stored value. Changing a string here leaves any
     * value already stored under the old text unread. These keys are lowercase with a _preference
     * suffix, unlike capitalized keys such as kStarCalibrationWasDone.
     */
    public static String kVersion_preferences_key = "version_preference_key";
    public static String kVersion_preference = "version_preference";
    public static String kPlayintro_preference = "playintro_preference";
    public static String kBothEyes_preference = "botheyes_preference";
    public static String kUseSeerARHeadset_preference = "useseer_preference";
    public static String kAltitudeCorrection_preference = "altitudeCorrection_preference";
    public static String kMarsianer_preference = "marsianer_preference";
    public static String kEyeDistance_preference = "eyedistance_preference";
    public static String kStereoEffect_preference = "stereo_preference";
    public static String kAlignAtDaytime_preference = "alignAtDaytime_preference";
    public static String kStarsync_preference = "starsync_preference";
    public static String kUseMagGrav_preference = "useMagGrav_preference";
    public static String kScaleScreenFactor_preference = "scaleScreenFactor_preference";
    public static String kScreenBrightness_preference = "screenBrightness_preference";
    public static String kScreenCalibration_preference = "screencalibration_preference";
    public static String kAlphaLabels_preference = "alphaLabel_preference";
    public static String kAlphaDeepSky_preference = "alphaDeepSky_preference";
    public static String kAlphaStars_preference = "alphaStar_preference";
    public static String kAlphaConstellationLines_preference = "alphaLine_preference";
    public static String kAlphaMythology_preference = "alphaMythology_preference";
    public static String kWikiaudio_preference = "wikiaudio_preference";
    public static String kLefteye_preference = "lefteye_preference";
    public static String kEllipsoidFit_preference = "ellipsoidFit_preference";
    public static String kShowCompassDebugInfo_preference = "showCompassDebugInfo_preference";
    public static String kGeoLatitude_preference = "geoLatitude_preference";
    public static String kGeoLongitude_preference = "geoLongitude_preference";

    public static String kGuidanceAudio_preference = "guidanceaudio_preference";
    public static String kGuidanceAudioLevel_preference = "guidanceaudiolevel_preference";
    public static String kGuidanceAudioSpeed_preference = "guidanceaudiospeed_preference";
    public static String kResetHelpAudio_preference = "resetIntros_preference";
    public static String kSearchAllPreference = "searchall_preference";
    public static String kMediaServer_preference = "mediaserver_preference";
    public static String kCometServer_preference = "cometserver_preference";
    public static String kSatelliteServer_preference = "satelliteserver_preference";

    public static String kMeteor_preference = "meteor_preference";
    public static String kSkyViewWasOnBefore = "SkyViewWasOnBefore";

    public static String kFavoriteEyeSelected = "FavoriteEyeSelected";

    // Object types for searching
    public static String kTypeStar = "STR";
    /**
     * The eleven object type codes are distinct three-letter uppercase strings.
     */
    public static String kTypeConstellation = "CON";
    public static String kTypeNGCObject = "NGC";           // NGC Catalogue
    public static String kTypeMoon = "MOO";
    public static String kTypePlanet = "PLT";
    public static String kTypeSpecial = "SPE";
    public static String kTypeSatellite = "SAT";
    public static String kTypeComet = "CMT";
    public static String kTypeDeepSkyObject = "DSO";
    public static String kTypeMeteor = "MET";
    public static String kTypeAsteroid = "AST";


    // SkyObjectSubTypes for searching
    public static String koTypeStar = "Star";
    /**
     * Sub-type values vary in length and case, from Dbl to the all-lowercase unknown. Only the
     * exact text of each value identifies the sub-type.
     */
    public static String koTypeDbl = "Dbl";              // Double-/Multiple star
    public static String koTypeTpl = "Tpl";              // Triple star
    public static String koTypeAst = "Ast";              // Asterism
    public static String koTypeOpCl = "OfSH";            // Open (galactic) star cluster
    public static String koTypeGlCl = "KuSH";            // Globular (galactic) star cluster
    public static String koTypeGal = "Gal";              // Galaxy
    public static String koTypeBaSpiG = "BaSpiG";        // Barred spiral galaxy
    public static String koTypeLenG = "LenG";            // Lenticular galaxy
    public static String koTypeIrrG = "IrrG";            // Irregular galaxy
    public static String koTypeDiNb = "DiNb";            // Diffuse nebula (includes HII regions, reflection nebulae)
    public static String koTypeDkNb = "DkNb";            // Dark nebula
    public static String koTypePlNb = "PlNb";            // Planetary nebula
    public static String koTypeSuNo = "SuNo";            // Supernova remnants
    public static String koTypeEllG = "EllG";            // Elliptical galaxy
    public static String koTypeSpiG = "SpiG";            // Spiral galaxy
    public static String koTypeKnot = "Knot";
    public static String koTypeEmNb = "EmNb";
    public static String koTypeUnknown = "unknown";

    // Names of planets for search and info function
    public static String kSun = "SUN";
    /**
     * The body names are uppercase and include the Sun, Moon and Pluto alongside the planets.
     */
    public static String kMercury = "MERCURY";
    public static String kVenus = "VENUS";
    public static String kMoon = "MOON";
    public static String kMars = "MARS";
    public static String kJupiter = "JUPITER";
    public static String kSaturn = "SATURN";
    public static String kUranus = "URANUS";
    public static String kNeptune = "NEPTUNE";
    public static String kPluto = "PLUTO";

    public static String kLastISSWarningTimeStamp = "LastISSWarningTimeStamp";

    // Settings
    public static String kPlayAudioStarname = "PlayAudioStarname";
    public static String kPlayAudioDeepSkyObjects = "PlayAudioDeepSkyObjects";
    public static String kPlayAudioConstellationName = "PlayAudioConstellationName";
    public static String kPlayAudioConstellationDescription = "PlayAudioConstellationDescription";
    public static String kPlayAudioBackgroundMusic = "PlayAudioBackgroundMusic";
    public static String kPlayAudioMythology = "PlayAudioMythology";
    public static String kAudioTypeInfo = "AUDIO_TYPE_INFO";
    public static String kStarImageType = "StarImageType";

    public static String kShowSatellites = "ShowSatellites";
    public static String kShowStars = "ShowStars";
    public static String kShowPlanets = "ShowPlanets";
    public static String kShowConstellations = "ShowConstellations";
    public static String kShowSkyObjects = "ShowSkyObjects";
    public static String kShowComets = "ShowComets";
    public static String kShowConstellationName = "ShowConstellationName";
    public static String kShowConstellationNameLatin = "ShowConstellationNameLatin";
    public static String kShowConstellationLines = "ShowConstellationLines";
    public static String kShowConstellationArt = "ShowConstellationArt";
    public static String kShowPlanetName = "ShowPlanetName";
    public static String kShowInvisiblePlanets = "ShowInvisiblePlanets";
    public static String kShowStarName = "ShowStarName";
    public static String kShowStarColor = "ShowStarColor";
    public static String kShowStarAll = "ShowStarAll";
    public static String kShowStarMag8 = "ShowStarMag8";
    public static String kShowSkyObjectName = "ShowSkyObjectName";
    public static String kShowSkyObjectNGCALL = "ShowSkyObjectNGCALL";
    public static String kShowSatelliteName = "ShowSatelliteName";
    public static String kShowCometName = "ShowCometName";
    public static String kShowEquatorialGrid = "ShowEquatorialGrid";
    public static String kShowHorizontalGrid = "ShowHorizontalGrid";
    public static String kShowObjectInfo = "ShowObjectInfo";
    public static String kShowStarImageInInfo = "ShowStarImageInInfo";
    public static String kShowStarInfo = "ShowStarInfo";
    public static String kShowInfoForAllStars = "ShowStarInfoForAll";
    public static String kShowSpecialName = "ShowSpecialName";
    public static String kShowSpecials = "ShowSpecials";
    public static String kToggleMagCorrection = "ToggleMagCorrection";
    public static String kSettingLastActiveMode = "lastActiveMode";

    // Search menu
    public static String MENU_ITEM_TYPE_SEARCH = "SEARCH";
    public static String MENU_ITEM_TYPE_CALIBRATIONLIST = "CALIBRATIONLIST";

    public static String SEARCH_STAR = "SEARCH_STAR";
    public static String SEARCH_CONSTELLATION = "SEARCH_CONSTELLATION";
    public static String SEARCH_DSO = "SEARCH_DSO";
    public static String SEARCH_PLANET = "SEARCH_PLANET";
    public static String SEARCH_SATELLITE = "SEARCH_SATELLITE";
    public static String SEARCH_COMET = "SEARCH_COMET";


    // ScreenBrightness
    public static String kScreenBrightnessDarkString = "ScreenBrightnessDark";
    public static String kScreenBrightnessSmallCityString = "ScreenBrightnessSmallCity";
    public static String kScreenBrightnessBigCityString = "ScreenBrightnessBigCity";
    public static String kScreenBrightnessRuralString = "ScreenBrightnessRural";

    /**
     * Each brightness name string pairs with the value sharing its middle part. By value the
     * levels run dark 0.01, rural 0.05, small city 0.2 and big city 0.3, which differs from the
     * declaration order.
     */
    public final static float kScreenBrightnessDarkValue = 0.01f;
    public final static float kScreenBrightnessSmallCityValue = 0.2f;
    public final static float kScreenBrightnessRuralValue = 0.05f;
    public final static float kScreenBrightnessBigCityValue = 0.3f;
    public final static String kSavedScreenBrightness = "SavedScreenBrightness";

    // Settings
    public static String kSettings = "Settings";
    public static String kSettingNews = "newsForVersion";

    // Gyroscope offset settings
    public static String kSettingOffsetX = "OffsetX";
    public static String kSettingOffsetY = "OffsetY";
    public static String kSettingGyroShiftX = "GyroShiftX";
    public static String kSettingGyroShiftY = "GyroShiftY";
    public static String kSettingGyroShiftZ = "GyroShiftZ";
    public static String kSettingTiltOffset = "TiltOffset";


    // Settings for iab
    public static String kSettingLicenseIsValid = "LicenseIsValid";

    public final static float kInfoFrameSpeed = 1.2f;

    public final static float kInfoFrameWidth = 100;
    public final static float kInfoFrameHeight = 180;
    public final static float kInfoFrameImageWidth = 70;

    public final static float kInfoLabelFontSize = 11;
    public final static int kInfoTextStayCycles = 120;

    /**
     * Each zoom sequence has its own phase codes, each starting at 0 for stop. The info frame and
     * label sequences use four phases: stop, forward, zoomed and backward. Zoom-to-object uses
     * five, with FinishedAudio between Finished and Backward. The same number therefore names a
     * different phase in each set; for example, 3 is backward for labels but FinishedAudio for
     * objects.
     */
    public final static int kZoomInfoFramePhaseStop = 0;
    public final static int kZoomInfoFramePhaseForward = 1;
    public final static int kZoomInfoFramePhaseZoomed = 2;
    public final static int kZoomInfoFramePhaseBackward = 3;
    public final static int kZoomToObjectPhaseStop = 0;
    public final static int kZoomToObjectPhaseForward = 1;
    public final static int kZoomToObjectPhaseFinished = 2;
    public final static int kZoomToObjectPhaseFinishedAudio = 3;
    public final static int kZoomToObjectPhaseBackward = 4;
    public final static int kZoomLabelPhaseStop = 0;
    public final static int kZoomLabelPhaseForward = 1;
    public final static int kZoomLabelPhaseZoomed = 2;
    public final static int kZoomLabelPhaseBackward = 3;
    public final static float kZoomToObjectSpeed = 0.05f;
    public final static float kZoomLabelMaxZoomFactor = 8.0f;
    public final static float kZoomLabelSpeed = 1.2f;
    public final static int kZoomLabelStayCycles = 5;
    public final static float kZoomImageScaleFactor = 0.4f;


    /**
     * License statuses run from 1 to 5, so 0 corresponds to none of them.
     */
    public final static int kLicenseValid = 1;
    public final static int kLicenseInvalid = 2;
    public final static int kLicenseExpired = 3;
    public final static int kLicenseReplyUnknown = 4;
    public final static int kLicenseServerUnavailable = 5;
    public static final float kObjectInfoFrameHoldTime = 0.5f;
    public final static float kMagnitudeDistanceFactor = 0.1f;

    /**
     * Multiplies by M_PI before dividing by 180, in float arithmetic. For example, 35 gives
     * 3.1415927 * 35 / 180 ≈ 0.61087. Negative and out-of-range inputs convert linearly without
     * wrapping.
     */
    public static float degreesToRadians(float x) {

        return (M_PI * x / 180.0f);

    }

    /**
     * Inverse of degreesToRadians using the same float M_PI. For example, 0.61087 gives back about
     * 35, and a round trip matches the input up to float rounding.
     */
    public static float radiansToDegrees(float x) {

        return (180.0f * x / M_PI);

    }

}
