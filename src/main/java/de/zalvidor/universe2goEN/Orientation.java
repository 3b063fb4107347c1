/*
 * Fuses Android gravity or accelerometer, magnetometer and gyroscope readings into a device
 * attitude and maps the view direction into horizontal and equatorial sky coordinates. Readings
 * arrive by one of two routes. This object can listen directly (SENSOR_ORIENTATION mode, via
 * SensorManager.getOrientation), or SensorThread's listener can take them; that listener smooths
 * them, keeps a mag/grav yaw-altitude-roll and runs a gradient-descent quaternion filter. At a
 * fixed interval, updatePositionVariables picks the attitude source and rebuilds the
 * canvas-to-horizontal-to-equatorial matrix chain from latitude and sidereal time. It then applies
 * azimuth and altitude corrections learnt from star calibration points. A magnetometer ellipsoid
 * fit and a view lock share this path, results leave through static getters and
 * OrientationCallback, and nearly all state is static, with scratch arrays that any call may
 * overwrite.
 */
package de.zalvidor.universe2goEN;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import de.zalvidor.universe2goEN.data.CalibrationPoint;
import de.zalvidor.universe2goEN.global.Constants;
import de.zalvidor.universe2goEN.tools.MathHelper;
import de.zalvidor.universe2goEN.tools.MatrixUtils;
import de.zalvidor.universe2goEN.tools.Rlog;
import de.zalvidor.universe2goEN.tools.TimeHelper;
import de.zalvidor.universe2goEN.tools.UtilHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * Implements SensorEventListener for the direct-listener route registered by startSensors; the
 * filter route uses the inner MySensorListener on SensorThread instead. Because nearly every field
 * is static, any instance (including one built with the public constructor beside getInstance)
 * reads and writes the same arrays.
 */
public class Orientation implements SensorEventListener {
    /**
     * Created lazily by the first getInstance call; the Context passed then supplies the delegate
     * and SensorManager kept from then on.
     */
    private static Orientation instance;

    private String TAG = "RDEBUG" + getClass().getSimpleName();
    private final float[] accelerometerReading = new float[3];
    private final float[] magnetometerReading = new float[3];
    private final float[] gyroscopeReading = new float[3];
    /**
     * Filled by SensorManager.getRotationMatrix in updateOrientationAngles; nine entries select
     * the 3x3 form, which getOrientation then reads.
     */
    private final float[] rotationMatrix = new float[9];
    /**
     * Azimuth, pitch and roll in radians as returned by SensorManager.getOrientation, before
     * updateOrientationAngles remaps them into yprMagGrav.
     */
    private final float[] orientationAngles = new float[3];
    private SensorManager mSensorManager;
    /**
     * Last magnetometer accuracy reported to either listener; the listeners only log when the
     * value actually changes.
     */
    private int mLastAccuracy;

    /**
     * While true, correction limits switch to the calibration constants and set points beyond the
     * normal limits are still accepted up to those. The rotation-rate switch into quaternion
     * tracking is also suppressed.
     */
    public static boolean isCalibrationMode;
    private boolean isViewBelowHorizon;
    private static boolean hasRealPosition;
    private static boolean hasGyro;
    private static boolean isStarmapMode;

    /**
     * QUATERNION draws from the filter quaternion, while MAGGRAV and SENSOR_ORIENTATION draw from
     * yprMagGrav (see updatePositionVariables). EXTERNAL sets every blending gain of the thread
     * listener to 1, so readings pass through unsmoothed.
     */
    static final public int TRACKING_MODE_QUATERNION = 0;
    static final public int TRACKING_MODE_MAGGRAV = 1;
    static final public int TRACKING_MODE_EXTERNAL = 2;
    static final public int TRACKING_MODE_SENSOR_ORIENTATION = 3;

    /**
     * Static altitude tilt found by calibration, applied as a rotation about an axis placed at
     * azimuth staticAltitudeCorrectionAz and held in rotationMatrixAltSCH.
     */
    private static float staticAltitudeCorrection;
    private static float staticAltitudeCorrectionAz;

    /**
     * Quaternion state used by filter_update and update. The quaternion array holds the same
     * values shifted by one place: quaternion[0..2] = SEq_2..SEq_4 and quaternion[3] = SEq_1.
     */
    private float SEq_1, SEq_2, SEq_3, SEq_4;
    /**
     * Set when MAGGRAV is requested. updateCorrectionMatrices then fades the corrections toward
     * the gap between the mag/grav and quaternion attitudes, and changes trackingMode only once
     * that gap drops below 0.05 rad.
     */
    private boolean switchTrackingToMagGrav;
    private TimeHelper povUpdateTimeStamp;
    /**
     * Milliseconds accumulated while the rotation rate stays under kDeviceMovingSensitivity; any
     * faster motion resets it, and getPositionHoldTime reports it in seconds.
     */
    private long _positionHoldTime;
    private TimeHelper lockTimeStamp;
    private TimeHelper unlockTimeStamp;
    /**
     * When true, checkPointOfViewMovement drops the lock on the first rotation once the lock is
     * more than 500 ms old.
     */
    private boolean autoUnlockLockedPointOfView;

    /**
     * Device-specific altitude offset in radians; setAltitudeDeviceCorrection turns it into
     * rotationMatrixYDC, which headset mode folds into the sensor-to-view matrix.
     */
    private float altitudeDeviceCorrection;

    private static int trackingMode;

    /**
     * Viewing direction in canvas coordinates; multiplying it by the canvas-to-equatorial matrices
     * yields the raw and corrected view points.
     */
    private static final float[] canvasPointOfViewVector = {0,0,1};

    /**
     * In the thread route, gyroRaw is the event value, gyro is that value rotated by
     * rotationMatrixS2V plus gyroShift, and gyroDamped is an exponential average of gyro. The
     * direct listener writes unrotated values into gyro and gyroDamped instead.
     */
    private static final float[] gyro = new float[3];
    private static final float[] gyroRaw = new float[3];
    private static final float[] gyroDamped = new float[3];
    private static final float[] gyroShift = new float[3];

    /**
     * acc and mag are the smoothed view-frame vectors fed to filter_update and magGrav2ypr. The
     * *Damped copies blend the newest reading back in with a motion-dependent weight, and
     * accRaw/magRaw keep the event values (accRaw negated).
     */
    private static final float[] acc = new float[3];
    private static final float[] accRaw = new float[3];
    private static final float[] accDamped = new float[3];
    private static final float[] mag = new float[3];
    private static final float[] magDamped = new float[3];
    private static final float[] magRaw = new float[3];

    /**
     * Raw z value of the last gravity event, read by isDeviceHeadingDown; only the thread listener
     * sets it.
     */
    private static float deviceZ = 0;

    /**
     * Scratch buffers shared by static and instance methods. Any call may overwrite them, so their
     * contents are only meaningful right after the call that filled them.
     */
    private static final float[] tmpSensorValues = new float[3];
    
    private static final float[] quaternion = new float[4];
    private static final float[] quaternionCopy = new float[4];

    private static final float[] tmpPolar = new float[2];
    private static final float[] tmpVec3 = new float[3];
    private static final float[] tmpVec3_1 = new float[3];
    private static final float[] tmpVec3_2 = new float[3];
    private static final float[] tmpMat = new float[9];
    private static final float[] tmpMat1 = new float[9];
    private static final float[] tmpMat2 = new float[9];
    private static final float[] tmpQuat = new float[4];
    private static final float[] tmpYPR = new float[3];
    private static final float[] tmpDeltas = new float[3];

    private TimeHelper calcUpdateTimeStamp;
    /**
     * Names read X2Y: multiplying a vector given in frame X yields it in frame Y, as the product
     * chains in setRotationMatrices show. The _Corrected variants also contain the azimuth and
     * altitude correction rotations.
     */
    private static final float[] rotationMatrixE2CA = new float[9];
    private static final float[] rotationMatrixCA2E = new float[9];
    private static final float[] rotationMatrixE2CA_Corrected = new float[9];
    private static final float[] rotationMatrixCA2E_Corrected = new float[9];
    private static final float[] rotationMatrixH2CA = new float[9];
    private static final float[] rotationMatrixCA2H = new float[9];
    private static final float[] rotationMatrixH2CA_Corrected = new float[9];
    private static final float[] rotationMatrixCA2H_Corrected = new float[9];
    private static final float[] rotationMatrixCA2S = new float[9];
    private static final float[] rotationMatrixS2V = new float[9];
    private static final float[] rotationMatrixCA2V = new float[9];

    /**
     * Fixed axis permutations whose entries are only 0 and ±1. setViewModeMatrices copies either
     * this starmap pair or one of the two headset pairs into rotationMatrixS2V and
     * rotationMatrixCA2S.
     */
    private static final float[] rotationMatrixCA_SM2S = {0,-1,0,1,0,0,0,0,-1};
    private static final float[] rotationMatrixS_SM2V = {0,0,-1,0,-1,0,-1,0,0};

    private static final float[] rotationMatrixCA_AV2S_Stargazer = {0,-1,0,0,0,-1,-1,0,0};
    private static final float[] rotationMatrixS_AV2V_Stargazer = {-1,0,0,0,-1,0,0,0,1};

    private static final float[] rotationMatrixCA_AV2S_Seer = {0,-1,0,1,0,0,0,0,1};
    private static final float[] rotationMatrixS_AV2V_Seer = {0,0,1,0,-1,0,1,0,0};

    /**
     * Rotation about Y by minus altitudeDeviceCorrection; initialize sets it to identity and
     * resetCorrections then replaces it from the stored preference.
     */
    private static final float[] rotationMatrixYDC = new float[9];

    private TimeHelper sensorTimeStamp;

    /**
     * Cleared by initialize; the first thread-route reading after that seeds each vector directly
     * instead of blending it.
     */
    private boolean gyroValid;
    private boolean magValid;
    private boolean gravValid;
    /**
     * Sample counters, wrapped to 0 before they overflow; more than 20 magnetometer or gravity
     * samples trigger the first quaternion initialisation.
     */
    private long gyroCount;
    private long magCount;
    private long gravCount;
    /**
     * Gain of the gyroscope bias integration in filter_update; each step adds gradient term ×
     * deltat × zeta to w_bx..w_bz.
     */
    private static final float zeta = 0.0030229103f;
    private static final float gyroMeasDrift = 0.0034906587f;

    private static final float resyncSpeedFast = 0.4f;
    private static final float resyncSpeedMedium = 0.1f;
    private static final float resyncSpeedSlow = 0.01f;

    /**
     * VQ2H is built from the active quaternion and H2VQ is its inverse; H2VQ is read back as
     * yprQuat so it can be compared with yprMagGrav.
     */
    private static final float[] rotationMatrixVQ2H = new float[9];
    private static final float[] rotationMatrixH2VQ = new float[9];
    /**
     * AzCH rotates about Z by currentAzimuthCorrection, AltCH tilts by currentAltitudeCorrection,
     * and AltSCH tilts by the static calibration values. Each is identity when its correction is
     * below 0.001 rad or has been reset.
     */
    private static final float[] rotationMatrixAzCH = new float[9];
    private static final float[] rotationMatrixAltCH = new float[9];
    private static final float[] rotationMatrixAltSCH = new float[9];

    /**
     * Horizontal/equatorial conversion pair, rebuilt from latitude and _siderealTime by
     * setRotationMatrixH2E.
     */
    private static final float[] rotationMatrixE2H = new float[9];
    private static final float[] rotationMatrixH2E = new float[9];
    private static final float[] viewPointEquatorialXYZ = new float[3];
    private static final float[] viewPointEquatorialXYZ_Corrected = new float[3];
    private static final float[] viewPointHorizontalXYZ = new float[3];
    private static final float[] viewPointHorizontalXYZ_Corrected = new float[3];

    private static final float[] viewPointHorizontalPolar = new float[2];
    private static final float[] viewPointHorizontalPolar_Corrected = new float[2];
    /**
     * Equatorial direction the view is aligned to. An all-zero vector means no alignment, and
     * updateCorrectionMatrices then falls back to the static corrections.
     */
    private static final float[] alignmentPointEquatorialXYZ = new float[3];
    private static final float[] alignmentPointHorizontalPolar = new float[2];
    /**
     * Equatorial direction of a locked view; all zero means no lock point.
     */
    private static final float[] lockPointEquatorialXYZ = new float[3];
    /**
     * Movement class from checkPointOfViewMovement plus the milliseconds spent in it; the thread
     * listener treats a status at or below kMoveStatusSlow held longer than 500 ms as rest.
     */
    private int moveStatus;
    private long moveStatusTime;

    /**
     * Yaw, altitude and roll in radians from magnetometer and gravity. The Prev copy drives the
     * rotation-rate estimate when there is no gyroscope, and yprQuat is the same triple taken from
     * the quaternion.
     */
    private static final float[] yprMagGrav = new float[3];
    private static final float[] yprMagGravPrev = new float[3];
    private static float magGravRotationRate;
    private static final float[] yprQuat = new float[3];


    /**
     * correctMagSensorData enables the ellipsoid compensation and is mirrored to the
     * kToggleMagCorrection setting. The two overflow flags record whether the latest correction
     * set point exceeded its limit.
     */
    public boolean correctMagSensorData;
    public boolean isCompassCorrectionOverflow;
    public boolean isGravCorrectionOverflow;

    /**
     * Rotates the unit X vector to the given azimuth in the horizontal plane, applies the static
     * altitude tilt, and returns the negated altitude of the result. The value is how far that
     * tilt raises or lowers a horizontal direction at this azimuth. Uses the shared tmpVec3 and
     * tmpPolar buffers.
     */
    public static float getStaticAltitudeCorrectionAtAz(float azimuth) {
        MatrixUtils.vector2DRotation(azimuth, xVector,yawXYVector );
        MatrixUtils.matrix3MultiplyVector3(rotationMatrixAltSCH, yawXYVector,tmpVec3);
        UtilHelper.convert2PolarFS(tmpVec3,tmpPolar);
        return -tmpPolar[1];
    }

    /**
     * Read by getStaticAltitudeCorrectionAtAz only when it is called, so declaring them below that
     * method does not matter.
     */
    private static final float[] xVector = {1,0,0};
    private static final float[] zVector = {0,0,1};
    private static final float[] yawXYVector = new float[3];


    /**
     * Local sidereal time in radians (Greenwich value plus longitude). _geoPosition holds
     * longitude and latitude in radians, since setRotationMatrixH2E and updateLocalSiderealTime
     * add them to radian angles.
     */
    private static float _siderealTime;
    private static float[] _geoPosition = new float[2];

    /**
     * Time of the last sidereal refresh; soft refreshes are skipped for 60 seconds after it.
     */
    private static TimeHelper lastSiderealTimeStamp;
    private boolean isQuaternionInitialised;
    private TimeHelper gyroUpdateTimeStamp;

    /**
     * Receives all callbacks; callbacks from the thread route run on SensorThread, not on the
     * thread that set the delegate.
     */
    private OrientationCallback delegate;

    /**
     * When non-null, replaces the current clock in updateLocalSiderealTime.
     */
    private static Calendar _simulationTime;

    /**
     * beta weights the gradient step in update and betaMARG the one in filter_update. adjustBeta
     * raises betaMARG, up to 0.3, while the quaternion and mag/grav attitudes disagree.
     */
    private float beta;
    private float betaMARG;

    /**
     * Gyroscope bias estimate integrated by filter_update and subtracted from each gyro reading.
     */
    private float w_bx, w_by, w_bz;

    /**
     * Earth-frame magnetic reference (normalised horizontal and vertical parts), recomputed at the
     * end of each filter_update and used by the next one. Both start at 0, so the first step has
     * no magnetic term.
     */
    private float b_x, b_z;

    /**
     * Ellipsoid fit result: each raw magnetometer reading has compensationCenter subtracted and is
     * then multiplied by compensationMatrix.
     */
    private static final float[] compensationMatrix = new float[9];
    private static final float[] compensationCenter = new float[3];


    private SensorThread sensorThread;

    private boolean useFilterUpdate;
    /**
     * The current* values move toward the set points by exponential fading in setAzimuthCorrection
     * and setAltitudeCorrection; the set points are the latest accepted targets.
     */
    private float currentAltitudeCorrection;
    private float currentAzimuthCorrection;
    private float setPointAltitudeCorrection;
    private float setPointAzimuthCorrection;

    /**
     * Mean absolute azimuth deviation of the calibration points, in radians.
     */
    private float sigmaCalibrationAzimuthCorrection;
    private ArrayList<CalibrationPoint> calibrationPoints;


    /**
     * Limits above which a correction set point is rejected outside calibration;
     * analyseCalibrationPoints can raise the azimuth limit to the largest deviation it saw.
     */
    private float maxAltitudeCorrection;

    private float maxAzimuthCorrection;

    /**
     * Slow average of accepted azimuth deltas (1% weight per update), overwritten outright by
     * calibration.
     */
    private static float staticAzimuthCorrection;
    /**
     * Exponential moving average (weight 0.1) of the raw field magnitude, used to reject disturbed
     * readings during the ellipsoid fit.
     */
    private float magSignalStrengthMedian;

    private static final float MIN_MAG_VECTOR_LENGTH = 45f;
    private static final float MAX_MAG_VECTOR_LENGTH = 55f;


    /**
     * Direction hash for fit samples: 13 altitude rings 15 degrees apart from -90 to +90, each
     * split into 2*azRange+1 azimuth segments. At most 5 points per segment and 950 in total are
     * kept.
     */
    private static final int maxEllipsoidFitSegmentsPerCircle = 13;

    private static final int NO_OF_ELLIPSOIDFIT_SEGMENTS = 190;
    private static final float ELLIPSOIDFIT_SEGMENTS_HASH_DEGREES = 15f;
    private static final int MAX_ELLIPSOIDFIT_POINTS_PER_SEGMENT = 5;
    private static final int MAX_ELLIPSOIDFIT_POINTS = NO_OF_ELLIPSOIDFIT_SEGMENTS*MAX_ELLIPSOIDFIT_POINTS_PER_SEGMENT;
    /**
     * Phases are ordered by value. Anything above NONE and below ANALYSIS_FINISHED counts as
     * active, and FINISHED or higher stops collection.
     */
    private static final int ELLIPSOIDFIT_PHASE_DATA_COLLECTION_NONE = 0;
    private static final int ELLIPSOIDFIT_PHASE_DATA_COLLECTION_HORIZONTAL = 1;
    private static final int ELLIPSOIDFIT_PHASE_DATA_COLLECTION_VERTICAL = 2;
    private static final int ELLIPSOIDFIT_PHASE_DATA_COLLECTION = 3;
    private static final int ELLIPSOIDFIT_PHASE_DATA_COLLECTION_FINISHED = 10;
    private static final int ELLIPSOIDFIT_PHASE_DATA_ANALYSIS_FINISHED = 100;

    private int ellipsoidFitPhase;
    private int ellipsoidFitPointsCount;
    /**
     * Raw magnetometer samples for the fit; only the first ellipsoidFitPointsCount rows are valid.
     */
    private static final float[][] ellipsoidFitPoints = new float[MAX_ELLIPSOIDFIT_POINTS][3];
    /**
     * For each ring, the index of its first segment in ellipsoidFitSegmentCount and the half-width
     * azRange of its azimuth range.
     */
    private static final int[] altStartIndices = new int[maxEllipsoidFitSegmentsPerCircle];
    private static final int[] azRange = new int[maxEllipsoidFitSegmentsPerCircle];
    private static final int ellipsoidFitSegmentCount [] = new int [NO_OF_ELLIPSOIDFIT_SEGMENTS];

    /**
     * Set when a reading at rest was dropped as an outlier, so the next reading is accepted
     * however far it is; two distant readings in a row therefore count as a real change.
     */
    private boolean gravityValueSkipped;
    private boolean magnetoValueSkipped;

    /**
     * Returns the live static array, which the next updatePositionVariables overwrites.
     */
    public static float[] getRotationMatrixE2CA_Corrected() {
        return rotationMatrixE2CA_Corrected;
    }

    /**
     * Implemented by the Context given to the constructor when it can be cast; callbacks from the
     * thread route arrive on that thread.
     */
    public interface OrientationCallback {
        void onShakeDetected(boolean isLongerPause);
        void onViewBelowHorizon(float pitch);

        void onDidGenerateNewOrientation();

        void onEllipsoidFitStatus(float status);
        void onDidFinishEllipsoidFit();

        void onLocationWasUpdated();

        void  onCompassCorrectionOverflow();

        void  onGravCorrectionOverflow();

        void onSimulationTimeWasUpdated(Calendar calendar);
    }

    /**
     * Uses a -0.1 rad tolerance, so directions slightly below the horizon still count as above it.
     * Overwrites tmpPolar.
     */
    public static boolean isEquatorialPositionAboveHorizon(float[] xyz) {
        getPolarPositionForEquatorialCoordinates(xyz, tmpPolar);
        if (tmpPolar[1] > -0.1f) {
            return true;
        }
        return false;
    }

    /**
     * Converts with the current rotationMatrixE2H, which is only as fresh as the last sidereal
     * refresh; writes through tmpVec3.
     */
    public static void getPolarPositionForEquatorialCoordinates(float[] xyz, float[] polar) {
        MatrixUtils.matrix3MultiplyVector3(rotationMatrixE2H, xyz, tmpVec3);
        UtilHelper.convert2PolarFS(tmpVec3, polar);
    }

    public static boolean isStarmapMode() {
        return isStarmapMode;
    }

    /**
     * Rebuilds the view matrices at once so the next orientation update uses the new axis mapping.
     */
    public static void setStarmapMode(boolean starmapMode) {
        isStarmapMode = starmapMode;
        setViewModeMatrices(starmapMode);
    }

    public static boolean isHasRealPosition() {
        return hasRealPosition;
    }

    public static float[] getViewPointHorizontalXYZ() {
        return viewPointHorizontalXYZ;
    }

    /**
     * Rebuilds H2E and E2H from the current latitude and the cached sidereal time before returning
     * the live array; it does not refresh the sidereal time itself.
     */
    public static float[] getRotationMatrixH2E() {
        setRotationMatrixH2E();
        return rotationMatrixH2E;
    }

    public static float[] getRotationMatrixE2H() {
        setRotationMatrixH2E();
        return rotationMatrixE2H;
    }

    public static float[] getViewPointEquatorialXYZ_Corrected() {
        return viewPointEquatorialXYZ_Corrected;
    }

    public static float[] getViewPointHorizontalPolar() {
        return viewPointHorizontalPolar;
    }

    public static float[] getAlignmentPointEquatorialXYZ() {
        return alignmentPointEquatorialXYZ;
    }

    /**
     * Stored as given; setting all three components to 0 removes the alignment point.
     */
    public static void setAlignmentPointEquatorialXYZ(float x, float y, float z) {
        alignmentPointEquatorialXYZ[0] = x;
        alignmentPointEquatorialXYZ[1] = y;
        alignmentPointEquatorialXYZ[2] = z;
    }

    public static float[] getAlignmentPointHorizontalPolar() {
        return alignmentPointHorizontalPolar;
    }

    public static float[] getYprMagGrav() {
        return yprMagGrav;
    }

    public boolean isPositionLocked() {
        return isPositionLocked;
    }

    private static boolean isPositionLocked;


    public float getSetPointAzimuthCorrection() {
        return setPointAzimuthCorrection;
    }

    public float getSigmaCalibrationAzimuthCorrection() {
        return sigmaCalibrationAzimuthCorrection;
    }

    public static float getStaticAzimuthCorrection() {
        return staticAzimuthCorrection;
    }

    public float getSetPointAltitudeCorrection() {
        return setPointAltitudeCorrection;
    }

    public float getStaticAltitudeCorrection() {
        return staticAltitudeCorrection;
    }

    public float getStaticAltitudeCorrectionAz() {
        return staticAltitudeCorrectionAz;
    }


    /**
     * Copies into the caller's array, which must hold at least three values.
     */
    public void getGyroShift(float[] shift) {
        shift[0] = gyroShift[0];
        shift[1] = gyroShift[1];
        shift[2] = gyroShift[2];
    }
    /**
     * Added to every rotated gyro reading in the thread listener; the constructor loads it from
     * settings.
     */
    public void setGyroShift(float shiftX, float shiftY, float shiftZ) {
        gyroShift[0] = shiftX;
        gyroShift[1] = shiftY;
        gyroShift[2] = shiftZ;
    }

    public float getBetaMARG() {
        return betaMARG;
    }

    /**
     * Stored as a reference. It takes effect at the next sidereal refresh, and a soft refresh
     * recalculates only once a minute after the last one.
     */
    public void setSimulationTime(Calendar simulationTime) {
        Orientation._simulationTime = simulationTime;
    }

    /**
     * Null clears the delegate.
     */
    public void setDelegate(OrientationCallback delegate) {
        if (delegate == null) {
            this.delegate = null;
            return;
        }
        try {
            this.delegate = delegate;
        } catch (ClassCastException e) {
            Rlog.e(TAG, "Delegate  must implement callback");
        }
    }

    /**
     * Clears only when the registered delegate is the same object, so a component that is leaving
     * cannot remove a delegate that replaced it.
     */
    public void undelegateMe(OrientationCallback expectedDelegate) {
        if (delegate == expectedDelegate) {
            delegate = null;
        }

    }

    /**
     * Builds the instance from the first caller's Context; contexts passed later are ignored.
     */
    public static Orientation getInstance(Context context) {
        if (instance == null) {
            instance = new Orientation(context);
        }
        return instance;
    }

    /**
     * initVariables must run first because it creates the TimeHelper objects that setGeoPosition
     * (through the forced sidereal refresh) and the gyro time stamp use. Sensors are not started
     * here.
     */
    public Orientation(Context context) {
        try {
            // A Context that does not implement OrientationCallback throws on the cast; the error
            // is logged and the delegate stays null.
            this.setDelegate((OrientationCallback) context);
        } catch (ClassCastException e) {
            Rlog.e(TAG, "Parent  must implement callback");
        }

        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        initVariables();

        float longitude = AppSettings.getPreferenceFloat(Constants.kGeoLongitude_preference);
        float latitude = AppSettings.getPreferenceFloat(Constants.kGeoLatitude_preference);
        Rlog.d(TAG, "Location: set position from user settings");
        // Reloads the stored position, writes it back to preferences, forces a sidereal refresh
        // and notifies the delegate set above.
        setGeoPosition(longitude,latitude, false);

        gyroShift[0] =  AppSettings.getSettingFloat(Constants.kSettingGyroShiftX);
        gyroShift[1] =  AppSettings.getSettingFloat(Constants.kSettingGyroShiftY);
        gyroShift[2] =  AppSettings.getSettingFloat(Constants.kSettingGyroShiftZ);

        gyroUpdateTimeStamp.setTimeStamp();

        maxAltitudeCorrection = Constants.kMaxAltitudeCorrection;
        maxAzimuthCorrection = Constants.kMaxAzimuthCorrection;

        clearAlignmentPosition();

        // altitude rings of the ellipsoid fit hash, in degrees
        float altitude = -90f;
        // Builds the ring table: each ring starts right after the previous ring's 2*azRange+1
        // segments. azRange shrinks with the cosine of altitude so segments stay about 15 degrees
        // wide. At altitude 0 the cosine is 1, giving azRange 12 and 25 segments; at the poles it
        // is near 0, giving a single segment.
        int totalSegments = 0;
        for (int i=0; i < maxEllipsoidFitSegmentsPerCircle; i++) {
            float cosAltitude = MathHelper.cosf(MathHelper.toRadians(altitude));

            if (i > 0) {
                altStartIndices[i] = altStartIndices[i-1] + (azRange[i-1] * 2 + 1);
                totalSegments += (azRange[i-1]*2) + 1;
            } else {
                altStartIndices[0] = 0;
                azRange[0] = 0;
                totalSegments += 1;
            }
            // Truncates toward zero; for ring 0, cos(-90°) is almost 0, so this writes 0 again.
            azRange[i] = (int) (cosAltitude * 180f / ELLIPSOIDFIT_SEGMENTS_HASH_DEGREES);
            altitude += ELLIPSOIDFIT_SEGMENTS_HASH_DEGREES;
        }

        Rlog.d("TAG",       String.format(Locale.getDefault(),"Number of calibration segments %d", totalSegments));

    }

    /**
     * Resets filter gains and validity flags and creates the time stamps. hasGyro is static, so
     * the most recent construction decides it for every instance.
     */
    private void initVariables() {

        betaMARG = 0.041f;
        beta = 0.041f;
        useFilterUpdate = true;
        isQuaternionInitialised = false;
        gyroValid = false;
        magValid = false;
        gravValid = false;
        hasGyro =
                mSensorManager == null ? false : (mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) == null ? false : true);



        // Created only once; the static time stamp survives later constructions.
        if (lastSiderealTimeStamp == null)
            lastSiderealTimeStamp = new TimeHelper();

        gyroUpdateTimeStamp = new TimeHelper();
        povUpdateTimeStamp = new TimeHelper();
        calcUpdateTimeStamp = new TimeHelper();

        lockTimeStamp = new TimeHelper();
        unlockTimeStamp = new TimeHelper();

        sensorTimeStamp = new TimeHelper();

        calibrationPoints = new ArrayList<CalibrationPoint>();
        // Every construction switches magnetometer compensation off and persists that, so
        // compensation stays off until a new fit completes.
        correctMagSensorData = false;
        AppSettings.setSettingBool(correctMagSensorData, Constants.kToggleMagCorrection);
    }

    public void clearAlignmentPosition() {
        alignmentPointEquatorialXYZ[0] = 0f;
        alignmentPointEquatorialXYZ[1] = 0f;
        alignmentPointEquatorialXYZ[2] = 0f;
    }
    /**
     * Zero is the "no lock point" marker that updatePositionVariables checks.
     */
    public void clearLockPosition() {
        lockPointEquatorialXYZ[0] = 0f;
        lockPointEquatorialXYZ[1] = 0f;
        lockPointEquatorialXYZ[2] = 0f;

    }

    public int getMoveStatus() {
        return moveStatus;
    }

    /**
     * Runs on each calculation tick. It picks the attitude source, rebuilds the matrix chain and
     * refreshes sidereal time at most once a minute. It then derives the raw and corrected view
     * points, updates corrections unless locked, and reports a view below the horizon.
     */
    public void updatePositionVariables() {

        // A locked view is drawn from the lock point, converted to horizontal azimuth/altitude and
        // turned into a quaternion with zero roll, so device motion no longer moves it.
        if (isPositionLocked &&  MatrixUtils.vector3LengthSquared(lockPointEquatorialXYZ) > 0) {
            MatrixUtils.matrix3MultiplyVector3(rotationMatrixE2H,lockPointEquatorialXYZ,tmpVec3);
            UtilHelper.convert2PolarFS(tmpVec3, tmpPolar);
            tmpVec3[0] = tmpPolar[0];
            tmpVec3[1] = tmpPolar[1];
            tmpVec3[2] = 0f;
            MatrixUtils.ypr2quaternion(tmpVec3, quaternionCopy);
        } else if (trackingMode == TRACKING_MODE_MAGGRAV || trackingMode == TRACKING_MODE_SENSOR_ORIENTATION) {
            // Mag/grav modes draw directly from the smoothed yaw, altitude and roll.
            MatrixUtils.ypr2quaternion( yprMagGrav, quaternionCopy);
        } else {
            // Quaternion mode copies the filter output so all three sources go through the same
            // matrix build.
            MatrixUtils.copyMatrix(quaternion,quaternionCopy,4);
        }
        setRotationMatrices(quaternionCopy);
        // yprQuat is read back in every mode because updateCorrectionMatrices and adjustBeta
        // compare it with yprMagGrav.
        MatrixUtils.matrix2ypr(rotationMatrixH2VQ,yprQuat);

        updateLocalSiderealTime(_geoPosition[0], false);

        MatrixUtils.matrix3MultiplyVector3(rotationMatrixCA2E,canvasPointOfViewVector,viewPointEquatorialXYZ);
        MatrixUtils.matrix3MultiplyVector3(rotationMatrixE2H,viewPointEquatorialXYZ,viewPointHorizontalXYZ);
        UtilHelper.convert2PolarFS(viewPointHorizontalXYZ, viewPointHorizontalPolar);


        // While locked, corrections keep their last values, so unlocking does not make the view
        // jump.
        if (!isPositionLocked) {
            updateCorrectionMatrices();
        }

        MatrixUtils.matrix3MultiplyVector3(rotationMatrixCA2E_Corrected,canvasPointOfViewVector,viewPointEquatorialXYZ_Corrected);
        MatrixUtils.matrix3MultiplyVector3(rotationMatrixE2H,viewPointEquatorialXYZ_Corrected,viewPointHorizontalXYZ_Corrected);
        UtilHelper.convert2PolarFS(viewPointHorizontalXYZ_Corrected, viewPointHorizontalPolar_Corrected);

        // adjustBeta only matters when the filter quaternion is what is drawn.
        if (trackingMode ==  TRACKING_MODE_QUATERNION && !isPositionLocked) {
            adjustBeta();

        }

        // The horizon test uses yprMagGrav in every mode; below -0.1 rad the delegate is called on
        // every update, not only on the transition.
        float pitch = yprMagGrav[1];
        if (pitch < -0.1f) {
            isViewBelowHorizon  = true;
            if (delegate != null) {
                delegate.onViewBelowHorizon(pitch);
            }
        } else {
            isViewBelowHorizon  = false;
        }

    }

    /**
     * Converts horizontal azimuth/altitude to a vector, negates z before the
     * horizontal-to-equatorial rotation, and locks without auto-unlock, so only unlockPointOfView
     * releases it.
     */
    public void setLockPointHorizontalPolar(float[] horizontalPolar) {
        UtilHelper.convert2RectangularV(horizontalPolar,tmpVec3_1);
        tmpVec3_1[2] = -tmpVec3_1[2];
        MatrixUtils.matrix3MultiplyVector3(rotationMatrixH2E,tmpVec3_1,tmpVec3_2);
        setLockPointEquatorialXYZ(tmpVec3_2[0],tmpVec3_2[1],tmpVec3_2[2],false);
    }

    /**
     * A zero vector is ignored and any previous lock is kept.
     */
    public void setLockPointEquatorialXYZ(float x, float y, float z, boolean withAutoUnlock){

        // no auto-unlocking lock shortly after an unlock
        if (!(withAutoUnlock && unlockTimeStamp.getMillisSinceLastTimeStamp() < 1000)
                && MatrixUtils.vector3LengthSquared(x,y,z) > 0 ) {
            Rlog.d(TAG,"Orientation lock point of view");

            lockPointEquatorialXYZ[0] = x;
            lockPointEquatorialXYZ[1] = y;
            lockPointEquatorialXYZ[2] = z;
            autoUnlockLockedPointOfView = withAutoUnlock;
            isPositionLocked = true;
            lockTimeStamp.setTimeStamp();
        }
    }

    /**
     * Stamps the unlock time, so an auto-unlock lock requested within the next second is refused.
     */
    public void unlockPointOfView() {
        Rlog.d(TAG, "Orientation unlock point of view");
        isPositionLocked = false;
        autoUnlockLockedPointOfView = false;
        clearLockPosition();
        unlockTimeStamp.setTimeStamp();
    }

    /**
     * Called only while unlocked. It first advances a pending switch to mag/grav, then aligns to
     * the alignment point or, without one, fades toward the static corrections.
     */
    private void updateCorrectionMatrices() {

        if (switchTrackingToMagGrav) {
            // During a pending switch, both corrections chase the gap with fade 0.4 until the
            // summed gap is under 0.05 rad; for example, 0.03 in azimuth plus 0.01 in altitude
            // completes the switch. Otherwise the call continues, so the alignment step below
            // moves the same corrections again in this call.
            float azimuthDelta = UtilHelper.deltaAzimuthRAD(yprMagGrav[0], yprQuat[0]);
            float altitudeDelta = yprMagGrav[1] - yprQuat[1];
            if (MathHelper.fabs(azimuthDelta) + MathHelper.fabs(altitudeDelta) < 0.05) {
                switchTrackingToMagGrav = false;
                trackingMode = TRACKING_MODE_MAGGRAV;
                return;
            }
            setAzimuthCorrection(azimuthDelta, 0.4f);
            setAltitudeCorrection(altitudeDelta, yprMagGrav[0],0.4f);
        }

        // No alignment point: record the current view as the alignment direction in horizontal
        // terms and fade toward the static values.
        if ( MatrixUtils.vector3LengthSquared( alignmentPointEquatorialXYZ) == 0) {
            alignmentPointHorizontalPolar[0] = viewPointHorizontalPolar[0];
            alignmentPointHorizontalPolar[1] = viewPointHorizontalPolar[1];
            setAzimuthCorrection(staticAzimuthCorrection,0.1f);
            setAltitudeCorrection( 0, staticAltitudeCorrectionAz, 0.1f);
            return;
        }

        MatrixUtils.matrix3MultiplyVector3(rotationMatrixE2H,alignmentPointEquatorialXYZ,tmpVec3);
        UtilHelper.convert2PolarFS(tmpVec3, alignmentPointHorizontalPolar);
        float azimuthDelta = UtilHelper.deltaAzimuthRAD(yprMagGrav[0], alignmentPointHorizontalPolar[0]);
        // The altitude delta excludes the static tilt already present at this azimuth, so the
        // dynamic correction covers only the remainder.
        float altitudeDelta = yprMagGrav[1] - alignmentPointHorizontalPolar[1] - getStaticAltitudeCorrectionAtAz(yprMagGrav[0]);

        // Deltas beyond the limit leave all corrections untouched for this tick; calibration mode
        // uses the larger calibration limits.
        if (isCalibrationMode
                ? MathHelper.fabs(azimuthDelta) > Constants.kMaxCalibrationAzimuthCorrection || MathHelper.fabs(altitudeDelta) > Constants.kMaxcalibrationAltitudeCorrection
                : MathHelper.fabs(azimuthDelta) > maxAzimuthCorrection || MathHelper.fabs(altitudeDelta) > maxAltitudeCorrection) {
            return;
        }

        // A 1% exponential average. Starting from 0, a constant delta of 0.1 rad gives 0.001 after
        // one tick and about 0.063 after 100.
        staticAzimuthCorrection =  0.01f *azimuthDelta  + 0.99f*staticAzimuthCorrection;
        setAzimuthCorrection(azimuthDelta, 0.1f);
        setAltitudeCorrection(altitudeDelta, yprMagGrav[0],  0.1f);
    }

    public int getTrackingMode() {
        return trackingMode;
    }

    /**
     * Only QUATERNION and MAGGRAV are handled, and any other value leaves the mode as it is.
     * QUATERNION seeds the quaternion from the current mag/grav data and switches at once. MAGGRAV
     * only requests the switch, which updateCorrectionMatrices completes later.
     */
    public void setTrackingMode(int newMode) {
        if (newMode == TRACKING_MODE_QUATERNION) {
            Rlog.d(TAG, "Orientation setTrackingMode to QUATERNION");
            initQuaternionWithSensorData();
            trackingMode = newMode;
        } else if (newMode == TRACKING_MODE_MAGGRAV) {
            Rlog.d(TAG, "Orientation setTrackingMode to MAGGRAV");
            switchTrackingToMagGrav = true;
            useFilterUpdate = true;
        }
    }

    public float getPositionHoldTime() {
        // Converts milliseconds to seconds; 2500 ms gives 2.5.
        return _positionHoldTime* 0.001f;
    }

    public void resetPositionHoldTime() {
        _positionHoldTime = 0;
    }


    public float getAltitudeDeviceCorrection() {
        return altitudeDeviceCorrection;
    }

    /**
     * Starts from zero corrections and no alignment so the collected points measure the raw sensor
     * error. It requests MAGGRAV, and calibration mode then blocks the automatic switch into
     * quaternion tracking.
     */
    public void beginAltitudeCalibration() {
        resetCorrections();
        isCalibrationMode = true;
        clearAlignmentPosition();
        resetPositionHoldTime();
        calibrationPoints = new ArrayList<CalibrationPoint>();
        setTrackingMode(TRACKING_MODE_MAGGRAV);
    }

    /**
     * Requests MAGGRAV when there is no gyroscope or the preference asks for it; otherwise it
     * passes SENSOR_ORIENTATION to setTrackingMode.
     */
    private void  setDefaultTrackingMode() {
        if (hasGyro) {
            boolean useMagGrav = AppSettings.getPreferenceBool(Constants.kUseMagGrav_preference);
            if (useMagGrav) {
                setTrackingMode(TRACKING_MODE_MAGGRAV);
            } else {
                setTrackingMode(TRACKING_MODE_SENSOR_ORIENTATION);
            }
        } else {
            setTrackingMode(TRACKING_MODE_MAGGRAV);
        }
    }

    /**
     * Leaves the corrections as beginAltitudeCalibration reset them.
     */
    public void cancelAltitudeCalibration() {
        isCalibrationMode = false;
        clearAlignmentPosition();
        resetPositionHoldTime();
        setDefaultTrackingMode();
    }

    /**
     * Applies the first collected point directly. Its azimuth delta becomes the static, set-point
     * and current azimuth correction, and its altitude delta becomes a static tilt about the
     * current yaw. An empty list returns early.
     */
    public void calibrateWithSinglePoint() {
        Rlog.d(TAG,"calibrateWithSinglePoint");
        if (calibrationPoints.size() < 1) {
            return;
        }

        float azimuthCorrection = calibrationPoints.get(0).deltaAz();
        float altitudeCorrection = calibrationPoints.get(0).deltaAlt();

        staticAzimuthCorrection = azimuthCorrection;
        setPointAzimuthCorrection = azimuthCorrection;
        currentAzimuthCorrection = azimuthCorrection;

        // With one point, the mean absolute deviation is simply its own magnitude.
        sigmaCalibrationAzimuthCorrection = MathHelper.fabs(azimuthCorrection);
        MatrixUtils.rotationMatrixZAxisFrameARotated2FrameB(currentAzimuthCorrection, rotationMatrixAzCH);
        Rlog.d(TAG, String.format(Locale.getDefault(),"Setting static azimuthCorrection to  %3.2f", MathHelper.toDegrees(staticAzimuthCorrection)));

        staticAltitudeCorrection = altitudeCorrection;
        staticAltitudeCorrectionAz = yprMagGrav[0];
        MatrixUtils.rotationMatrix4YAxisAtYawFrameARotated2FrameB(staticAltitudeCorrection, staticAltitudeCorrectionAz, rotationMatrixAltSCH);
        Rlog.d(TAG, String.format(Locale.getDefault(),"Setting static staticAltitudeCorrection to  %3.2f  @  %3.2f", MathHelper.toDegrees(staticAltitudeCorrection), MathHelper.toDegrees(staticAltitudeCorrectionAz)));

        setDefaultTrackingMode();
        isCalibrationMode = false;
    }

    /**
     * Measures the sensor attitude from the damped vectors rather than from yprMagGrav. The true
     * star direction comes from converting its equatorial position with the current E2H, and
     * CalibrationPoint holds both for the delta calculations.
     */
    public void addCalibrationPoint(int starIndex, float[] equatorialXYZ) {


        magGrav2ypr( magDamped, accDamped, tmpYPR);


        MatrixUtils.matrix3MultiplyVector3( rotationMatrixE2H,equatorialXYZ,tmpVec3);



        UtilHelper.convert2PolarFS(tmpVec3,tmpPolar);

        CalibrationPoint point = new CalibrationPoint(starIndex, tmpPolar, tmpYPR);
        calibrationPoints.add(point);
        Rlog.d(TAG, String.format(Locale.getDefault(),
                "added calibration point %d at Az %3.2f Alt %3.2f with deltaAz %3.1f  deltaAlt  %3.1f   azimuth  %3.1f",
                calibrationPoints.size()-1,
                MathHelper.toDegrees(tmpPolar[0]), MathHelper.toDegrees(tmpPolar[1]),
                MathHelper.toDegrees(calibrationPoints.get(calibrationPoints.size()-1).deltaAz()),
                MathHelper.toDegrees(calibrationPoints.get(calibrationPoints.size()-1).deltaAlt()),
                MathHelper.toDegrees(UtilHelper.truncAngleRAD(calibrationPoints.get(calibrationPoints.size()-1).getActualHorPolar()[0]))));

    }

    /**
     * Averages the azimuth and altitude deltas over all points, adds the mean altitude delta to
     * the device correction, fits the static altitude tilt, and sets the azimuth corrections to
     * the mean. With an empty list the averages are 0/0, which is NaN.
     */
    public void analyseCalibrationPoints() {
        Rlog.d(TAG,"analyseCalibrationPoints");
        float altitudeDeviceCorrectionTmp = 0;
        float azimuthCorrection = 0;
        float azimuthSigma0 = 0;
        float azimuthMAX = 0;
        float altitudeMAX = 0;
        for (int i = 0 ; i < calibrationPoints.size(); i++) {

            Rlog.d(TAG, String.format(Locale.getDefault(),"Calibration Star %d: deltaAz %3.1f  deltaAlt  %3.1f   azimuth  %3.1f",
                    i ,
                    MathHelper.toDegrees(calibrationPoints.get(i).deltaAz()), MathHelper.toDegrees(calibrationPoints.get(i).deltaAlt()),
                    MathHelper.toDegrees(UtilHelper.truncAngleRAD(calibrationPoints.get(i).getActualHorPolar()[0]))) );

            azimuthMAX = MathHelper.MAX(MathHelper.fabs(calibrationPoints.get(i).deltaAz()),azimuthMAX);
            altitudeMAX = MathHelper.MAX(MathHelper.fabs(calibrationPoints.get(i).deltaAlt()),altitudeMAX);
            azimuthCorrection += calibrationPoints.get(i).deltaAz();
            azimuthSigma0 += MathHelper.fabs(calibrationPoints.get(i).deltaAz());
            altitudeDeviceCorrectionTmp += calibrationPoints.get(i).deltaAlt();
        }

        altitudeDeviceCorrectionTmp /= calibrationPoints.size();
        azimuthCorrection /= calibrationPoints.size();
        sigmaCalibrationAzimuthCorrection = azimuthSigma0 /calibrationPoints.size();

        // Raises the normal azimuth limit to the largest observed deviation, so corrections of
        // that size are not rejected later; it never falls below the constant.
        maxAzimuthCorrection = MathHelper.MAX(azimuthMAX,Constants.kMaxAzimuthCorrection);
        // Adds onto the existing device correction, so repeated calibrations accumulate.
        float newAltitudeDeviceCorrection = altitudeDeviceCorrection +  altitudeDeviceCorrectionTmp  ;
        Rlog.d(TAG, String.format(Locale.getDefault(), "Changing altitudeDeviceCorrection from %3.2f  to  %3.2f", MathHelper.toDegrees(altitudeDeviceCorrection), MathHelper.toDegrees(newAltitudeDeviceCorrection)));

        setAltitudeDeviceCorrection(newAltitudeDeviceCorrection);
        // The mean altitude delta is passed as a fixed offset, so the fit models only the part
        // that varies with azimuth.
        fitAltitudeCorrectionToCalibrationPoints( altitudeDeviceCorrectionTmp);

        Rlog.d(TAG, String.format(Locale.getDefault(),"Setting static azimuthCorrection to  %3.2f", MathHelper.toDegrees(staticAzimuthCorrection)));
        staticAzimuthCorrection = azimuthCorrection;
        setPointAzimuthCorrection = azimuthCorrection;
        currentAzimuthCorrection = azimuthCorrection;
        MatrixUtils.rotationMatrixZAxisFrameARotated2FrameB(azimuthCorrection, rotationMatrixAzCH);
        setDefaultTrackingMode();
        isCalibrationMode = false;

    }

    // brute-force search for the static altitude correction and its azimuth that best fits the calibration points
    private void fitAltitudeCorrectionToCalibrationPoints(float initialAltitudeCorrection) {

        // Grid search over candidate tilts. Each candidate rotates every point's sensor direction
        // and sums the absolute altitude errors, and the smallest sum wins. Cost grows with points
        // × grid size, and the elapsed time is logged.
        Rlog.d(TAG,"fitAltitudeCorrectionToCalibrationPoints");
        TimeHelper timeHelper = new TimeHelper();

        float[] cA2CA2_Corrected = new float[9];
        float[] p1 = new float[3];
        float[] p2 = new float[3];
        float[] correctedPolar = new float[2];

        float[] sensorHorizontalPolar = new float[2];
        float[] actualHorizontalPolar;
        
        // Starting bound; if no candidate sum falls below it, the result stays a tilt of 0 at
        // azimuth 0.
        float minSum = 99f;
        float altitudeCorrection0 = 0f;
        float azimuthCorrection0 = 0f;

        // Tilt axis in 5-degree steps over the full circle (72 values) and tilt from -2 to +2
        // degrees in 0.1-degree steps (up to 41 values, as float accumulation can drop the last).
        // That makes about 2,950 candidate matrices.
        for (float azimuthCorrection = -Constants.M_PI ; azimuthCorrection < Constants.M_PI ; azimuthCorrection += 0.08726646f) {
            for (float altitudeCorrection = -0.034906585f ; altitudeCorrection <= 0.034906585f ; altitudeCorrection += 0.0017453292f) {
                MatrixUtils.rotationMatrix4YAxisAtYawFrameARotated2FrameB(altitudeCorrection, azimuthCorrection, cA2CA2_Corrected);


                float sum = 0f;
                for (int i=0; i < calibrationPoints.size(); i++) {

                    sensorHorizontalPolar[0] = calibrationPoints.get(i).getSensorHorPolar()[0];
                    sensorHorizontalPolar[1] = calibrationPoints.get(i).getSensorHorPolar()[1];
                    actualHorizontalPolar = calibrationPoints.get(i).getActualHorPolar();
                    // Flips the altitude sign before conversion to rectangular, matching the z
                    // flip in setLockPointHorizontalPolar.
                    sensorHorizontalPolar[1] = -sensorHorizontalPolar[1];
                    UtilHelper.convert2RectangularV(sensorHorizontalPolar, p1);
                    MatrixUtils.matrix3MultiplyVector3( cA2CA2_Corrected, p1, p2);
                    UtilHelper.convert2PolarFS(p2,correctedPolar);

                    // The error per point is corrected altitude minus true altitude minus the mean
                    // offset; taking absolute values makes the sum an L1 cost.
                    float epsAlt = MathHelper.fabs(correctedPolar[1] -  actualHorizontalPolar[1] - initialAltitudeCorrection);
                    sum += epsAlt ;

                }

                if (sum < minSum) {
                    azimuthCorrection0 = azimuthCorrection;
                    altitudeCorrection0 = altitudeCorrection;
                    minSum = sum;
                }
            }
        }

        Rlog.d(TAG, String.format(Locale.getDefault(), "Fitted altitudeCorrection to %3.2f  at azimuth  %3.2f with median deviation %3.2f in %d milliseconds",
                MathHelper.toDegrees(altitudeCorrection0),
                MathHelper.toDegrees(UtilHelper.truncAngleRAD(azimuthCorrection0)),
                MathHelper.toDegrees(minSum/calibrationPoints.size()),
                timeHelper.getMillisSinceLastTimeStamp()));

        staticAltitudeCorrection = altitudeCorrection0;
        staticAltitudeCorrectionAz = azimuthCorrection0;
        MatrixUtils.rotationMatrix4YAxisAtYawFrameARotated2FrameB(altitudeCorrection0, azimuthCorrection0, rotationMatrixAltSCH);
        Rlog.d(TAG, String.format(Locale.getDefault(),"Setting static staticAltitudeCorrection to  %3.2f  @  %3.2f", MathHelper.toDegrees(staticAltitudeCorrection), MathHelper.toDegrees(staticAltitudeCorrectionAz)));

        // The static tilt now carries the fitted error, so the dynamic altitude correction
        // restarts from zero.
        currentAltitudeCorrection= 0f;
        setPointAltitudeCorrection = 0f;
        MatrixUtils.initUnityMatrix(rotationMatrixAltCH);
    }

    /**
     * A set point beyond maxAzimuthCorrection raises the overflow flag and notifies the delegate.
     * Outside calibration mode it is then dropped; calibration mode still accepts it up to the
     * calibration limit. Accepted values fade in: with fade 0.1, current 0 and set point 0.2, one
     * call gives 0.02 and n calls give 0.2 × (1 − 0.9^n).
     */
    private void setAzimuthCorrection(float setPointAzimuthCorrection, float fadeFactor) {

        if (MathHelper.fabs(setPointAzimuthCorrection) > maxAzimuthCorrection) {
            isCompassCorrectionOverflow = true;
            if (delegate != null) {
                delegate.onCompassCorrectionOverflow();
            }
            if (!isCalibrationMode || MathHelper.fabs(setPointAzimuthCorrection) > Constants.kMaxCalibrationAzimuthCorrection) {
                return;
            }
        } else {
            isCompassCorrectionOverflow = false;
        }

        this.setPointAzimuthCorrection = setPointAzimuthCorrection;
        currentAzimuthCorrection = setPointAzimuthCorrection * fadeFactor + currentAzimuthCorrection *(1-fadeFactor );

        // Below 0.001 rad the matrix is set to identity instead of a tiny rotation.
        if (MathHelper.fabs(currentAzimuthCorrection) < 0.001f) {
            MatrixUtils.initUnityMatrix(rotationMatrixAzCH);
        } else {
            MatrixUtils.rotationMatrixZAxisFrameARotated2FrameB(currentAzimuthCorrection, rotationMatrixAzCH);
        }
    }


    /**
     * Same gating and fading as setAzimuthCorrection; the tilt axis is placed at the given
     * azimuth.
     */
    private void setAltitudeCorrection(float setPointAltitudeCorrection, float  azimuth, float fadeFactor) {

        if (MathHelper.fabs(setPointAltitudeCorrection) > maxAltitudeCorrection) {

            isGravCorrectionOverflow = true;
            if (delegate != null) {
                delegate.onGravCorrectionOverflow();
            }
            if (!isCalibrationMode || MathHelper.fabs(setPointAltitudeCorrection) > Constants.kMaxcalibrationAltitudeCorrection) {
                return;
            }
        } else {
            isGravCorrectionOverflow = false;
        }

        this.setPointAltitudeCorrection = setPointAltitudeCorrection;
        currentAltitudeCorrection = setPointAltitudeCorrection * fadeFactor + currentAltitudeCorrection * (1-fadeFactor);
        if (MathHelper.fabs(currentAltitudeCorrection) < 0.001f) {
            MatrixUtils.initUnityMatrix(rotationMatrixAltCH);
        } else {
            MatrixUtils.rotationMatrix4YAxisAtYawFrameARotated2FrameB(currentAltitudeCorrection, azimuth, rotationMatrixAltCH);
        }

    }

    /**
     * Stores the value and rebuilds the view matrices, because rotationMatrixYDC is folded into
     * rotationMatrixS2V there; nothing is persisted here.
     */
    public void setAltitudeDeviceCorrection(float altitudeCorrection) {

        altitudeDeviceCorrection = altitudeCorrection;
        MatrixUtils.rotationMatrixYAxisFrameARotated2FrameB(-altitudeCorrection,rotationMatrixYDC);
        setViewModeMatrices(isStarmapMode);
    }

    /**
     * Zeroes the dynamic and static corrections and their matrices, then reloads the device
     * altitude correction from preferences.
     */
    public void resetCorrections() {
        Rlog.d(TAG,"resetCorrections");

        setPointAzimuthCorrection = 0;
        currentAzimuthCorrection = 0;
        staticAzimuthCorrection = 0;
        MatrixUtils.initUnityMatrix(rotationMatrixAzCH);

        setPointAltitudeCorrection = 0;
        currentAltitudeCorrection = 0;
        staticAltitudeCorrection = 0.0f;
        MatrixUtils.initUnityMatrix(rotationMatrixAltCH);
        MatrixUtils.initUnityMatrix(rotationMatrixAltSCH);

        setAltitudeDeviceCorrection(AppSettings.getPreferenceFloat( Constants.kAltitudeCorrection_preference));

    }

    public int getMagneticFieldAccuracy(){
        return mLastAccuracy;
    }

    public void setMagneticFieldAccuracy(int mLastAccuracy){
        this.mLastAccuracy = mLastAccuracy;
    }

    /**
     * Takes longitude and latitude in radians and persists them. It rebuilds H2E with the new
     * latitude, then forces a sidereal refresh that rebuilds it again with the matching sidereal
     * time.
     */
    public void setGeoPosition(float longitude, float latitude,boolean hasRealPosition) {
        Orientation.hasRealPosition = hasRealPosition;
        _geoPosition[0] = longitude;
        _geoPosition[1] = latitude;

        setRotationMatrixH2E();

        AppSettings.setPreferenceFloat(longitude, Constants.kGeoLongitude_preference);
        AppSettings.setPreferenceFloat(latitude, Constants.kGeoLatitude_preference);

        updateLocalSiderealTime(longitude,true);
        if (this.delegate != null) {
            this.delegate.onLocationWasUpdated();
        }
    }

    /**
     * Refreshes first, but a soft refresh recalculates only once a minute, so the value can be up
     * to a minute old.
     */
    public static float getSiderealTime() {
        updateLocalSiderealTime(_geoPosition[0], false);
        return _siderealTime;
    }

    public static float[] getGeoPosition() {
        return  _geoPosition;
    }

    /**
     * Copies into the caller's array, which must hold at least three values.
     */
    public void getGyroData(float[] xyz) {
        xyz[0] = gyroDamped[0];
        xyz[1] = gyroDamped[1];
        xyz[2] = gyroDamped[2];
    }

    /**
     * Resets the filter, corrections, view matrices and validity flags. SensorThread calls it
     * before registering its listeners, so the first readings seed acc, mag and gyro directly.
     */
    public void initialize() {
        Rlog.d(TAG,"Orientation initialize");

        isQuaternionInitialised = false;

        ellipsoidFitPhase = ELLIPSOIDFIT_PHASE_DATA_COLLECTION_NONE;


        // Identity first; resetCorrections then replaces it with the stored device correction.
        MatrixUtils.initUnityMatrix(rotationMatrixYDC);
        resetCorrections();
        setDefaultTrackingMode();

        MatrixUtils.initUnityMatrix(rotationMatrixVQ2H);
        MatrixUtils.initUnityMatrix(rotationMatrixH2VQ);
        setViewModeMatrices(isStarmapMode);

        moveStatus = Constants.kMoveStatusHold;

        // Identity quaternion, with SEq set to the same identity in the shifted order.
        quaternion[0] = 1.0f;
        quaternion[1] = 0.0f;
        quaternion[2] = 0.0f;
        quaternion[3] = 0.0f;

        SEq_1 = 0.0f;
        SEq_2 = 1.0f;
        SEq_3 = 0.0f;
        SEq_4 = 0.0f;

        gyroValid = false;
        gravValid = false;
        magValid = false;

        gyroCount = 0;
        magCount = 0;
        gravCount = 0;
        sensorTimeStamp.setTimeStamp();
    }

    public boolean isDeviceHasGyro() {
        if (mSensorManager != null) {
            if (mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    public boolean isDeviceHasCompass() {
        if (mSensorManager != null) {
            if (mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Reports gravity even when only an accelerometer exists, matching the fallback in
     * SensorThread.
     */
    public boolean isDeviceHasGravity() {
        if (mSensorManager != null) {
            if (mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY) != null) {
                return true;
            } else if (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)  != null) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Accuracy changes for the direct listener; only magnetometer changes are recorded and logged.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            Rlog.d(TAG, "Accuracy changed for Magneto sensor.");
        }

        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            if (mLastAccuracy != accuracy) {
                mLastAccuracy = accuracy;
                if (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
                    Rlog.d(TAG, "Magnetic Sensor Status = unreliable");
                } else if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
                    Rlog.d(TAG, "Magnetic Sensor Status = low");
                } else if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
                    Rlog.d(TAG, "Magnetic Sensor Status = medium");
                } else if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
                    Rlog.d(TAG, "Magnetic Sensor Status = high");
                }
            }
        }
    }


    /**
     * Direct-listener route used in SENSOR_ORIENTATION mode. It stores the readings and smooths
     * them with weight 0.6 when the squared rotation rate exceeds 0.01, else 0.1 (the gyroscope
     * always uses 0.6). Then it updates the movement state and, each kCalcUpdateInterval while a
     * delegate exists, recomputes the attitude.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        float alpha;
        // The validity flags are set on every event, so getPitch and getRoll return values in this
        // mode.
        gyroValid = true;
        gravValid = true;
        magValid = true;

        float dampingFactor;
        float rotationRate = getRotationRate();
        if (rotationRate > 0.01f) {
            alpha = 0.6f;
            dampingFactor = 1.0f - alpha;
        } else {
            alpha = 0.1f;
            dampingFactor = 1.0f - alpha;
        }

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

            // acc and mag receive unrotated sensor values here, which is the form
            // SensorManager.getRotationMatrix expects.
            System.arraycopy(event.values, 0, acc, 0, acc.length);

            accDamped[0] = acc[0] * alpha + accDamped[0] * dampingFactor;
            accDamped[1] = acc[1] * alpha + accDamped[1] * dampingFactor;
            accDamped[2] = acc[2] * alpha + accDamped[2] * dampingFactor;

        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {

            System.arraycopy(event.values, 0, mag, 0, mag.length);

            magDamped[0] = mag[0] * alpha + magDamped[0] * dampingFactor;
            magDamped[1] = mag[1] * alpha + magDamped[1] * dampingFactor;
            magDamped[2] = mag[2] * alpha + magDamped[2] * dampingFactor;

        } else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {

            System.arraycopy(event.values, 0, gyro, 0, gyro.length);
            alpha = 0.6f;
            dampingFactor = 1.0f - alpha;
            gyroDamped[0] = gyro[0] * alpha + gyroDamped[0] * dampingFactor;
            gyroDamped[1] = gyro[1] * alpha + gyroDamped[1] * dampingFactor;
            gyroDamped[2] = gyro[2] * alpha + gyroDamped[2] * dampingFactor;


        }

        checkPointOfViewMovement();


        // Throttles the heavy matrix work; events between ticks only update the stored readings.
        if (calcUpdateTimeStamp.getMillisSinceLastTimeStamp() > Constants.kCalcUpdateInterval) {
            calcUpdateTimeStamp.setTimeStamp();
            if (delegate != null) {
                updateOrientationAngles();
                updatePositionVariables();
            }
            if (delegate != null) {
                delegate.onDidGenerateNewOrientation();
            }
        }

    }

    /**
     * Gets Android's azimuth, pitch and roll from acc and mag and remaps them to the app's yaw,
     * altitude and roll for the current way of holding the device. It then wraps them into [-π, π]
     * and blends them into yprMagGrav.
     */
    public void updateOrientationAngles() {
        SensorManager.getRotationMatrix(rotationMatrix,null, acc, mag);


        SensorManager.getOrientation(rotationMatrix, orientationAngles);

        if (isStarmapMode) {

            Rlog.d(TAG, String.format(Locale.getDefault(), "angles %.1f %.1f %.1f",
                    MathHelper.toDegrees(orientationAngles[0]), MathHelper.toDegrees(orientationAngles[1]), MathHelper.toDegrees(orientationAngles[2])));


            // Starmap mapping: a positive Android roll turns yaw by π and gives altitude roll −
            // π/2. Otherwise altitude is −π/2 − roll; for example, roll −π/2 gives altitude 0 and
            // roll −π/4 gives −π/4.
            float az = orientationAngles[0] + Constants.M_PI_2;
            float pitchAngle = orientationAngles[1];
            float roll = -pitchAngle;
            float rollAngle = orientationAngles[2];
            float alt;

            if (rollAngle > 0) {
                alt = rollAngle - Constants.M_PI_2;
                az = az + Constants.M_PI;
                roll = pitchAngle + Constants.M_PI;
            } else {
                alt = -Constants.M_PI_2 - rollAngle;
            }



            if (az > Constants.M_PI) {
                az -= Constants.M_2PI;
            }
            if (az < -Constants.M_PI) {
                az += Constants.M_2PI;
            }

            if (roll > Constants.M_PI) {
                roll -= Constants.M_2PI;
            }
            if (roll < -Constants.M_PI) {
                roll += Constants.M_2PI;
            }

            Rlog.d(TAG, String.format(Locale.getDefault(), "ypr %.1f %.1f %.1f",
                    MathHelper.toDegrees(az), MathHelper.toDegrees(alt), MathHelper.toDegrees(roll)));

            // Net blend weight: a squared rate up to 0.01 gives 0.05, above that 0.5, and above 20
            // it is 1.0 (no smoothing).
            float rotationRate = getRotationRate();

            float dampingFactor;
            if (rotationRate > 0.10f) {
                dampingFactor = 0.15f;
            } else {
                dampingFactor = 0.05f;
            }

            if (rotationRate > 0.01f) {
                dampingFactor = 0.5f;
            }

            if (rotationRate > 20f) {
                dampingFactor = 1.0f;
            }

            float originalFactor = 1.0f - dampingFactor;

            // When the new and stored angles have opposite signs, the new value is taken
            // unblended, so a step from 3.1 to −3.1 across ±π does not average to about 0.
            if (az*yprMagGrav[0] < 0) {
                yprMagGrav[0] = az;
            } else {
                yprMagGrav[0] = az * dampingFactor + yprMagGrav[0]*originalFactor;
            }

            if (alt*yprMagGrav[1] < 0) {
                yprMagGrav[1] = alt;
            } else {
                yprMagGrav[1] = alt * dampingFactor + yprMagGrav[1] * originalFactor;
            }

            if (roll*yprMagGrav[2] < 0) {
                yprMagGrav[2] = roll;
            } else {
                yprMagGrav[2] = roll *dampingFactor + yprMagGrav[2] *originalFactor;
            }

        } else {

        
            // Headset mapping: Android roll r becomes π − r if positive or −π − r otherwise, then
            // folds back if it lands beyond ±π/2, turning yaw and pitch by π. For r = 1.0, π − 1 =
            // 2.14 folds back to 1.0 with yaw and pitch turned; r = 2.5 becomes 0.64 and stays.
            float yawPolar = orientationAngles[0] + Constants.M_PI_2;
            float roll = orientationAngles[2];
            if (roll > 0.0f) {
                roll = Constants.M_PI - roll;
            } else {
                 roll = -Constants.M_PI - roll;
            }

            float pitch = -orientationAngles[1];


            if (roll > Constants.M_PI_2) {
                yawPolar = yawPolar + Constants.M_PI;
                roll = Constants.M_PI - roll;
                pitch = pitch + Constants.M_PI;
            }

            if (roll < -Constants.M_PI_2) {
                yawPolar = yawPolar + Constants.M_PI;
                roll = -Constants.M_PI - roll;
                pitch = pitch + Constants.M_PI;
            }

            if (yawPolar > Constants.M_PI) {
                yawPolar -= Constants.M_2PI;
            }
            if (yawPolar < -Constants.M_PI) {
                yawPolar += Constants.M_2PI;
            }

            if (pitch > Constants.M_PI) {
                pitch -= Constants.M_2PI;
            }
            if (pitch < -Constants.M_PI) {
                pitch += Constants.M_2PI;
            }

            float rotationRate = getRotationRate();
            float dampingFactor;
            if (rotationRate > 0.10f) {
                dampingFactor = 0.15f;
            } else {
                dampingFactor = 0.05f;
            }

            if (rotationRate > 0.01f) {
                dampingFactor = 0.5f;
            }

            if (rotationRate > 20f) {
                dampingFactor = 1.0f;
            }

            float originalFactor = 1.0f - dampingFactor;
            if (yawPolar*yprMagGrav[0] < 0) {
                yprMagGrav[0] = yawPolar;
            } else {
                yprMagGrav[0] = yawPolar * dampingFactor + yprMagGrav[0]*originalFactor;
            }

            // In this branch the value called roll goes to index 1, the altitude that getPitch and
            // the horizon check read, and pitch goes to index 2.
            if (roll*yprMagGrav[1] < 0) {
                yprMagGrav[1] = roll;
            } else {
                yprMagGrav[1] = roll * dampingFactor + yprMagGrav[1] * originalFactor;
            }

            if (pitch*yprMagGrav[2] < 0) {
                yprMagGrav[2] = pitch;
            } else {
                yprMagGrav[2] = pitch * dampingFactor + yprMagGrav[2] *originalFactor;
            }
        }



    }

    /**
     * Registers this object for each of the three sensors that exists; without a Handler, events
     * are delivered on the main looper.
     */
    private void startSensors() {
        Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI);
        }
        Sensor magneticField = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (magneticField != null) {
            mSensorManager.registerListener(this, magneticField, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI);
        }
        Sensor gyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (gyroscope != null) {
            mSensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * In SENSOR_ORIENTATION mode, registers the direct listener and resets state. Otherwise it
     * starts a SensorThread once, which initialises itself; if a thread already runs, only
     * initialize is called again.
     */
    public void start() {
        Rlog.d(TAG, "Orientation start");
        if (trackingMode == TRACKING_MODE_SENSOR_ORIENTATION) {
            startSensors();
            sensorTimeStamp.setTimeStamp();
            isQuaternionInitialised = false;
            initialize();
            return;
        }
        if (sensorThread == null) {
            if (mSensorManager != null) {
                Rlog.d(TAG, "Orientation starting new sensor thread");
                sensorThread = new SensorThread();
                sensorThread.start();
                sensorTimeStamp.setTimeStamp();
                isQuaternionInitialised = false;
            } else {
                Rlog.d(TAG, "Warning! Can not start Orientation because sensorManager is NULL");
            }
            return;
        }
        initialize();
    }

    /**
     * Unregisters the direct listener, stops the thread's listeners and quits its looper, then
     * drops the thread so the next start creates a new one.
     */
    public void stop() {
        Rlog.d(TAG, "Orientation stop");
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        if (sensorThread != null) {
            sensorThread.stopSensorListeners();
            sensorThread = null;
        }
        isQuaternionInitialised = false;
    }

    /**
     * Returns 0 until a reading has set gravValid.
     */
    public float getPitch() {
        if (!gravValid) {
            return 0.0f;
        }
        return yprMagGrav[1];
    }

    /**
     * deviceZ is the raw gravity z in m/s², about +9.81 with the screen facing up, so values below
     * −6 mean it faces mostly down.
     */
    public boolean isDeviceHeadingDown() {
        return deviceZ < -6.0f;
    }

    public float getRoll() {
        if (!gravValid) {
            return 0.0f;
        }
        return yprMagGrav[2];
    }

    /**
     * Returns the squared gyro magnitude in (rad/s)², not the rate, so every threshold compared
     * with it is in squared units; 0.1 rad/s gives 0.01. Without a gyroscope it falls back to the
     * mag/grav estimate.
     */
    private float getRotationRate() {
        if (hasGyro) {
            return MatrixUtils.vector3LengthSquared(gyro);
        }
        return calculateRotationRateFromMagGrav();
    }


    /**
     * Runs sensor callbacks on its own Looper so the filtering happens off the main thread;
     * started by start and ended through stopSensorListeners.
     */
    private class SensorThread extends Thread {


        /**
         * Resets state and picks the sensors, with gravity falling back to the accelerometer. It
         * registers the gyro at the fastest rate and the others at game rate on this thread's
         * Handler, then blocks in Looper.loop until quit.
         */
        @Override
        public void run() {
            Rlog.d(TAG, String.format(Locale.getDefault(), "SensorThread run on thread: %s",
                    Thread.currentThread().getName()));

            if (mSensorManager != null) {
                initialize();

                if (hasGyro) {
                    mSensorGyro = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                }
                mSensorMag = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                mSensorGrav = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
                if (mSensorGrav == null) {
                    mSensorGrav = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                }

                msl = new MySensorListener();
                Looper.prepare();
                looper = Looper.myLooper();
                Handler handler = new Handler();
                if (hasGyro) {
                    mSensorManager.registerListener(msl, mSensorGyro, SensorManager.SENSOR_DELAY_FASTEST, handler);
                }
                mSensorManager.registerListener(msl, mSensorMag, SensorManager.SENSOR_DELAY_GAME, handler);
                mSensorManager.registerListener(msl, mSensorGrav, SensorManager.SENSOR_DELAY_GAME, handler);
                Looper.loop();
            } else {
                Rlog.d(TAG, "Failed to init\u00edalize sensor Thread because sensor manager is NULL");
            }
        }

        private Sensor mSensorGrav;
        private Sensor mSensorMag;
        private Sensor mSensorGyro;
        private MySensorListener msl;
        private Looper looper;


        /**
         * Unregisters the listener and ends Looper.loop, which lets run return.
         */
        public void stopSensorListeners() {
            if (mSensorManager != null) {
                mSensorManager.unregisterListener(msl);
            }
            if (looper != null) {
                looper.quit();
            }
        }


        /**
         * Thread-route listener that fuses gyro, gravity and magnetometer into acc, mag,
         * yprMagGrav and the filter quaternion.
         */
        private class MySensorListener implements SensorEventListener {

            /**
             * Same accuracy bookkeeping as the outer listener, sharing mLastAccuracy.
             */
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    Rlog.d(TAG, "Accuracy changed for Magneto sensor.");
                }

                if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD && mLastAccuracy != accuracy) {
                    mLastAccuracy = accuracy;
                    if (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
                        Rlog.d(TAG, "Magnetic Sensor Status = unreliable");
                    } else if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
                        Rlog.d(TAG, "Magnetic Sensor Status = low");
                    } else if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
                        Rlog.d(TAG, "Magnetic Sensor Status = medium");
                    } else if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
                        Rlog.d(TAG, "Magnetic Sensor Status = high");
                    }
                }
            }

            /**
             * Handles one event from any sensor, then runs the tracking-mode auto-switch and,
             * every kCalcUpdateInterval, the position update and delegate callback. EXTERNAL sets
             * all gains to 1. Otherwise gyro smoothing uses 0.5 and gravity and magnetometer
             * correction use 0.1, or 0.7 for the magnetometer during fit collection.
             */
            @Override
            public void onSensorChanged(SensorEvent event) {
                float magFitAlpha;
                float gyroAlpha;
                float accCorrection;
                float restAlpha;
                float magCorrection;

                final float gyroRateMax = 40.0f;


                if (trackingMode == TRACKING_MODE_EXTERNAL) {
                    magFitAlpha = 1.0f;
                    gyroAlpha = 1.0f;
                    accCorrection = 1.0f;
                    restAlpha = 1.0f;
                    magCorrection = 1.0f;
                } else {
                    magFitAlpha = 0.7f;
                    gyroAlpha = 0.5f;
                    accCorrection = 0.1f;
                    restAlpha = 0.1f;
                    magCorrection = 0.1f;
                }


                // Gyro readings are rotated into the view frame and shifted before both smoothing
                // and the filter step; the filter receives the unsmoothed gyro.
                if (event.sensor == mSensorGyro && mSensorGyro != null) {
                    gyroRaw[0] = event.values[0];
                    gyroRaw[1] = event.values[1];
                    gyroRaw[2] = event.values[2];

                    MatrixUtils.matrix3MultiplyVector3(rotationMatrixS2V, gyroRaw, gyro);

                    gyro[0] += gyroShift[0];
                    gyro[1] += gyroShift[1];
                    gyro[2] += gyroShift[2];


                    if (gyroValid) {
                        if (gyroCount == Long.MAX_VALUE) gyroCount = 0;
                        gyroCount++;

                        gyroDamped[0] = gyro[0]*gyroAlpha + gyroDamped[0]*(1-gyroAlpha);
                        gyroDamped[1] = gyro[1]*gyroAlpha + gyroDamped[1]*(1-gyroAlpha);
                        gyroDamped[2] = gyro[2]*gyroAlpha + gyroDamped[2]*(1-gyroAlpha);



                    } else {
                        gyroDamped[0] = gyro[0];
                        gyroDamped[1] = gyro[1];
                        gyroDamped[2] = gyro[2];

                        gyroValid = true;
                        gyroCount = 1;
                    }
                    // Seconds since the previous gyro event, so the filter integrates over the
                    // actual interval.
                    float dt = gyroUpdateTimeStamp.getMillisSinceLastTimeStamp(true) * 0.001f;

                    // No filter step runs until initQuaternionWithSensorData has seeded SEq from
                    // mag/grav.
                    if (isQuaternionInitialised ) {
                        filter_update(gyro[0], gyro[1], gyro[2],
                                acc[0], acc[1], acc[2],
                                mag[0], mag[1], mag[2], dt);
                    }

                }

                // Fast motion switches mag/grav to quaternion tracking (except during
                // calibration), and slow motion requests the way back unless a request is already
                // pending. This runs on every event of any sensor.
                float rotationRate = getRotationRate();
                if (rotationRate > Constants.kTrackingModeAutoSwitchRotationRate) {
                    if (trackingMode == TRACKING_MODE_MAGGRAV && !isCalibrationMode) {
                        setTrackingMode(TRACKING_MODE_QUATERNION);
                    }
                } else {
                    if (trackingMode == TRACKING_MODE_QUATERNION && !switchTrackingToMagGrav) {
                        setTrackingMode(TRACKING_MODE_MAGGRAV);
                    }
                }

                // Blend weight that rises with motion: a squared rate of 0 gives 0.05, 20 gives
                // 0.3, and 40 or more gives 0.55.
                float alphaGyroRate = MathHelper.MIN(rotationRate,gyroRateMax)/gyroRateMax * 0.5f + 0.05f;



                if (event.sensor == mSensorGrav) {
                    deviceZ = event.values[2];
                    // Negated and rotated into the view frame before any blending.
                    accRaw[0] = -event.values[0];
                    accRaw[1] = -event.values[1];
                    accRaw[2] = -event.values[2];


                    MatrixUtils.matrix3MultiplyVector3(rotationMatrixS2V, accRaw, tmpSensorValues);

                    boolean skipGravityValue = false;
                    // After more than 500 ms at rest, gravity blends slowly, and a reading more
                    // than 0.5 away in squared distance from the current vector is dropped once as
                    // an outlier.
                    if (moveStatus <=  Constants.kMoveStatusSlow && moveStatusTime > 500) {
                        accCorrection = restAlpha;
                        if (gravityValueSkipped == false && isQuaternionInitialised) {


                            if ( (acc[0] -  tmpSensorValues[0]) * (acc[0] -  tmpSensorValues[0])+
                                    (acc[1] -  tmpSensorValues[1]) * (acc[1] -  tmpSensorValues[1])+
                                    (acc[2] -  tmpSensorValues[2]) * (acc[2] -  tmpSensorValues[2]) > 0.5f) {
                                skipGravityValue = true;
                            }
                        }
                    }


                    // Mag/grav mode replaces that weight with the motion-dependent one, so the
                    // view follows faster while the device turns.
                    if (trackingMode == TRACKING_MODE_MAGGRAV)  {
                        accCorrection = alphaGyroRate;
                    }

                    if (skipGravityValue == false) {
                        gravityValueSkipped = false;

                    if (gravValid) {

                        if (gravCount == Long.MAX_VALUE) gravCount = 0;
                        gravCount++;

                        acc[0] = tmpSensorValues[0] * accCorrection  + acc[0] * (1 - accCorrection);
                        acc[1] = tmpSensorValues[1] * accCorrection  + acc[1] * (1 - accCorrection);
                        acc[2] = tmpSensorValues[2] * accCorrection  + acc[2] * (1 - accCorrection);

                        // accDamped mixes the new reading into the already updated acc with weight
                        // alphaGyroRate.
                        accDamped[0] = tmpSensorValues[0] * alphaGyroRate  + acc[0] * (1 - alphaGyroRate);
                        accDamped[1] = tmpSensorValues[1] * alphaGyroRate  + acc[1] * (1 - alphaGyroRate);
                        accDamped[2] = tmpSensorValues[2] * alphaGyroRate  + acc[2] * (1 - alphaGyroRate);

                    } else {
                        // The first reading seeds acc unless it is all zero; the flag is set
                        // either way.
                        if ( MatrixUtils.vector3LengthSquared(tmpSensorValues) > 0) {
                            acc[0] = tmpSensorValues[0];
                            acc[1] = tmpSensorValues[1];
                            acc[2] = tmpSensorValues[2];

                            accDamped[0] = tmpSensorValues[0];
                            accDamped[1] = tmpSensorValues[1];
                            accDamped[2] = tmpSensorValues[2];
                        }
                        gravValid = true;
                        gravCount = 1;
                    }
                    } else {
                        gravityValueSkipped = true;
                    }
                }


                if (event.sensor == mSensorMag) {

                    magRaw[0] = event.values[0];
                    magRaw[1] = event.values[1];
                    magRaw[2] = event.values[2];
                    // Field magnitude in the magnetometer's units (µT on Android).
                    float magSignalStrength = MathHelper.sqrtf(magRaw[0]*magRaw[0] + magRaw[1]*magRaw[1] + magRaw[2]*magRaw[2]);


                    magSignalStrengthMedian = 0.9f*magSignalStrengthMedian + 0.1f*magSignalStrength;
                    // After a completed fit with compensation enabled, the raw vector is centred
                    // and scaled before rotation into the view frame; a new float[3] is allocated
                    // for each event here.
                    if (correctMagSensorData && ellipsoidFitPhase == ELLIPSOIDFIT_PHASE_DATA_ANALYSIS_FINISHED) {

                        float[] fitted = new float[3];
                        tmpVec3[0] = magRaw[0] - compensationCenter[0];
                        tmpVec3[1] = magRaw[1] - compensationCenter[1];
                        tmpVec3[2] = magRaw[2] - compensationCenter[2];

                        MatrixUtils.matrix3MultiplyVector3(compensationMatrix,tmpVec3,fitted);
                        MatrixUtils.matrix3MultiplyVector3(rotationMatrixS2V, fitted, tmpSensorValues);

                    } else {
                        MatrixUtils.matrix3MultiplyVector3(rotationMatrixS2V, event.values, tmpSensorValues);
                    }

                    // Updates the movement state before deciding whether this reading counts as
                    // being at rest.
                    checkPointOfViewMovement();
                    boolean skipMagnetoValue = false;
                    if (moveStatus <=  Constants.kMoveStatusSlow && moveStatusTime > 500) {
                        // During fit collection the faster 0.7 weight is kept even at rest, so mag
                        // follows the directions being sampled.
                        if (ellipsoidFitPhase != ELLIPSOIDFIT_PHASE_DATA_COLLECTION) {
                            magFitAlpha = restAlpha;
                        }
                        magCorrection = magFitAlpha;

                        if (magnetoValueSkipped == false && isQuaternionInitialised) {
                            if ( (mag[0] - tmpSensorValues[0]) * (mag[0] - tmpSensorValues[0])+
                                    (mag[1] - tmpSensorValues[1]) * (mag[1] - tmpSensorValues[1])+
                                    (mag[2] - tmpSensorValues[2]) * (mag[2] - tmpSensorValues[2]) > 0.5f) {

                                skipMagnetoValue = true;
                            }
                        }
                    }

                    if (trackingMode == TRACKING_MODE_MAGGRAV) {
                        magCorrection = alphaGyroRate;
                    }

                    if (skipMagnetoValue == false) {
                        magnetoValueSkipped = false;

                        if (magValid) {
                            if (magCount == Long.MAX_VALUE) magCount = 0;
                            magCount++;

                            mag[0] = tmpSensorValues[0] * magCorrection  + mag[0] * (1 - magCorrection);
                            mag[1] = tmpSensorValues[1] * magCorrection  + mag[1] * (1 - magCorrection);
                            mag[2] = tmpSensorValues[2] * magCorrection  + mag[2] * (1 - magCorrection);

                            magDamped[0] = tmpSensorValues[0] * alphaGyroRate  + mag[0] * (1 - alphaGyroRate);
                            magDamped[1] = tmpSensorValues[1] * alphaGyroRate  + mag[1] * (1 - alphaGyroRate);
                            magDamped[2] = tmpSensorValues[2] * alphaGyroRate  + mag[2] * (1 - alphaGyroRate);

                            // yprMagGrav is recomputed after each accepted magnetometer reading,
                            // using the latest acc.
                            magGrav2ypr(mag, acc, yprMagGrav);

                        } else {
                            if ( MatrixUtils.vector3LengthSquared(tmpSensorValues) > 0) {
                                mag[0] = tmpSensorValues[0];
                                mag[1] = tmpSensorValues[1];
                                mag[2] = tmpSensorValues[2];

                                magDamped[0] = tmpSensorValues[0];
                                magDamped[1] = tmpSensorValues[1];
                                magDamped[2] = tmpSensorValues[2];
                                magValid = true;
                                magCount = 1;
                            }
                        }

                        // Seeds the quaternion once more than 20 samples of either sensor have
                        // arrived, giving the smoothed vectors time to settle.
                        if (isQuaternionInitialised == false && (magCount > 20 || gravCount > 20)  ) {
                            initQuaternionWithSensorData();
                        }


                        if (ellipsoidFitPhase > ELLIPSOIDFIT_PHASE_DATA_COLLECTION_NONE && ellipsoidFitPhase < ELLIPSOIDFIT_PHASE_DATA_ANALYSIS_FINISHED) {


                            // Readings whose magnitude is more than 8 away from the running
                            // average are treated as disturbed and not collected.
                            boolean doCollectData = true;
                            if (ellipsoidFitPhase >= ELLIPSOIDFIT_PHASE_DATA_COLLECTION_FINISHED
                                    || MathHelper.fabs(magSignalStrength - magSignalStrengthMedian) > 8f) {
                                doCollectData = false;
                            }

                            if (doCollectData && ellipsoidFitPointsCount < MAX_ELLIPSOIDFIT_POINTS) {
                                magGrav2ypr(mag, acc, yprMagGrav);
                                // Bins by the current mag/grav direction so samples spread across
                                // orientations; each segment accepts at most 5.
                                int hashIndex = getHashIndexOfYPR(yprMagGrav);
                                if (ellipsoidFitSegmentCount[hashIndex] < MAX_ELLIPSOIDFIT_POINTS_PER_SEGMENT) {
                                    ellipsoidFitSegmentCount[hashIndex] += 1;
                                    ellipsoidFitPoints[ellipsoidFitPointsCount][0] = magRaw[0];
                                    ellipsoidFitPoints[ellipsoidFitPointsCount][1] = magRaw[1];
                                    ellipsoidFitPoints[ellipsoidFitPointsCount][2] = magRaw[2];
                                    ellipsoidFitPointsCount += 1;
                                    // Counts occupied segments, the coverage measure for progress
                                    // and phase changes.
                                    int count = 0;
                                    for (int i = 0 ; i < NO_OF_ELLIPSOIDFIT_SEGMENTS; i++) {
                                        if (ellipsoidFitSegmentCount[i] > 0) count +=1;
                                    }


                                    // Progress is occupied segments / 133, reported whenever the
                                    // count is a multiple of 5; for example, 65 occupied gives
                                    // about 0.49.
                                    if (count % 5 == 0 && delegate != null ) {
                                        delegate.onEllipsoidFitStatus(count / 133.0f);
                                    }
                                    // At 133 occupied segments, the horizontal phase moves to
                                    // vertical with cleared counts. The combined phase set by
                                    // startEllipsoidFit instead runs the fit, enables and persists
                                    // compensation, and notifies the delegate.
                                    if (count >= 133) {
                                        if (ellipsoidFitPhase == ELLIPSOIDFIT_PHASE_DATA_COLLECTION_HORIZONTAL) {
                                            Rlog.d("TAG", "Starting collection of vertical calibration points");
                                            ellipsoidFitPhase = ELLIPSOIDFIT_PHASE_DATA_COLLECTION_VERTICAL;
                                            for (int i = 0; i < NO_OF_ELLIPSOIDFIT_SEGMENTS; i++) {
                                                ellipsoidFitSegmentCount[i] = 0;
                                            }

                                        } else if (ellipsoidFitPhase == ELLIPSOIDFIT_PHASE_DATA_COLLECTION) {
                                            ellipsoidFitPhase = ELLIPSOIDFIT_PHASE_DATA_COLLECTION_FINISHED;
                                            Rlog.d("TAG", String.format(Locale.getDefault(),"Finished collection of %d calibration points", ellipsoidFitPointsCount));
                                            analyseEllipsoidFitData(ellipsoidFitPoints, ellipsoidFitPointsCount);

                                            ellipsoidFitPhase = ELLIPSOIDFIT_PHASE_DATA_ANALYSIS_FINISHED;
                                            correctMagSensorData = true;
                                            AppSettings.setSettingBool(correctMagSensorData, Constants.kToggleMagCorrection);
                                            if (delegate != null) {
                                                delegate.onDidFinishEllipsoidFit();
                                            }
                                        }
                                    }

                                }

                            }

                        }

                    } else {
                        magnetoValueSkipped = true;
                    }
                }




                // This route does not call updateOrientationAngles; yprMagGrav already comes from
                // magGrav2ypr.
                if (calcUpdateTimeStamp.getMillisSinceLastTimeStamp() > Constants.kCalcUpdateInterval) {
                    calcUpdateTimeStamp.setTimeStamp();

                    if (delegate != null) {

                        updatePositionVariables();
                        delegate.onDidGenerateNewOrientation();
                    }
                }
            }




        }

    }


    /**
     * Classifies motion by the squared rotation rate and advances the hold and status timers by
     * the time since the previous call. Below kDeviceMovingSensitivity the device is holding,
     * below kDeviceMovingSlowMoveSensitivity it is rotating, and above that tilting. Beyond the
     * fast thresholds it is shaking.
     */
    private void checkPointOfViewMovement(){


        // Time since the previous call from either listener; the timers add these increments.
        long elapsedPositionHoldingTime = povUpdateTimeStamp.getMillisSinceLastTimeStamp(true);
        float rotationRate = getRotationRate();
        float accLengthSquared = MatrixUtils.vector3LengthSquared(acc);

        int NO_MOVE = 0;
        int ROTATE = 1;
        int TILT = 2;
        int SHAKE = 3;

        if (rotationRate < Constants.kDeviceMovingSensitivity) {
            _positionHoldTime += elapsedPositionHoldingTime;
            // Status time grows only while the previous status was at or below NO_MOVE; otherwise
            // it restarts.
            if (moveStatus <=  NO_MOVE) {
                moveStatusTime += elapsedPositionHoldingTime;
            } else {
                moveStatusTime = 0;
            }

            if (rotationRate < Constants.kGyroTresholdSensitivity) {
                moveStatus = Constants.kMoveStatusTreshhold;
            } else {
                moveStatus = NO_MOVE;
            }

        } else if (rotationRate < Constants.kDeviceMovingSlowMoveSensitivity) {
            _positionHoldTime = 0;

            if (moveStatus == ROTATE) {
                moveStatusTime += elapsedPositionHoldingTime;
            } else {
                moveStatus = ROTATE;
                moveStatusTime = 0;
            }
        } else {
            _positionHoldTime = 0;
            if (moveStatus == TILT) {
                moveStatusTime += elapsedPositionHoldingTime;

            } else {
                moveStatus = TILT;
                moveStatusTime = 0;
            }


            // A shake overrides tilt, restarts the status time and notifies the delegate on every
            // call that meets the threshold.
            if (rotationRate > Constants.kFastRotationSensitivity || accLengthSquared > Constants.kFastAccelerationSensitivity)  {
                moveStatus = SHAKE;

                moveStatusTime = 0;
                if (this.delegate != null) {
                    this.delegate.onShakeDetected(true);
                }
            }
        }


        // An auto-unlock lock ends on the first rotation or stronger motion once it is more than
        // 500 ms old.
        if (isPositionLocked) {
          if (autoUnlockLockedPointOfView) {
              if (moveStatus >= ROTATE && lockTimeStamp.getMillisSinceLastTimeStamp() > 500) {
                  unlockPointOfView();
              }
          }
        }
    }

    // without gyroscope the rotation rate is estimated from the latest change of the mag/grav orientation
    private float calculateRotationRateFromMagGrav() {
        // The estimate is (squared change of yaw, altitude and roll)^1.5 × 20, which is the cube
        // of the change magnitude times 20; a 0.1 rad change gives 0.02. With no change, the
        // previous rate is kept and the reference triple stays put.
        tmpDeltas[0] = UtilHelper.deltaAzimuthRAD(yprMagGrav[0], yprMagGravPrev[0]);
        tmpDeltas[1] = yprMagGrav[1] - yprMagGravPrev[1];
        tmpDeltas[2] = yprMagGrav[2] - yprMagGravPrev[2];
        if (MatrixUtils.vector3LengthSquared(tmpDeltas) > 0) {
            yprMagGravPrev[0] = yprMagGrav[0];
            yprMagGravPrev[1] = yprMagGrav[1];
            yprMagGravPrev[2] = yprMagGrav[2];
            magGravRotationRate = MathHelper.pow(MatrixUtils.vector3LengthSquared(tmpDeltas), 1.5f) * 20.0f;
        }
        return magGravRotationRate;
    }

    /**
     * Tilt-compensated heading: roll comes from the y/z gravity parts and pitch from x against the
     * rolled y/z. Yaw comes from the magnetometer rotated back to level. With acc (0, 0, 9.81),
     * roll and pitch are 0 and yaw is atan2(−m_y, m_x).
     */
    private void magGrav2ypr(float[] mag, float acc[], float[] ypr) {

        final float[] yprTmp = ypr;

        float rot = MathHelper.atan2f(acc[1],acc[2]);
        // Near ±g along x, the y and z parts are tiny and their atan2 is unstable, so roll is
        // forced to 0.
        if (MathHelper.fabs(acc[0]) > 9.7f) {
            rot = 0;
        }
        float neigung = MathHelper.atan2f(-acc[0], acc[1]*MathHelper.sinf(rot) + acc[2] * MathHelper.cosf(rot));
        yprTmp[0] = MathHelper.atan2f(-mag[1]* MathHelper.cosf(rot) + mag[2] * MathHelper.sinf(rot),
                mag[0] * MathHelper.cosf(neigung) +
                        mag[1]* MathHelper.sinf(rot) * MathHelper.sinf(neigung) +
                        mag[2]* MathHelper.cosf(rot) *  MathHelper.sinf(neigung)
        );
        yprTmp[1] = neigung;
        yprTmp[2] = rot;
    }

    /**
     * Compares the filter and mag/grav attitudes. Above a summed gap of 0.5 rad, betaMARG = 0.5 ×
     * gap + 0.041, capped at 0.3, so the filter pulls harder toward the measurements; 0.51 gives
     * 0.296 and 0.6 gives 0.3. Otherwise betaMARG returns to 0.041.
     */
    public void adjustBeta() {

        // A NaN quaternion, such as one produced by normalising a zero vector in filter_update, is
        // re-seeded from sensor data.
        if (Float.isNaN(quaternion[0])) {
            initQuaternionWithSensorData();
        }


        float diff = MathHelper.fabs(
                UtilHelper.deltaAzimuthRAD(
                        yprQuat[0],
                        yprMagGrav[0])) +
                MathHelper.fabs(yprQuat[1] - yprMagGrav[1]) +
                MathHelper.fabs(yprQuat[2] - yprMagGrav[2]);
        if (diff > 0.5f) {

             useFilterUpdate = true;
             betaMARG = 0.5f*diff + 0.041f;
             betaMARG = MathHelper.MIN(betaMARG, 0.3f);

        } else {
            useFilterUpdate = false;
            betaMARG = 0.041f;
        }
    }

    /**
     * Seeds the quaternion from the current mag/grav yaw, pitch and roll and enables filter steps.
     * If all three come out exactly zero, as with all-zero acc and mag, nothing is initialised.
     */
    public void initQuaternionWithSensorData() {
        Rlog.d(TAG, "initQuaternionWithSensorData");

        magGrav2ypr(mag,acc,tmpVec3);



        if (MatrixUtils.vector3Length(tmpVec3) > 0) {
            MatrixUtils.ypr2quaternion(tmpVec3, quaternion);

            _positionHoldTime = 0;
            SEq_1 = quaternion[3];
            SEq_2 = quaternion[0];
            SEq_3 = quaternion[1];
            SEq_4 = quaternion[2];

            useFilterUpdate = false;

            isQuaternionInitialised = true;
        }
    }

    // MARG orientation filter with gyroscope bias drift compensation and magnetic distortion compensation
    private void filter_update(float w_x, float w_y, float w_z,
                              float a_x, float a_y, float a_z,
                              float m_x, float m_y, float m_z, float deltat) {

        // One gradient-descent step. It normalises acc and mag and evaluates the gravity
        // (f_1..f_3) and magnetic (f_4..f_6) errors. It follows the normalised gradient weighted
        // by betaMARG while integrating the gyro rates minus the bias over deltat, then
        // renormalises. Finally it publishes the quaternion and updates the magnetic reference for
        // the next call; a zero acc or mag produces NaN.
        float norm = MathHelper.sqrtf(a_x * a_x + a_y * a_y + a_z * a_z);
        a_x /= norm;
        a_y /= norm;
        a_z /= norm;

        norm = MathHelper.sqrtf(m_x * m_x + m_y * m_y + m_z * m_z);
        m_x /= norm;
        m_y /= norm;
        m_z /= norm;

        float f_1 = 2f * SEq_2 * SEq_4 - 2f * SEq_1 * SEq_3 - a_x;
        float f_2 = 2f * SEq_1 * SEq_2 + 2f * SEq_3 * SEq_4 - a_y;
        float f_3 = 1f - 2f * SEq_2 * SEq_2 - 2f * SEq_3 * SEq_3 - a_z;

        float f_4 = 2f * b_x * (0.5f - SEq_3 * SEq_3 - SEq_4 * SEq_4) + 2 * b_z * (SEq_2 * SEq_4 - SEq_1 * SEq_3) - m_x;
        float f_5 = 2f * b_x * (SEq_2 * SEq_3 - SEq_1 * SEq_4) + 2 * b_z * (SEq_1 * SEq_2 + SEq_3 * SEq_4) - m_y;
        float f_6 = 2f * b_x * (SEq_1 * SEq_3 + SEq_2 * SEq_4) + 2 * b_z * (0.5f - SEq_2 * SEq_2 - SEq_3 * SEq_3) - m_z;

        float SEqHatDot_1 =  2f * SEq_2 * f_2 - 2f * SEq_3 * f_1 -  2f * b_z* SEq_3 * f_4 + (-2f * b_x * SEq_4 + 2f * b_z * SEq_2) * f_5 + 2f * b_x * SEq_3 * f_6;
        float SEqHatDot_2 =  2f * SEq_4 * f_1 + 2f * SEq_1 * f_2 - 4f * SEq_2 * f_3 +    2f * b_z* SEq_4 * f_4 + (2f * b_x * SEq_3 + 2f * b_z * SEq_1) * f_5 + (2f * b_x * SEq_4 - 4f * b_z * SEq_2) * f_6;
        float SEqHatDot_3 =  2f * SEq_4 * f_2 - 4f * SEq_3 * f_3 - 2f * SEq_1 * f_1 + (-4f * b_x * SEq_3 - 2f * b_z * SEq_1) * f_4 + (2f * b_x * SEq_2 + 2f * b_z * SEq_4) * f_5 + (2f * b_x * SEq_1 - 4f * b_z * SEq_3) * f_6;
        float SEqHatDot_4 =  2f * SEq_2 * f_1 + 2f * SEq_3 * f_2 + (-4f * b_x * SEq_4 + 2f * b_z * SEq_2) * f_4 + (-2f * b_x * SEq_1 + 2f * b_z * SEq_3) * f_5 + (2f * b_x * SEq_2) * f_6;

        norm = MathHelper.sqrtf(SEqHatDot_1 * SEqHatDot_1 + SEqHatDot_2 * SEqHatDot_2 + SEqHatDot_3 * SEqHatDot_3 + SEqHatDot_4 * SEqHatDot_4);
        SEqHatDot_1 /= norm;
        SEqHatDot_2 /= norm;
        SEqHatDot_3 /= norm;
        SEqHatDot_4 /= norm;

        // The bias estimate integrates the gradient's rate equivalent scaled by zeta, so steady
        // gyro offsets are learned slowly.
        w_bx += (2f * SEq_1 * SEqHatDot_2 - 2f * SEq_2 * SEqHatDot_1 - 2f * SEq_3 * SEqHatDot_4 + 2f * SEq_4 * SEqHatDot_3) * deltat * zeta;
        w_by += (2f * SEq_1 * SEqHatDot_3 + 2f * SEq_2 * SEqHatDot_4 - 2f * SEq_3 * SEqHatDot_1 - 2f * SEq_4 * SEqHatDot_2) * deltat * zeta;
        w_bz += (2f * SEq_1 * SEqHatDot_4 - 2f * SEq_2 * SEqHatDot_3 + 2f * SEq_3 * SEqHatDot_2 - 2f * SEq_4 * SEqHatDot_1) * deltat * zeta;

        w_x -= w_bx;
        w_y -= w_by;
        w_z -= w_bz;

        float SEqDot_omega_1 = -0.5f * SEq_2 * w_x - 0.5f * SEq_3 * w_y - 0.5f * SEq_4 * w_z;
        float SEqDot_omega_2 = 0.5f * SEq_1 * w_x + 0.5f * SEq_3 * w_z - 0.5f * SEq_4 * w_y;
        float SEqDot_omega_3 = 0.5f * SEq_1 * w_y - 0.5f * SEq_2 * w_z + 0.5f * SEq_4 * w_x;
        float SEqDot_omega_4 = 0.5f * SEq_1 * w_z + 0.5f * SEq_2 * w_y - 0.5f * SEq_3 * w_x;

        SEq_1 += (SEqDot_omega_1 - (betaMARG * SEqHatDot_1)) * deltat;
        SEq_2 += (SEqDot_omega_2 - (betaMARG * SEqHatDot_2)) * deltat;
        SEq_3 += (SEqDot_omega_3 - (betaMARG * SEqHatDot_3)) * deltat;
        SEq_4 += (SEqDot_omega_4 - (betaMARG * SEqHatDot_4)) * deltat;

        // Renormalises so numerical drift does not shrink or grow the quaternion.
        float norm2 = MathHelper.sqrtf(SEq_1 * SEq_1 + SEq_2 * SEq_2 + SEq_3 * SEq_3 + SEq_4 * SEq_4);
        SEq_1 /= norm2;
        SEq_2 /= norm2;
        SEq_3 /= norm2;
        SEq_4 /= norm2;


        quaternion[0] = SEq_2;
        quaternion[1] = SEq_3;
        quaternion[2] = SEq_4;
        quaternion[3] = SEq_1;

        float SEq_1_SEq_2  = SEq_1 * SEq_2;
        float SEq_1_SEq_3  = SEq_1 * SEq_3;
        float SEq_1_SEq_4  = SEq_1 * SEq_4;
        float SEq_3_SEq_4  = SEq_3 * SEq_4;
        float SEq_2_SEq_3  = SEq_2 * SEq_3;
        float SEq_2_SEq_4  = SEq_2 * SEq_4;

        // Measured field rotated into the earth frame. Its horizontal magnitude and vertical part
        // become the reference, so heading is corrected only from the horizontal component.
        float hx = 2f * m_x * (0.5f - SEq_3 * SEq_3 - SEq_4 * SEq_4) +
                2f * m_y * (SEq_2_SEq_3 - SEq_1_SEq_4) +
                2f * m_z * (SEq_2_SEq_4 + SEq_1_SEq_3);
        float hy = 2f * m_x * (SEq_2_SEq_3 + SEq_1_SEq_4) +
                2f * m_y * (0.5f - SEq_2 * SEq_2 - SEq_4 * SEq_4) +
                2f * m_z * (SEq_3_SEq_4 - SEq_1_SEq_2);
        float hz =  2f * m_x * (SEq_2_SEq_4 - SEq_1_SEq_3) +
                2f * m_y * (SEq_3_SEq_4 + SEq_1_SEq_2) +
                2f * m_z * (0.5f - SEq_2 * SEq_2 - SEq_3 * SEq_3);



        b_x = MathHelper.sqrtf((hx * hx) + (hy * hy));
        b_z = hz;

        float normB = MathHelper.sqrtf(b_x * b_x + b_z * b_z);
        b_x /= normB;
        b_z /= normB;


    }

    // MARG orientation filter without gyroscope bias compensation
    private void update(float gx, float gy, float gz,
                        float ax, float ay, float az,
                        float mx, float my, float mz, float deltat) {
        // Variant of the same step with beta as the gain and no bias estimate; it returns early
        // with the state unchanged if acc or mag is zero.
        float q1 = SEq_1;
        float q2 = SEq_2;
        float q3 = SEq_3;
        float q4 = SEq_4;
        float twoQ1 = q1 * 2f;
        float twoQ2 = q2 * 2f;
        float twoQ3 = q3 * 2f;
        float twoQ4 = q4 * 2f;
        float twoQ1Q3 = 2f * q1 * q3;
        float twoQ3Q4 = 2f * q3 * q4;
        float q1q1 = q1 * q1;
        float q1q2 = q1 * q2;
        float q1q3 = q1 * q3;
        float q1q4 = q1 * q4;
        float q2q2 = q2 * q2;
        float q2q3 = q2 * q3;
        float q2q4 = q2 * q4;
        float q3q3 = q3 * q3;
        float q3q4 = q3 * q4;
        float q4q4 = q4 * q4;

        float norm = MathHelper.sqrtf(ax * ax + ay * ay + az * az);
        if (norm == 0f) {
            return;
        }
        float recipNorm = 1f / norm;
        ax *= recipNorm;
        ay *= recipNorm;
        az *= recipNorm;

        norm = MathHelper.sqrtf(mx * mx + my * my + mz * mz);
        if (norm == 0f) {
            return;
        }
        recipNorm = 1f / norm;
        mx *= recipNorm;
        my *= recipNorm;
        mz *= recipNorm;

        float twoQ1mx = 2f * q1 * mx;
        float twoQ1my = 2f * q1 * my;
        float twoQ1mz = 2f * q1 * mz;
        float twoQ2mx = 2f * q2 * mx;

        float hx = mx * q1q1 - twoQ1my * q4 + twoQ1mz * q3 + mx * q2q2 + twoQ2 * my * q3 + twoQ2 * mz * q4
                - mx * q3q3 - mx * q4q4;
        float hy = twoQ1mx * q4 + my * q1q1 - twoQ1mz * q2 + twoQ2mx * q3 - my * q2q2 + my * q3q3 + twoQ3 * mz * q4
                - my * q4q4;
        float twoBx = MathHelper.sqrtf(hx * hx + hy * hy);
        float twoBz = -twoQ1mx * q3 + twoQ1my * q2 + mz * q1q1 + twoQ2mx * q4 - mz * q2q2 + twoQ3 * my * q4
                - mz * q3q3 + mz * q4q4;
        float fourBz = twoBz * 2f;

        float f1 = q2q4 * 2f - twoQ1Q3 - ax;
        float f2 = q1q2 * 2f + twoQ3Q4 - ay;
        float f4 = (0.5f - q3q3 - q4q4) * twoBx + (q2q4 - q1q3) * twoBz - mx;
        float minusTwoBx = -twoBx;
        float f5 = (q2q3 - q1q4) * twoBx + (q1q2 + q3q4) * twoBz - my;
        float f6 = (q1q3 + q2q4) * twoBx + (0.5f - q2q2 - q3q3) * twoBz - mz;

        float s0 = -twoQ3 * f1 + twoQ2 * f2 - twoBz * q3 * f4 + (minusTwoBx * q4 + twoBz * q2) * f5
                + twoBx * q3 * f6;
        float f3 = 1f - q2q2 * 2f - q3q3 * 2f - az;
        float s1 = twoQ4 * f1 + twoQ1 * f2 - q2 * 4f * f3 + twoBz * q4 * f4
                + (twoBx * q3 + twoBz * q1) * f5 + (twoBx * q4 - fourBz * q2) * f6;
        float minusFourBx = -(twoBx * 2f);
        float s2 = -twoQ1 * f1 + twoQ4 * f2 - q3 * 4f * f3 + (minusFourBx * q3 - twoBz * q1) * f4
                + (twoBx * q2 + twoBz * q4) * f5 + (twoBx * q1 - fourBz * q3) * f6;
        float s3 = twoQ2 * f1 + twoQ3 * f2 + (minusFourBx * q4 + twoBz * q2) * f4 + (minusTwoBx * q1 + twoBz * q3) * f5
                + twoBx * q2 * f6;
        // The gradient is normalised before scaling by beta, so beta alone sets the correction
        // speed.
        recipNorm = 1f / MathHelper.sqrtf(s0 * s0 + s1 * s1 + s2 * s2 + s3 * s3);

        float newQ1 = q1 + ((-q2 * gx - q3 * gy - q4 * gz) * 0.5f - s0 * recipNorm * beta) * deltat;
        SEq_1 = newQ1;
        float newQ2 = q2 + ((q1 * gx + q3 * gz - q4 * gy) * 0.5f - s1 * recipNorm * beta) * deltat;
        SEq_2 = newQ2;
        float newQ3 = q3 + ((q1 * gy - q2 * gz + q4 * gx) * 0.5f - s2 * recipNorm * beta) * deltat;
        SEq_3 = newQ3;
        float newQ4 = q4 + ((q1 * gz + q2 * gy - q3 * gx) * 0.5f - beta * (s3 * recipNorm)) * deltat;
        SEq_4 = newQ4;

        // Publishes the normalised quaternion in the same shifted order, while SEq keeps the
        // unnormalised values.
        recipNorm = 1f / MathHelper.sqrtf(newQ1 * newQ1 + newQ2 * newQ2 + newQ3 * newQ3 + newQ4 * newQ4);
        if (recipNorm != 0f) {
            quaternion[0] = SEq_2 * recipNorm;
            quaternion[1] = SEq_3 * recipNorm;
            quaternion[2] = SEq_4 * recipNorm;
            quaternion[3] = SEq_1 * recipNorm;
        }
    }


    /**
     * Starmap mode uses the fixed starmap pair. Headset mode premultiplies the fixed sensor matrix
     * by rotationMatrixYDC, so the device altitude correction applies only there;
     * rotationMatrixCA2V is built from the fixed matrix without it.
     */
    private static void setViewModeMatrices(boolean isStarmapMode) {
        Rlog.d("TAG", "setViewModeMatrices");
        if (isStarmapMode) {
            MatrixUtils.copyMatrix(rotationMatrixS_SM2V,rotationMatrixS2V,9);
            MatrixUtils.copyMatrix(rotationMatrixCA_SM2S,rotationMatrixCA2S,9);
            MatrixUtils.matrixMultiply(rotationMatrixS2V,rotationMatrixCA2S,rotationMatrixCA2V);
        } else {
            if (AppSettings.getPreferenceBool(Constants.kUseSeerARHeadset_preference)) {
                MatrixUtils.matrixMultiply(rotationMatrixYDC,rotationMatrixS_AV2V_Seer,rotationMatrixS2V);
                MatrixUtils.copyMatrix(rotationMatrixCA_AV2S_Seer,rotationMatrixCA2S,9);
                MatrixUtils.matrixMultiply(rotationMatrixS_AV2V_Seer,rotationMatrixCA2S,rotationMatrixCA2V);
            } else {
                MatrixUtils.matrixMultiply(rotationMatrixYDC,rotationMatrixS_AV2V_Stargazer,rotationMatrixS2V);
                MatrixUtils.copyMatrix(rotationMatrixCA_AV2S_Stargazer,rotationMatrixCA2S,9);
                MatrixUtils.matrixMultiply(rotationMatrixS_AV2V_Stargazer,rotationMatrixCA2S,rotationMatrixCA2V);
            }
        }
    }

    /**
     * Builds the whole frame chain from one quaternion: view-to-horizontal, canvas-to-horizontal,
     * canvas-to-equatorial, and corrected canvas-to-horizontal = AltSCH × AltCH × AzCH × CA2H with
     * its equatorial counterpart, each with its inverse. H2E must already be current.
     */
    private  void setRotationMatrices(float[] quaternion ) {

        MatrixUtils.quaternion2matrix(quaternion, rotationMatrixVQ2H);
        MatrixUtils.invertMatrix(rotationMatrixVQ2H,rotationMatrixH2VQ);

        MatrixUtils.matrixMultiply(rotationMatrixVQ2H, rotationMatrixCA2V,rotationMatrixCA2H);
        MatrixUtils.invertMatrix(rotationMatrixCA2H,rotationMatrixH2CA);


        MatrixUtils.matrixMultiply(rotationMatrixH2E, rotationMatrixCA2H, rotationMatrixCA2E);
        MatrixUtils.invertMatrix(rotationMatrixCA2E,rotationMatrixE2CA);

        MatrixUtils.matrixMultiply(rotationMatrixAzCH, rotationMatrixCA2H, tmpMat1);
        MatrixUtils.matrixMultiply(rotationMatrixAltCH, tmpMat1, tmpMat2);

        MatrixUtils.matrixMultiply(rotationMatrixAltSCH, tmpMat2, rotationMatrixCA2H_Corrected);
        MatrixUtils.invertMatrix(rotationMatrixCA2H_Corrected,rotationMatrixH2CA_Corrected);

        MatrixUtils.matrixMultiply(rotationMatrixH2E, rotationMatrixCA2H_Corrected, rotationMatrixCA2E_Corrected);
        MatrixUtils.invertMatrix(rotationMatrixCA2E_Corrected,rotationMatrixE2CA_Corrected);

    }

    /**
     * Horizontal-to-equatorial = Z rotation by minus sidereal time applied after a Y rotation by
     * latitude + π/2; at latitude 0 the Y angle is π/2.
     */
    private static void setRotationMatrixH2E() {
        float latitude  = Orientation._geoPosition[1];
        float yAxisAngle = latitude + Constants.M_PI_2;

        MatrixUtils.rotationMatrixYAxisFrameARotated2FrameB(yAxisAngle,tmpMat1);
        MatrixUtils.rotationMatrixZAxisFrameARotated2FrameB(-_siderealTime, tmpMat2);
        MatrixUtils.matrixMultiply(tmpMat2,tmpMat1,rotationMatrixH2E);
        MatrixUtils.invertMatrix(rotationMatrixH2E,rotationMatrixE2H);
    }

    /**
     * Soft calls return within 60 s of the last refresh, while hard calls always recompute; each
     * recomputation also rebuilds H2E.
     */
    private static void updateLocalSiderealTime(float longitude, boolean hardUpdate) {

        if (hardUpdate == false) {
            if (lastSiderealTimeStamp != null ) {
                long millis = lastSiderealTimeStamp.getMillisSinceLastTimeStamp();
                if (millis < 60000) {
                    return;
                }
            } else {
                lastSiderealTimeStamp = new TimeHelper();
            }
        }

        Calendar cal;
        if (_simulationTime != null) {
            cal = _simulationTime;
        } else {
            cal = Calendar.getInstance();
        }



        // The Greenwich value is computed from local clock fields, so the zone and daylight offset
        // is removed. At UTC+2 that is 7200 s, i.e. 2 h × 15 × 1.0027379 ≈ 30.08° ≈ 0.525 rad
        // subtracted.
        long offset = (cal.get(Calendar.ZONE_OFFSET)+ cal.get(Calendar.DST_OFFSET))/ 1000;
        _siderealTime = greenwichMeanSiderealTimeRAD(cal)
                - offset /3600.0f * 15.0f * 1.0027379f / 57.29578f + longitude;

        _siderealTime = UtilHelper.truncAngleRAD(_siderealTime);
        Rlog.d("TAG", String.format(Locale.getDefault(), "Sidereal time: %3.5f", _siderealTime));
        lastSiderealTimeStamp.setTimeStamp();
        setRotationMatrixH2E();
    }



    /**
     * Greenwich mean sidereal time for the calendar's fields. Julian centuries since J2000 are
     * taken at 0 h of the date and fed to a cubic polynomial in degrees, plus clock time × 15 ×
     * 1.0027379 for the sidereal rate. The sum is passed through truncAngle and divided by
     * 57.29578 to give radians.
     */
    public static float greenwichMeanSiderealTimeRAD(Calendar calendar ) {

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        int day = calendar.get(Calendar.DATE);
        int year = calendar.get(Calendar.YEAR);

        // A fresh Calendar set to midnight of the same date, so the polynomial term uses the 0 h
        // Julian day.
        Calendar cal = Calendar.getInstance();

        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH,calendar.get(Calendar.MONTH));
        cal.set(Calendar.DATE,day);

        cal.set(Calendar.HOUR_OF_DAY,0);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND,0);

        float julianCenturiesPast2000 = (float) ((AstroCalculations.julianDays(cal) - 2451545.0) / 36525.0);

        float angle = 36000.77f * julianCenturiesPast2000 + 100.46062f
                + 0.000387933f * julianCenturiesPast2000 * julianCenturiesPast2000
                - julianCenturiesPast2000 * julianCenturiesPast2000 * julianCenturiesPast2000 / 3.871E7f
                + (hour + minute / 60.0f + second / 3600.0f) * 15.0f * 1.0027379f;

        return UtilHelper.truncAngle(angle) / 57.29578f;
    }

    /**
     * Packs 24 floats into viewCenter, which must hold at least 24. Slots 0..2 hold azimuth and
     * altitude with static corrections removed, then 0. Slots 3..11 hold E2CA (uncorrected when
     * locked, corrected otherwise), 12..14 the matching equatorial view point, and 15..23 E2H.
     */
    public static void getViewCenterPointAndMatrix(float[] viewCenter) {
        viewCenter[0] = viewPointHorizontalPolar[0] - staticAzimuthCorrection;
        viewCenter[1] = viewPointHorizontalPolar[1] - getStaticAltitudeCorrectionAtAz(viewPointHorizontalPolar[0]);
        viewCenter[2] = 0f;
        if (isPositionLocked) {
            System.arraycopy(rotationMatrixE2CA, 0, viewCenter, 3, 9);
            System.arraycopy(viewPointEquatorialXYZ, 0, viewCenter, 12, 3);
        } else {
            System.arraycopy(rotationMatrixE2CA_Corrected, 0, viewCenter, 3, 9);
            System.arraycopy(viewPointEquatorialXYZ_Corrected, 0, viewCenter, 12, 3);
        }
        System.arraycopy(rotationMatrixE2H, 0, viewCenter, 15, 9);
    }

    /**
     * Maps yaw/altitude to a segment index and expects altitude within ±90°. Altitude 0 gives ring
     * (0 + 90)/15 = 6 with azRange 12, and yaw 0 gives π × 12/π = 12, the middle of that ring's 25
     * segments.
     */
    private int getHashIndexOfYPR(float[] hashPoint) {

        int altIndex = (int)  ((MathHelper.toDegrees(hashPoint[1]) + 90f)/ELLIPSOIDFIT_SEGMENTS_HASH_DEGREES);
        int azimuthRange = azRange[altIndex];
        int azIndex = (int)  ((hashPoint[0] + Constants.M_PI) * (azimuthRange / Constants.M_PI));
        return altStartIndices[altIndex] + azIndex;
    }





    /**
     * Clears all counts and goes straight to the combined collection phase; compensation is turned
     * off so binning and collection see uncompensated data.
     */
    public void startEllipsoidFit() {
        Rlog.d("TAG", "Starting collection of calibration points");
        ellipsoidFitPointsCount = 0;
        for (int i = 0 ; i < NO_OF_ELLIPSOIDFIT_SEGMENTS; i++) {
            ellipsoidFitSegmentCount[i] = 0;
        }
        ellipsoidFitPhase = ELLIPSOIDFIT_PHASE_DATA_COLLECTION;
        correctMagSensorData = false;
        AppSettings.setSettingBool(correctMagSensorData, Constants.kToggleMagCorrection);
    }


    public boolean isEllipsoidFitMode() {
        if (ellipsoidFitPhase > ELLIPSOIDFIT_PHASE_DATA_COLLECTION_NONE && ellipsoidFitPhase < ELLIPSOIDFIT_PHASE_DATA_ANALYSIS_FINISHED) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Fits an ellipsoid to the samples and stores its compensation matrix and centre. It then
     * checks the result by logging raw and corrected magnitudes and fitting the corrected points
     * again; only the first fit changes state.
     */
    private void analyseEllipsoidFitData(float[][] magPoints, int magPointsCount) {

        FitPoints fitPoints = new FitPoints();

        fitPoints.fitEllipsoid(magPoints, magPointsCount);

        log(fitPoints, "Ellipsoid");

        generateCompensationMatrix(fitPoints, compensationMatrix);

        compensationCenter[0] = (float) fitPoints.center.getEntry(0);
        compensationCenter[1] = (float) fitPoints.center.getEntry(1);
        compensationCenter[2] = (float) fitPoints.center.getEntry(2);


        Rlog.d("TAG", String.format(Locale.getDefault(),"Compensation Center x %3.3f   y %3.3f    z %3.3f",
                compensationCenter[0],
                compensationCenter[1],
                compensationCenter[2]));

        float[] verificationPoint = new float[3];
        float val;
        float valMax = 0f;
        float valMin = 999f;
        double valSum = 0;
        float valUncorrectedMin = 999f;
        float valUncorrectedMax = 0f;

        // Sized for the maximum count; only the first magPointsCount rows are filled.
        float correctedPoints[][] = new float[MAX_ELLIPSOIDFIT_POINTS][3];
        for (int i = 0; i < magPointsCount; i++) {
            float[] centeredPoint = {magPoints[i][0] - compensationCenter[0],
                    magPoints[i][1] - compensationCenter[1],
                    magPoints[i][2] - compensationCenter[2]};
            MatrixUtils.matrix3MultiplyVector3(compensationMatrix, centeredPoint, verificationPoint);
            val = MathHelper.sqrtf(magPoints[i][0]*magPoints[i][0] + magPoints[i][1]*magPoints[i][1] + magPoints[i][2]*magPoints[i][2]);
            float valFitted = MathHelper.sqrtf(verificationPoint[0] * verificationPoint[0] + verificationPoint[1] * verificationPoint[1] + verificationPoint[2] * verificationPoint[2]);

            valUncorrectedMin = MathHelper.MIN(val, valUncorrectedMin);
            valUncorrectedMax = MathHelper.MAX(val, valUncorrectedMax);
            valMin = MathHelper.MIN(valFitted, valMin);
            valMax = MathHelper.MAX(valFitted, valMax);
            valSum += valFitted;
            correctedPoints[i][0] = verificationPoint[0];
            correctedPoints[i][1] = verificationPoint[1];
            correctedPoints[i][2] = verificationPoint[2];
        }
        Rlog.d("TAG", String.format(Locale.getDefault(),"Verification of Calibration Points   LENGTH   MIN  %3.3f   MAX  %3.3f  CORRECTED  MIN  %3.3f   MAX  %3.3f  MEAN  %3.3f",
                valUncorrectedMin, valUncorrectedMax, valMin, valMax, valSum/ magPointsCount));

        FitPoints fitSphere = new FitPoints();
        fitSphere.fitEllipsoid(correctedPoints, magPointsCount);
        log(fitSphere, "Test-Sphere");


    }

    /**
     * Writes to standard output rather than Rlog.
     */
    private void log(FitPoints fitPoints, String title) {

        System.out.println(title);
        System.out.println("Center: " + fitPoints.center.toString());
        System.out.println("Radii: " + fitPoints.radii.toString());
        System.out.println("Eigenvalues: " +
                Arrays.toString(fitPoints.evals));
        System.out.println("Eigenvector 0: " + fitPoints.evecs.toString());
        System.out.println("Eigenvector 1: " + fitPoints.evecs1.toString());
        System.out.println("Eigenvector 2: " + fitPoints.evecs2.toString());
        System.out.println();

    }

    // scales the fitted ellipsoid along its eigenvectors onto a sphere with the smallest radius
    private void generateCompensationMatrix(FitPoints ellipsoidFitPoints, float [] matrix) {


        // Compensation = m × diag(minRadius / r_i) × mᵀ, where m holds the three eigenvectors, so
        // each principal axis is scaled onto a sphere of the smallest radius. Radii 50, 40 and 45
        // give factors 0.8, 1 and about 0.889.
        float minRadius = MathHelper.MIN((float)ellipsoidFitPoints.radii.getEntry(0),(float)ellipsoidFitPoints.radii.getEntry(1));
        minRadius = MathHelper.MIN(minRadius,(float)ellipsoidFitPoints.radii.getEntry(2));
        System.out.println("min Radii : " + minRadius);

        float[] m 		= new float[9];
        float[] m1 	= new float[9];
        float[] m2	= new float[9];
        float[] m3 	= new float[9];

        m[0] = (float)ellipsoidFitPoints.radii.getEntry(0);
        m[1] = 0;
        m[2] = 0;
        m[3] = 0;
        m[4] = (float)ellipsoidFitPoints.radii.getEntry(1);
        m[5] = 0;
        m[6] = 0;
        m[7] = 0;
        m[8] = (float)ellipsoidFitPoints.radii.getEntry(2);

        MatrixUtils.invertMatrix(m,m1);

        // Scaling by the smallest radius leaves that axis unchanged and shrinks the others onto
        // it.
        MatrixUtils.matrix3Scale(m1, minRadius,m1);


        m[0] = (float)ellipsoidFitPoints.evecs.getEntry(0);
        m[1] = (float)ellipsoidFitPoints.evecs.getEntry(1);
        m[2] = (float)ellipsoidFitPoints.evecs.getEntry(2);
        m[3] = (float)ellipsoidFitPoints.evecs1.getEntry(0);
        m[4] = (float)ellipsoidFitPoints.evecs1.getEntry(1);
        m[5] = (float)ellipsoidFitPoints.evecs1.getEntry(2);
        m[6] = (float)ellipsoidFitPoints.evecs2.getEntry(0);
        m[7] = (float)ellipsoidFitPoints.evecs2.getEntry(1);
        m[8] = (float)ellipsoidFitPoints.evecs2.getEntry(2);
        MatrixUtils.matrix3Transpose(m,m2);
        MatrixUtils.matrixMultiply(m1,m2,m3);

        MatrixUtils.matrixMultiply(m,m3,matrix);

        System.out.println(String.format(Locale.getDefault(),"Compensation Matrix  %3.5f  %3.5f  %3.5f  ", matrix[0],matrix[1],matrix[2]));
        System.out.println(String.format(Locale.getDefault(),"Compensation Matrix  %3.5f  %3.5f  %3.5f  ", matrix[3],matrix[4],matrix[5]));
        System.out.println(String.format(Locale.getDefault(),"Compensation Matrix  %3.5f  %3.5f  %3.5f  ", matrix[6],matrix[7],matrix[8]));
    }

}
