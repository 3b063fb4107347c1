/*
 * Holds the app's whole sky catalogue in static parallel arrays and fills them. Precomputed
 * objects are read once from data files. Comets, satellites, the ISS orbital elements and
 * solar-system bodies are then added or refreshed on top, in slots after the precomputed objects,
 * tracked by objectIndexCounter. The constructor builds four nested grids over the sphere (1, 2,
 * 10 and 30 degree segments) and tables linking each coarse segment to the finer ones inside it.
 * The expected order is getInstance, then readAstroFilesToMemory, which ends in updateDynamicData;
 * updateSolarSystemBodies does nothing before that. Lookups turn names or keys into object
 * indices, with 0 meaning not found.
 */
package de.zalvidor.universe2goEN;

import android.content.Context;

import de.zalvidor.universe2goEN.global.Constants;
import de.zalvidor.universe2goEN.tools.FileHelper;
import de.zalvidor.universe2goEN.tools.MathHelper;
import de.zalvidor.universe2goEN.tools.MatrixUtils;
import de.zalvidor.universe2goEN.tools.Rlog;
import de.zalvidor.universe2goEN.tools.TimeHelper;
import de.zalvidor.universe2goEN.tools.UtilHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Registered as the download callback so finished comet and satellite files are handled by
 * onDidLoadFile. Nearly all catalogue state is static, so every instance reads and writes the same
 * arrays.
 */
public class AstroDataLoader implements LoadFiles.LoadFilesCallback {

    /**
     * Created lazily by getInstance and returned by it from then on.
     */
    private static AstroDataLoader instance;
    private static TimeHelper timeHelper;
    /**
     * Overwritten by each constructor call and used as the context for every later file read.
     */
    private static Context _context;
    private static String TAG = "RDEBUG" + "AstroDataLoader";

    /**
     * Block size per coarse segment in the hashTableIndexList arrays: how many finer segment ids
     * one coarse segment can list. The constructor logs a warning when a count goes past it.
     */
    public static final int MAX_SUB_SEGMENTS_30To10  = 13;
    public static final int MAX_SUB_SEGMENTS_10To2   = 29;
    public static final int MAX_SUB_SEGMENTS_2To1    =  9;

    /**
     * Capacities of the per-kind index lists below; each list holds object indices into the shared
     * per-object arrays.
     */
    public static final int MAX_STARS                = 125000;
    public static final int MAX_BRIGHT_STARS         = 1000;
    public static final int MAX_CONSTELLATIONS       = 88;
    public static final int MAX_CONSTELLATION_LINES  = 30;
    public static final int MAX_PLANETS              = 100;
    public static final int MAX_SKYOBJECTS           = 1000;
    public static final int MAX_NGCOBJECTS           = 8000;
    public static final int MAX_CALIBRATION_OBJECTS  = 200;
    public static final int MAX_COMETS               = 1000;
    public static final int MAX_SATELLITES           = 100;
    public static final int MAX_OBJECTS_PER_HASHINDEX = 33;

    /**
     * Number of object slots; the per-object arrays are sized by it, objectFloatData at six floats
     * per slot.
     */
    public static final int MAX_DATA_OBJECTS = 136288;

    /**
     * Counts read from counts.dat in readAstroFilesToMemory; they give how much of each list is
     * filled.
     */
    public static int starCount;
    public static int maxHIPNumber;
    public static int brightStarCount;
    public static int calibrationObjectCount;
    public static int constellationCount;
    public static int constellationStarsCount;
    public static int skyObjectCount;
    public static int ngcObjectCount;

    /**
     * Planet name to object index, filled by addPlanetToLists the first time each body is
     * computed.
     */
    public static HashMap<String, Integer> planetDataMap = new HashMap<String, Integer>();
    public static int planetCount;

    /**
     * Replaced as a whole at the end of each generateCometData run; that run also reads the
     * previous map to reuse a comet's old index.
     */
    public static HashMap<String, Integer> cometDataMap;
    public static int cometCount;

    public static HashMap<String, Integer> satelliteDataMap;
    public static int satelliteCount;

    /**
     * objectIndexCounter is the next free object slot: it starts at the value from counts.dat and
     * each appended object advances it by one.
     */
    public static int objectHashCounter;
    public static int objectIndexCounter;

    /**
     * Float fields per object in objectFloatData: x, y, z, distance, then the value taken from
     * string field 6 (slot 4, compared to the calibration magnitude limit), then the value from
     * field 5 (slot 5).
     */
    public static final int NO_OF_FIELDS_FLOAT = 6;
    public static final float HASH_DEGREES_1  = 1.0f;
    public static final float HASH_DEGREES_2  = 2.0f;
    public static final float HASH_DEGREES_10 = 10.0f;
    public static final float HASH_DEGREES_30 = 30.0f;

    /**
     * Number of declination bands from -90 to +90 inclusive: 181 for 1-degree segments.
     */
    private static final int NO_OF_DEC_SEGMENTS1   = calculateNoOfDecSegmentForHashDegreeSize(HASH_DEGREES_1);
    /**
     * Size of the 1-degree segment arrays; generateHashArrays returns the real count, and the
     * constructor logs it.
     */
    public static final int NO_OF_HASH_SEGMENTS1    = 41074;

    /**
     * 91 bands for 2 degrees, 19 for 10 degrees and 7 for 30 degrees follow from the same formula.
     */
    private static final int NO_OF_DEC_SEGMENTS2   = (int)(180 / HASH_DEGREES_2) + 1;
    public static final int NO_OF_HASH_SEGMENTS2 = 10210;

    private static final int NO_OF_DEC_SEGMENTS10  = (int)(180 / HASH_DEGREES_10) + 1;
    public static final int NO_OF_HASH_SEGMENTS10 = 394;

    private static final int NO_OF_DEC_SEGMENTS30  = (int)(180 / HASH_DEGREES_30) + 1;
    /**
     * Works out as 7 * 360 / 30 / 2 = 42 segments.
     */
    public static final int NO_OF_HASH_SEGMENTS30 = (int) ((NO_OF_DEC_SEGMENTS30 * 360 / HASH_DEGREES_30) / 2);

    /**
     * Per grid, decStartIndices holds the first segment index of each band and raRange half the
     * band's RA segment count; hvx, hvy and hvz hold each segment's unit vector.
     */
    public static final int[] decStartIndices1 = new int[NO_OF_DEC_SEGMENTS1];
    public static final int[] raRange1 = new int[NO_OF_DEC_SEGMENTS1];
    public static final float[] hvx1 = new float[NO_OF_HASH_SEGMENTS1];
    public static final float[] hvy1 = new float[NO_OF_HASH_SEGMENTS1];
    public static final float[] hvz1 = new float[NO_OF_HASH_SEGMENTS1];

    /**
     * Count per 30-degree segment of the 10-degree segments listed for it in
     * hashTableIndexList30To10, which keeps a block of MAX_SUB_SEGMENTS_30To10 slots per 30-degree
     * segment.
     */
    public static final int[] hashTableIndexCountList30To10   = new int[NO_OF_HASH_SEGMENTS30];
    public static final int[] hashTableIndexList30To10        = new int[NO_OF_HASH_SEGMENTS30 * MAX_SUB_SEGMENTS_30To10];
    public static final int[] decStartIndices30               = new int[NO_OF_DEC_SEGMENTS30];
    public static final int[] raRange30                       = new int[NO_OF_DEC_SEGMENTS30];
    public static final float[] hvx30                         = new float[NO_OF_HASH_SEGMENTS30];
    public static final float[] hvy30                         = new float[NO_OF_HASH_SEGMENTS30];
    public static final float[] hvz30                         = new float[NO_OF_HASH_SEGMENTS30];

    /**
     * Same layout linking 10-degree segments to their 2-degree segments, 29 slots per block.
     */
    public static final int[] hashTableIndexCountList10To2    = new int[NO_OF_HASH_SEGMENTS10];
    public static final int[] hashTableIndexList10To2         = new int[NO_OF_HASH_SEGMENTS10 * MAX_SUB_SEGMENTS_10To2];
    public static final int[] decStartIndices10               = new int[NO_OF_DEC_SEGMENTS10];
    public static final int[] raRange10                       = new int[NO_OF_DEC_SEGMENTS10];
    public static final float[] hvx10                         = new float[NO_OF_HASH_SEGMENTS10];
    public static final float[] hvy10                         = new float[NO_OF_HASH_SEGMENTS10];
    public static final float[] hvz10                         = new float[NO_OF_HASH_SEGMENTS10];

    /**
     * Same layout linking 2-degree segments to their 1-degree segments, 9 slots per block.
     */
    public static final int[] hashTableIndexCountList2To1     = new int[NO_OF_HASH_SEGMENTS2];
    public static final int[] hashTableIndexList2To1          = new int[NO_OF_HASH_SEGMENTS2 * MAX_SUB_SEGMENTS_2To1];
    public static final int[] decStartIndices2               = new int[NO_OF_DEC_SEGMENTS2];
    public static final int[] raRange2                       = new int[NO_OF_DEC_SEGMENTS2];
    public static final float[] hvx2                         = new float[NO_OF_HASH_SEGMENTS2];
    public static final float[] hvy2                         = new float[NO_OF_HASH_SEGMENTS2];
    public static final float[] hvz2                         = new float[NO_OF_HASH_SEGMENTS2];


    /**
     * Loaded from data files: a start position per 1-degree segment into hashTableIndexList, which
     * lists object indices.
     */
    public static final int[] hashTableStartIndices   = new int[NO_OF_HASH_SEGMENTS1];
    public static final int[] hashTableIndexList      = new int[MAX_DATA_OBJECTS];

    /**
     * Type codes stored per object in objectTypeData; '#' marks a type string that
     * addObjectToIndexListArray did not recognise.
     */
    public static final char OBJECT_TYPE_INVALID      = '#';
    public static final char OBJECT_TYPE_STAR         = 's';
    public static final char OBJECT_TYPE_CONSTELLATION= 'c';
    public static final char OBJECT_TYPE_PLANET       = 'p';
    public static final char OBJECT_TYPE_MOON         = 'm';
    public static final char OBJECT_TYPE_DEEPSKY      = 'd';
    public static final char OBJECT_TYPE_NGC          = 'n';
    public static final char OBJECT_TYPE_COMET        = 'o';
    public static final char OBJECT_TYPE_SATELLITE    = 't';
    public static final char OBJECT_TYPE_METEOR       = 'r';
    public static final char OBJECT_TYPE_ASTEROID     = 'a';
    public static final char OBJECT_TYPE_SPECIAL      = 'l';

    public static final int[] starDataList            = new int[MAX_STARS];
    public static final int[] brightStarDataList      = new int[MAX_BRIGHT_STARS];
    public static final int[] calibrationObjectDataList  = new int[MAX_CALIBRATION_OBJECTS];
    /**
     * Parallel to calibrationObjectDataList: 1 where another calibration object lies close by,
     * else 0. zerosCalibrationObjects is the source copied in to clear it.
     */
    public static final int[] calibrationObjectAmbiguityList       = new int[MAX_CALIBRATION_OBJECTS];
    public static final int[] zerosCalibrationObjects       = new int[MAX_CALIBRATION_OBJECTS];

    public static final int[] constellationDataList   = new int[MAX_CONSTELLATIONS];

    public static final int[] planetDataList          = new int[MAX_PLANETS];

    public static final int[] skyObjectDataList       = new int[MAX_SKYOBJECTS];
    public static final int[] ngcObjectDataList       = new int[MAX_NGCOBJECTS];
    public static final int[] cometDataList       = new int[MAX_COMETS];
    public static final int[] satelliteDataList       = new int[MAX_SATELLITES];

    /**
     * Six floats per object, laid out as described at NO_OF_FIELDS_FLOAT; object i starts at i *
     * 6.
     */
    public static final float[] objectFloatData       = new float[MAX_DATA_OBJECTS * NO_OF_FIELDS_FLOAT];
    public static final char[] objectTypeData         = new char[MAX_DATA_OBJECTS];
    /**
     * One string per object with fields joined by a separator; getObjectStringData splits it and
     * picks a field by position.
     */
    public static final String[] objectStringData     = new String[MAX_DATA_OBJECTS];
    /**
     * Object ID per slot, used as key for the sky, NGC, constellation and info lookups.
     */
    public static final String[] objectIDData         = new String[MAX_DATA_OBJECTS];
    private static HashMap<String, String> infoList;

    public static HashMap<String, Integer> constellationDataMap = new HashMap<String, Integer>();
    /**
     * Constellation object index to its position in constellationDataList.
     */
    public static HashMap<Integer, Integer> constellationIndexMap = new HashMap<Integer, Integer>();
    /**
     * Star object index pairs, one pair per constellation line: 30 lines of 2 stars per
     * constellation, so constellation c starts at c * 60.
     */
    public static final int[] constellationStarsList   = new int[MAX_CONSTELLATIONS * MAX_CONSTELLATION_LINES * 2];

    public static HashMap<String, Integer> skyObjectDataMap = new HashMap<String, Integer>();
    public static HashMap<String, Integer> ngcDataMap = new HashMap<String, Integer>();

    /**
     * x, y, z of the Sun from its last computation.
     */
    public static float[] sunPosition                = new float[3];
    /**
     * The two ISS element lines joined into one string; blank until setISSTLEData finds them.
     */
    private static String tleString;
    /**
     * Scratch buffers reused by every getISSPositionRaDec call.
     */
    public static final double[] obs_geodetic             = new double[4];
    public static final double[] issRaDec                  = new double[2];

    private static HashMap<String, String> localizedNamesList;

    private static MenuClass menu;

    /**
     * isStaticDataCalculationHasFinished gates updateSolarSystemBodies; the other two flags record
     * the last position state and whether planets were already added to the calibration list.
     */
    private static boolean isStaticDataCalculationHasFinished;
    private static boolean isSolarSystemCalculatedWithActualPosition;
    private static boolean isPlanetsAddedToCalibrationList;

    private LoadFiles satelliteFileLoader;
    private LoadFiles cometFileLoader;

    /**
     * Set once readAstroFilesToMemory has finished, so later calls skip reloading.
     */
    private boolean _isAstroDataLoaded;

    private AstroDataLoader.AstroDataLoaderCallback delegate;

    public boolean isAstroDataLoaded() {
        return _isAstroDataLoaded;
    }

    public void setDelegate(AstroDataLoaderCallback delegate) {
        this.delegate = delegate;
    }

    /**
     * Later calls return the first instance and ignore their context argument.
     */
    static public AstroDataLoader getInstance(Context context) {
        if (instance == null) {
            instance = new AstroDataLoader(context);
        }
        return instance;
    }

    /**
     * All four generateHashArrays calls must run before the linking loops, because each loop looks
     * up segments in the next coarser grid's tables. The linking loops only add to the static
     * count arrays.
     */
    public AstroDataLoader(Context context) {
        _context = context;

        _isAstroDataLoaded = false;

        timeHelper = new TimeHelper();

        int noOfHashSegments;

        Rlog.d(TAG, String.format(Locale.getDefault(), "Generating HashVectors with hash segment size = %3.1f degrees", HASH_DEGREES_1));
        Rlog.d(TAG, String.format(Locale.getDefault(), "Allowing %d objects per hash segment", MAX_OBJECTS_PER_HASHINDEX));

        // Each log line reports the time since the previous time stamp, so each grid's build time
        // is logged separately.
        timeHelper.setTimeStamp();

        noOfHashSegments = generateHashArrays(HASH_DEGREES_1, decStartIndices1, raRange1, hvx1, hvy1, hvz1);

        Rlog.d(TAG, String.format(Locale.getDefault(), "Generated %d hash segments for %s degrees in %d milliseconds", noOfHashSegments, HASH_DEGREES_1, timeHelper.getMillisSinceLastTimeStamp()));

        noOfHashSegments = generateHashArrays(HASH_DEGREES_2, decStartIndices2, raRange2, hvx2, hvy2, hvz2);

        Rlog.d(TAG, String.format(Locale.getDefault(), "Generated %d hash segments for %s degrees in %d milliseconds", noOfHashSegments, HASH_DEGREES_2, timeHelper.getMillisSinceLastTimeStamp()));

        noOfHashSegments = generateHashArrays(HASH_DEGREES_10, decStartIndices10, raRange10, hvx10, hvy10, hvz10);

        Rlog.d(TAG, String.format(Locale.getDefault(), "Generated %d hash segments for %s degrees in %d milliseconds", noOfHashSegments, HASH_DEGREES_10, timeHelper.getMillisSinceLastTimeStamp()));

        noOfHashSegments = generateHashArrays(HASH_DEGREES_30, decStartIndices30, raRange30, hvx30, hvy30, hvz30);

        Rlog.d(TAG, String.format(Locale.getDefault(), "Generated %d hash segments for %s degrees in %d milliseconds", noOfHashSegments, HASH_DEGREES_30, timeHelper.getMillisSinceLastTimeStamp()));

        int hashIndex30;
        int hashIndexList30;

        int hashIndex10;
        int hashIndexList10;

        int hashIndex2;
        int hashIndexList2;

        int hashIndex1;

        // map every fine hash segment to the coarser segment that contains it
        for (int i = 0; i < NO_OF_HASH_SEGMENTS1; i++) {
            // Finds which 2-degree segment contains the vector of 1-degree segment i.
            hashIndex2 = getHashIndex(hvx1[i], hvy1[i], hvz1[i], HASH_DEGREES_2, decStartIndices2, raRange2);

            hashIndexList2 = hashTableIndexCountList2To1[hashIndex2];
            // Slot in the fixed-size block of that 2-degree segment. Example: if segment 5 already
            // lists 2 entries, the next goes to 5 * 9 + 2 = 47.
            hashIndex1 = hashIndexList2 + hashIndex2 * MAX_SUB_SEGMENTS_2To1;
            hashTableIndexCountList2To1[hashIndex2]++;

            // The warning is only logged; the write below still goes to the computed slot.
            if (hashTableIndexCountList2To1[hashIndex2] > MAX_SUB_SEGMENTS_2To1) {
                Rlog.d(TAG, String.format(Locale.getDefault(), "WARNING: MAX (%d) sub segments exeeded for hash 2 -> 1 at hashIndex %d hashIndex2 %d", MAX_SUB_SEGMENTS_2To1, i, hashIndex2));
            }
            hashTableIndexList2To1[hashIndex1] = i;
        }

        // Same linking for each 2-degree segment into its 10-degree segment.
        for (int i = 0; i < NO_OF_HASH_SEGMENTS2; i++) {
            hashIndex10 = getHashIndex(hvx2[i], hvy2[i], hvz2[i], HASH_DEGREES_10, decStartIndices10, raRange10);

            hashIndexList10 = hashTableIndexCountList10To2[hashIndex10];
            hashIndex2 = hashIndexList10 + hashIndex10 * MAX_SUB_SEGMENTS_10To2;
            hashTableIndexCountList10To2[hashIndex10]++;

            if (hashTableIndexCountList10To2[hashIndex10] > MAX_SUB_SEGMENTS_10To2) {
                Rlog.d(TAG, String.format(Locale.getDefault(), "WARNING: MAX (%d) sub segments exeeded for hash 10 -> 2 at hashIndex %d hashIndex10 %d", MAX_SUB_SEGMENTS_10To2, i, hashIndex10));
            }
            hashTableIndexList10To2[hashIndex2] = i;
        }

        // Same linking for each 10-degree segment into its 30-degree segment.
        for (int i = 0; i < NO_OF_HASH_SEGMENTS10; i++) {
            hashIndex30 = getHashIndex(hvx10[i], hvy10[i], hvz10[i], HASH_DEGREES_30, decStartIndices30, raRange30);

            hashIndexList30 = hashTableIndexCountList30To10[hashIndex30];
            hashIndex10 = hashIndexList30 + hashIndex30 * MAX_SUB_SEGMENTS_30To10;
            hashTableIndexCountList30To10[hashIndex30]++;

            if (hashTableIndexCountList30To10[hashIndex30] > MAX_SUB_SEGMENTS_30To10) {
                Rlog.d(TAG, String.format(Locale.getDefault(), "WARNING: MAX (%d) sub segments exeeded for hash 30 -> 10 at hashIndex %d hashIndex30 %d", MAX_SUB_SEGMENTS_30To10, i, hashIndex30));
            }
            hashTableIndexList30To10[hashIndex10] = i;
        }

        Rlog.d(TAG, String.format(Locale.getDefault(), "HashVectors generation finished in %d milliseconds", timeHelper.getMillisSinceLastTimeStamp()));

        // Set here and changed later by readAstroFilesToMemory and updateSolarSystemBodies.
        isStaticDataCalculationHasFinished = false;
        isSolarSystemCalculatedWithActualPosition = false;
        isPlanetsAddedToCalibrationList = false;
    }

    /**
     * Fills one grid. It walks declination bands from -90 in steps of hashDegrees, gives each band
     * a number of RA segments that shrinks with cos(dec) so segments stay roughly equal in size,
     * and stores each segment's unit vector. Returns the number of segments written, which must
     * not exceed the vector array length.
     */
    private int generateHashArrays(float hashDegrees, int[] decStartIndices, int[] raRange, float[] hvx, float[] hvy, float[] hvz) {

        int cnt = 0;
        int arrayIndex;
        float decStep = hashDegrees;
        float raStep  = hashDegrees;
        float dec     = -90;
        double decRad     = 0;
        int currentNoOfRASegments;

        int noOfDecSegments = calculateNoOfDecSegmentForHashDegreeSize(hashDegrees);

        Rlog.d(TAG, String.format(Locale.getDefault(), "Generating HashVectors with hash segment size = %3.1f degrees", hashDegrees));

        for (int i = 0; i < noOfDecSegments; i++) {
            // The radians value is cut to float before use, so the poles give a cosine of about
            // zero rather than exactly zero.
            decRad = (float) Math.toRadians(dec);
            float cosDec = (float) Math.cos(decRad);

            // A band's segments follow the previous band's, so the running count is its start
            // index.
            decStartIndices[i] = cnt;
            // Half the RA segment count. Example: at the equator with 1-degree segments, 180 * 1 /
            // 1 = 180, giving 360 segments of 1 degree each.
            currentNoOfRASegments = (int) (180 * cosDec / raStep);

            raRange[i] = currentNoOfRASegments;
            float raStepsPerRadian = currentNoOfRASegments / (float) Math.PI;

            // At the poles the count truncates to 0, so a single segment is made for the pole.
            int raSegments = 2 * currentNoOfRASegments;
            if (raSegments == 0) {
                raSegments = 1;
            }
            for (int j = 0; j < raSegments; j++) {
                cnt++;

                arrayIndex = decStartIndices[i] + j;

                double ra = 0;
                // Guards the division at the poles, where the one segment keeps ra = 0.
                if (raStepsPerRadian != 0) {
                    // ra = j * PI / n - PI, running from -PI upward. Example: equator, 30 degrees,
                    // n = 6, j = 3 gives -PI/2.
                    ra = (j / raStepsPerRadian) - (float) Math.PI;
                }
                float[] vectorXYZ = new float[]{0, 0, 0};

                vectorXYZ[0] = (float) Math.cos(ra) * cosDec;
                vectorXYZ[1] = (float) Math.sin(ra) * cosDec;
                vectorXYZ[2] = (float) Math.sin(decRad);

                // Makes sure each stored vector has unit length.
                MatrixUtils.vector3Normalize(vectorXYZ);

                hvx[arrayIndex] = vectorXYZ[0];
                hvy[arrayIndex] = vectorXYZ[1];
                hvz[arrayIndex] = vectorXYZ[2];
            }
            dec += decStep;
        }

        return cnt;
    }

    /**
     * Inverse of generateHashArrays: from a direction vector it derives RA and declination and
     * rounds each to the nearest segment. Example, 30-degree grid, vector (1, 0, 0): RA 0,
     * declination 0 becomes 90, band 90 / 30 = 3; raIndex = round(PI * 6 / PI) = 6; the result is
     * decStartIndices30[3] + 6. The band and start arrays must be those of the same grid.
     */
    static public int getHashIndex(float x, float y, float z, float hashDegrees, int[] decStartIndices, int[] raRange) {
        float radAngleRA = MathHelper.atan2f(y, x);
        float radiusXY = MathHelper.sqrtf(x * x + y * y);
        float radAngleDec = MathHelper.atan2f(z, radiusXY);
        // Shifts declination to 0..180 so that it indexes bands from the south pole.
        float devDec = MathHelper.toDegrees(radAngleDec) + 90;

        int decIndex = MathHelper.round(devDec / hashDegrees);
        // RA is shifted from -PI..PI to 0..2PI and scaled by n / PI. At the poles n is 0, so the
        // index is 0.
        int raIndex = MathHelper.round((radAngleRA + (float) Math.PI) * (raRange[decIndex] / (float) Math.PI));
        // Rounding up to 2n means the vector is just below +PI, which is the same segment as -PI,
        // so it wraps to 0.
        if (raIndex == raRange[decIndex] * 2) {
            raIndex = 0;
        }
        int hashIndex = decStartIndices[decIndex];
        hashIndex += raIndex;

        return hashIndex;
    }

    /**
     * Takes x, y, z and distance from fields 1 to 4 of values, parsed to float.
     */
    private static int addObjectToIndexListArray(String skyObjectName, String[] values) {
        return addObjectToIndexListArray(skyObjectName, values, UtilHelper.getFloatFromString(values[1]), UtilHelper.getFloatFromString(values[2]), UtilHelper.getFloatFromString(values[3]), UtilHelper.getFloatFromString(values[4]));
    }

    /**
     * Appends one object at slot objectIndexCounter: ID, six floats, type code and string data. It
     * returns that slot and advances the counter. values must have at least 9 fields. To overwrite
     * an existing slot instead, callers set objectIndexCounter beforehand, as generateCometData
     * does.
     */
    private static int addObjectToIndexListArray(String skyObjectName, String[] values, float x, float y, float z, float distance) {

        int floatDataIndex;

        objectIDData[objectIndexCounter] = skyObjectName;
        floatDataIndex = objectIndexCounter * NO_OF_FIELDS_FLOAT;
        objectFloatData[floatDataIndex] = x;
        objectFloatData[floatDataIndex + 1] = y;
        objectFloatData[floatDataIndex + 2] = z;
        objectFloatData[floatDataIndex + 3] = distance;

        // Field 6 goes to slot 4 and field 5 to slot 5; addPlanetToLists uses the same mapping.
        objectFloatData[floatDataIndex + 4] = UtilHelper.getFloatFromString(values[6]);
        objectFloatData[floatDataIndex + 5] = UtilHelper.getFloatFromString(values[5]);

        String typeString = values[7];

        // Maps the type string in field 7 to a one-character code; an unmatched string gets '#'
        // and a log line.
        if (UtilHelper.compare(typeString, Constants.kTypeStar)) {
            objectTypeData[objectIndexCounter] = OBJECT_TYPE_STAR;
        } else if (UtilHelper.compare(typeString, Constants.kTypeConstellation)) {
            objectTypeData[objectIndexCounter] = OBJECT_TYPE_CONSTELLATION;
        } else if (UtilHelper.compare(typeString, Constants.kTypeComet)) {
            objectTypeData[objectIndexCounter] = OBJECT_TYPE_COMET;
        } else if (UtilHelper.compare(typeString, Constants.kTypePlanet)) {
            objectTypeData[objectIndexCounter] = OBJECT_TYPE_PLANET;
        } else if (UtilHelper.compare(typeString, Constants.kTypeMoon)) {
            objectTypeData[objectIndexCounter] = OBJECT_TYPE_MOON;
        } else if (UtilHelper.compare(typeString, Constants.kTypeSatellite)) {
            objectTypeData[objectIndexCounter] = OBJECT_TYPE_SATELLITE;
        } else if (UtilHelper.compare(typeString, Constants.kTypeMeteor)) {
            objectTypeData[objectIndexCounter] = OBJECT_TYPE_METEOR;
        } else if (UtilHelper.compare(typeString, Constants.kTypeAsteroid)) {
            objectTypeData[objectIndexCounter] = OBJECT_TYPE_ASTEROID;
        } else if (UtilHelper.compare(typeString, Constants.kTypeDeepSkyObject)) {
            objectTypeData[objectIndexCounter] = OBJECT_TYPE_DEEPSKY;
        } else if (UtilHelper.compare(typeString, Constants.kTypeNGCObject)) {
            objectTypeData[objectIndexCounter] = OBJECT_TYPE_NGC;
        } else if (UtilHelper.compare(typeString, Constants.kTypeSpecial)) {
            objectTypeData[objectIndexCounter] = OBJECT_TYPE_SPECIAL;
        } else {
            objectTypeData[objectIndexCounter] = OBJECT_TYPE_INVALID;
            Rlog.d(TAG, String.format(Locale.getDefault(), "WARNING unknonw object type %s", typeString));
        }

        // Field 8 holds the separator-joined strings read later by getObjectStringData.
        objectStringData[objectIndexCounter] = values[8];

        int objectIndex = objectIndexCounter;
        objectIndexCounter++;

        return objectIndex;

    }

    /**
     * Loads the static catalogue once, builds lookup maps and the calibration star list, then
     * computes the dynamic objects. The delegate is told at the end of every call, also when data
     * was already loaded.
     */
    public void readAstroFilesToMemory(Context context) {

        if (!_isAstroDataLoaded) {
            timeHelper.setTimeStamp();
            // Menu and info texts are read first; both are independent of the binary data files.
            readMenu();
            readInfoList();

            // Each data file fills its array up to the given maximum; float.dat holds six values
            // per object.
            FileHelper.readFloatFileToArray(_context, "float.dat", objectFloatData, NO_OF_FIELDS_FLOAT, MAX_DATA_OBJECTS);
            FileHelper.readCharFileToArray(_context, "char.dat", objectTypeData, 1, MAX_DATA_OBJECTS);

            FileHelper.readStringFileToArray(_context, "id.dat", objectIDData);
            FileHelper.readStringFileToArray(_context, "string.dat", objectStringData);

            FileHelper.readIntegerFileToArray(_context, "starDataList.dat", starDataList, 1, MAX_STARS);
            FileHelper.readIntegerFileToArray(_context, "brightStarDataList.dat", brightStarDataList, 1, MAX_BRIGHT_STARS);
            FileHelper.readIntegerFileToArray(_context, "skyObjectDataList.dat", skyObjectDataList, 1, MAX_SKYOBJECTS);
            FileHelper.readIntegerFileToArray(_context, "ngcDataList.dat", ngcObjectDataList, 1, MAX_NGCOBJECTS);
            FileHelper.readIntegerFileToArray(_context, "constellationDataList.dat", constellationDataList, 1, MAX_CONSTELLATIONS);

            // Spatial index from data files: a start position per 1-degree segment into a flat
            // list of object indices.
            FileHelper.readIntegerFileToArray(_context, "hashStartIndices.dat", hashTableStartIndices, 1, NO_OF_HASH_SEGMENTS1);
            FileHelper.readIntegerFileToArray(_context, "hashTable.dat", hashTableIndexList, 1, MAX_DATA_OBJECTS);

            // counts.dat holds nine integers in this fixed order.
            int[] systemInfo = new int[9];
            FileHelper.readIntegerFileToArray(_context, "counts.dat", systemInfo, 1, 9);
            starCount = systemInfo[0];
            maxHIPNumber = systemInfo[1];
            brightStarCount = systemInfo[2];
            constellationCount = systemInfo[3];
            constellationStarsCount = systemInfo[4];
            skyObjectCount = systemInfo[5];
            ngcObjectCount = systemInfo[6];
            objectHashCounter = systemInfo[7];
            // Objects added from here on are appended after the ones read from file.
            objectIndexCounter = systemInfo[8];

            int objectIndex;

            String constellationName;

            String connectionString;
            // For each constellation, registers its ID and position, then turns its line list into
            // star index pairs.
            for (int constIndex = 0; constIndex < AstroDataLoader.constellationCount; constIndex++) {
                objectIndex = AstroDataLoader.constellationDataList[constIndex];
                constellationName = getObjectID(objectIndex);
                AstroDataLoader.constellationDataMap.put(constellationName, AstroDataLoader.constellationDataList[constIndex]);
                AstroDataLoader.constellationIndexMap.put(objectIndex, constIndex);

                // Field 7 holds lines joined by "#", each line two star keys joined by "-", such
                // as "12-34#34-56".
                connectionString = getConstellationConnections(objectIndex);
                if (connectionString != null) {
                    String connections[] = connectionString.split("#");
                    int listIndex = 0;
                    for (int i = 0; i < connections.length; i++) {
                        String fields[] = connections[i].split("-");
                        if (fields.length >= 2) {
                            String starName1 = fields[0];
                            String starName2 = fields[1];
                            // Star keys are parsed directly as object indices; see
                            // getObjectIndexForStarWithKey.
                            int starIndex1 = getObjectIndexForStarWithKey(starName1);
                            int starIndex2 = getObjectIndexForStarWithKey(starName2);
                            // A pair is stored only if both indices are positive. listIndex still
                            // advances, so a skipped line leaves its slot pair as it was.
                            if ((starIndex1 > 0) && (starIndex2 > 0)) {
                                AstroDataLoader.constellationStarsList[constIndex * AstroDataLoader.MAX_CONSTELLATION_LINES * 2 + listIndex * 2] = starIndex1;
                                AstroDataLoader.constellationStarsList[constIndex * AstroDataLoader.MAX_CONSTELLATION_LINES * 2 + listIndex * 2 + 1] = starIndex2;
                            }
                            listIndex++;
                        } else {
                            Rlog.d(TAG, String.format(Locale.getDefault(), "connection must have two stars %s objectIndex %d", connectionString, objectIndex));
                        }
                    }
                }
            }

            // Sky and NGC objects are keyed by their object ID; a duplicate ID keeps the later
            // index.
            for (int objIndex = 0; objIndex < AstroDataLoader.skyObjectCount; objIndex++) {
                skyObjectDataMap.put(AstroDataLoader.getObjectID(AstroDataLoader.skyObjectDataList[objIndex]), AstroDataLoader.skyObjectDataList[objIndex]);
            }
            for (int objIndex = 0; objIndex < AstroDataLoader.ngcObjectCount; objIndex++) {
                ngcDataMap.put(AstroDataLoader.getObjectID(AstroDataLoader.ngcObjectDataList[objIndex]), AstroDataLoader.ngcObjectDataList[objIndex]);
            }

            // Calibration starts with the bright stars whose slot-4 value is below
            // kCalibrationStarMagnitudeLimit; planets are appended later in
            // updateSolarSystemBodies.
            AstroDataLoader.calibrationObjectCount = 0;
            int calibrationStarIndex;
            for (int i = 0; i < AstroDataLoader.brightStarCount; i++) {
                if (AstroDataLoader.objectFloatData[brightStarDataList[i] * AstroDataLoader.NO_OF_FIELDS_FLOAT + 4] < Constants.kCalibrationStarMagnitudeLimit) {
                    calibrationStarIndex = AstroDataLoader.brightStarDataList[i];
                    AstroDataLoader.calibrationObjectDataList[AstroDataLoader.calibrationObjectCount++] = calibrationStarIndex;
                }
            }

            // Must be set before updateDynamicData, because updateSolarSystemBodies returns early
            // while it is false.
            isStaticDataCalculationHasFinished = true;

            updateDynamicData(context);

            Rlog.d(TAG, String.format(Locale.getDefault(), "Total Data processing time [milliseconds] %d", timeHelper.getMillisSinceLastTimeStamp()));

            _isAstroDataLoaded = true;
        }

        if (this.delegate != null) {
            this.delegate.onDidEndDataLoading();
        }
    }

    /**
     * Comets are generated before satellites because the satellite named Rosetta takes its
     * position from a comet. Solar-system bodies come last, computed for the current time.
     */
    public void updateDynamicData(Context context) {

        setISSTLEData();

        generateCometData(Constants.kCometDataFilename, true);
        generateSatelliteData();

        updateSolarSystemBodies(Calendar.getInstance());
    }

    /**
     * Starts both downloads; each result is processed in onDidLoadFile when its file arrives, in
     * whatever order.
     */
    public void loadDynamicAstroObjectDataFromServer() {
        Rlog.d(TAG, "loadDynamicAstroObjectDataFromServer");

        loadSatelliteDataFile();
        loadCometDataFile();
    }

    @Override
    public void onDidLoadFile(String localPath) {

        if (localPath.equals(AppDelegate.dataFilePath + File.separator + Constants.kCometDataFilename)) {
            generateCometData(Constants.kCometDataFilename, false);
            cometFileLoader = null;
        }
        else if (localPath.equals(AppDelegate.dataFilePath + File.separator + Constants.kSatelliteStationsDataFilename)) {
            setISSTLEData();
            satelliteFileLoader = null;
        }
    }

    @Override
    public void onDidUpdateLoadStatus(String fileName, long lengthProcessed) {

    }

    /**
     * The base URL comes from preferences with a built-in default; the file name is appended
     * directly, so a stored base must end with a path separator.
     */
    public void loadCometDataFile() {
        String remoteURL = AppSettings.getPreference(Constants.kCometServer_preference, "https://astro-data.example/data/out/");

        remoteURL += Constants.kCometDataFilename;

        cometFileLoader = new LoadFiles(_context);

        cometFileLoader.setDelegate(this);

        String localPath = AppDelegate.dataFilePath + File.separator + Constants.kCometDataFilename;

        cometFileLoader.execute(remoteURL, localPath);
    }

    /**
     * Same pattern as loadCometDataFile, for the satellite stations file.
     */
    public void loadSatelliteDataFile() {
        String remoteURL = AppSettings.getPreference(Constants.kSatelliteServer_preference, "http://www.celestrak.com/NORAD/elements/");

        remoteURL += Constants.kSatelliteStationsDataFilename;

        satelliteFileLoader = new LoadFiles(_context);

        satelliteFileLoader.setDelegate(this);

        String localPath = AppDelegate.dataFilePath + File.separator + Constants.kSatelliteStationsDataFilename;

        satelliteFileLoader.execute(remoteURL, localPath);
    }

    /**
     * Reads the stations file and keeps the ISS element set when its name leads the first line.
     * Otherwise tleString stays as it was, including blank.
     */
    private void setISSTLEData() {
        Rlog.d(TAG, String.format(Locale.getDefault(), "set satellite TLE data from file %s", Constants.kSatelliteStationsDataFilename));
        String line;
        ArrayList<String> lines = new ArrayList<String>();

        FileHelper.readStringFileToArrayList(_context, Constants.kSatelliteStationsDataFilename, lines);

        if (lines.size() == 0) {
            Rlog.d(TAG, String.format(Locale.getDefault(), "WARNING: No TLE data found in from file %s", Constants.kSatelliteStationsDataFilename));
            return;
        }

        line = lines.get(0);
        // Expects the first line to have at least 11 characters; the next two lines must have at
        // least 69.
        line = line.substring(0, 11);

        if (line.equals("ISS (ZARYA)")) {
            line = lines.get(1);
            // Element lines of the standard two-line element format are 69 characters, so trailing
            // characters are cut off.
            line = line.substring(0, 69);
            String line1 = line;
            line = lines.get(2);
            line = line.substring(0, 69);
            // Both lines are joined with no separator; getISSPositionRaDec passes the 138
            // characters on as a char array.
            tleString = String.format(Locale.getDefault(), "%s%s", line1, line);
        }
    }

    /**
     * Parses a comet file whose first line is a header and whose fields are split on a separator.
     * It computes a current position for each comet below the cutoff and rebuilds cometDataList,
     * cometDataMap and cometCount from the comets that were added.
     */
    private void generateCometData(String fileName, boolean loadFromAssets) {
        String[] values;
        String[] newValues;

        ArrayList<String> lines = new ArrayList<String>();

        FileHelper.readStringFileToArrayList(_context, fileName, lines);

        if (lines.size() == 0) {
            return;
        }

        boolean headerLine = true;
        int objectIndex = 0;
        int index = 0;
        int count = 0;
        timeHelper.setTimeStamp();
        HashMap<String, Integer> tempDataMap = new HashMap<String, Integer>();

        for (String line1 : lines) {
            values = line1.split("\\x7C");
            if (headerLine) {
                headerLine = false;
            } else {
                // At least 8 fields are needed so field 7 exists; shorter lines are skipped.
                if (values.length > 7) {
                    // A non-numeric field 7 throws NumberFormatException out of this method.
                    double smag = Double.parseDouble(values[7]);
                    // Only comets whose field 7 value is below 25 are computed.
                    if (smag < 25) {
                        newValues = AstroCalculations.calculateCometPosition(values, Calendar.getInstance());

                        if ((newValues != null) && (!UtilHelper.isBlank(newValues[0]))) {
                            // Copies field 7 into field 6 of the computed values, so that it lands
                            // in float slot 4.
                            newValues[6] = values[7];
                            String cometName = newValues[0];
                            // The ID has all whitespace removed, while the map key below keeps the
                            // name as computed.
                            cometName = cometName.replaceAll("\\s+","");
                            // a comet loaded before keeps its object index
                            int nextObjectIndex = objectIndexCounter;
                            // The lookup still uses the previous run's map, because cometDataMap
                            // is replaced only after the loop. Example: a comet stored at 136100
                            // with the counter at 136150 is rewritten at 136100, and the counter
                            // goes back to 136150.
                            int loadedIndex = getObjectIndexForCometWithKey(newValues[0]);
                            if (loadedIndex > 0) objectIndexCounter = loadedIndex;
                            index = addObjectToIndexListArray(cometName, newValues);
                            if (loadedIndex > 0) objectIndexCounter = nextObjectIndex;
                            // Index 0 is the not-found value in the lookups, so it is not listed.
                            if (index > 0) {
                                objectIndex = index;
                                cometDataList[count] = objectIndex;
                                tempDataMap.put(newValues[0], objectIndex);
                                count++;
                            }
                        }
                    }
                }
            }
        }
        // The new map and count replace the old ones only after all lines are done.
        cometDataMap = tempDataMap;
        cometCount = count;
        Rlog.d(TAG, String.format(Locale.getDefault(), "Processed Comet Data for %d comets in %d milliseconds", count, timeHelper.getMillisSinceLastTimeStamp()));
    }

    /**
     * Builds satellite objects from a fixed-width text file of at most 101 lines. Rosetta is
     * placed at the position of comet COM_511 and NewHorizons at PLUTO when those are found; other
     * satellites use their own columns. Unlike generateCometData, no earlier index is reused: each
     * run appends its entries at objectIndexCounter.
     */
    private void generateSatelliteData() {

        int satelliteObjectIndex = 0;
        int cnt = 0;

        int cometObjectIndex;
        int planetIndex;

        int lineCount = 101;
        String line;
        String[] lines = new String[lineCount];

        // Column layout of each line: start and length of every field, with the strings running
        // from column 82 to the end of the line.
        final int kSLineSektorStart = 0;
        final int kSLineSektorLength = 11;

        final int kSWinkel1Start = 12;
        final int kSWinkel1Length = 9;

        final int kSWinkel2Start = 22;
        final int kSWinkel2Length = 9;

        final int kSWinkel3Start = 32;
        final int kSWinkel3Length = 9;

        final int kSEntfernungStart = 42;
        final int kSEntfernungLength = 16;

        final int kSSizeStart = 59;
        final int kSSizeLength = 15;

        final int kSMagnitudePlus20Start = 75;
        final int kSMagnitudePlus20Length = 2;

        final int kSTypeStart = 78;
        final int kSTypeLength = 3;

        final int kSStringsStart = 82;


        String objectName;
        String[] values = new String[10];

        // Returns how many lines were read; unread entries of lines stay null.
        int readLineCount = FileHelper.readStringFileToArray(_context, Constants.kSatelliteDataFilename, lines);

        timeHelper.setTimeStamp();
        HashMap<String, Integer> tempDataMap = new HashMap<String, Integer>();

        // Starts at 1 because the first line is skipped.
        for (int i = 1; i < readLineCount; i++) {
            line = lines[i];

            // Name is the first 11 columns with all whitespace removed, for example a padded "ISS"
            // becomes "ISS".
            objectName = line.substring(0,kSLineSektorStart + kSLineSektorLength);
            objectName = objectName.replaceAll("\\s+","");
            values[0] = objectName;
            // Fields 1 to 4 take the position and distance, laid out as addObjectToIndexListArray
            // expects.
            values[1] = line.substring(kSWinkel1Start, kSWinkel1Start + kSWinkel1Length);
            values[2] = line.substring(kSWinkel2Start, kSWinkel2Start + kSWinkel2Length);
            values[3] = line.substring(kSWinkel3Start, kSWinkel3Start + kSWinkel3Length);
            values[4] = line.substring(kSEntfernungStart, kSEntfernungStart + kSEntfernungLength);

            values[5] = line.substring(kSSizeStart, kSSizeStart + kSSizeLength);
            values[6] = line.substring(kSMagnitudePlus20Start, kSMagnitudePlus20Start + kSMagnitudePlus20Length);
            values[7] = line.substring(kSTypeStart, kSTypeStart + kSTypeLength);
            values[8] = line.substring(kSStringsStart);

            // -1 marks that no special placement was made, so the general path below runs.
            satelliteObjectIndex = -1;
            if (objectName.equals("Rosetta")) {

                cometObjectIndex = getObjectIndexForCometWithKey("COM_511");
                // Only when comet COM_511 is loaded; otherwise Rosetta falls back to its own
                // columns.
                if (cometObjectIndex > 0) {
                    int floatDataIndex = cometObjectIndex * NO_OF_FIELDS_FLOAT;

                    float x = objectFloatData[floatDataIndex];
                    float y = objectFloatData[floatDataIndex + 1];
                    float z = objectFloatData[floatDataIndex + 2];
                    float distance = objectFloatData[floatDataIndex + 3];

                    satelliteObjectIndex = addObjectToIndexListArray(objectName, values, x, y, z, distance);
                }
            }
            if (objectName.equals("NewHorizons")) {
                planetIndex = getObjectIndexForPlanetWithKey("PLUTO");

                // If PLUTO is not in planetDataMap, NewHorizons uses its own columns.
                if (planetIndex > 0) {
                    int planetFloatDataIndex = planetIndex * NO_OF_FIELDS_FLOAT;

                    float x = AstroDataLoader.objectFloatData[planetFloatDataIndex];
                    float y = AstroDataLoader.objectFloatData[planetFloatDataIndex + 1];
                    float z = AstroDataLoader.objectFloatData[planetFloatDataIndex + 2];

                    float distance = AstroDataLoader.objectFloatData[planetFloatDataIndex + 3];

                    satelliteObjectIndex = addObjectToIndexListArray(objectName, values, x, y, z, distance);
                }
            }
            if (satelliteObjectIndex < 0) {
                satelliteObjectIndex = addObjectToIndexListArray(objectName, values);
            }

            if (objectName.equals("ISS")) {
                Rlog.d(TAG, String.format(Locale.getDefault(), "ISS has object index %d", satelliteObjectIndex));
                // Publishes the ISS slot to SkyCalc.
                SkyCalc.issObjectIndex = satelliteObjectIndex;
            }

            // Only positive indices are registered in the map and list.
            if (satelliteObjectIndex > 0) {
                tempDataMap.put(values[0], satelliteObjectIndex);
                satelliteDataList[cnt] = satelliteObjectIndex;
                cnt++;
            }
        }

        satelliteDataMap = tempDataMap;
        satelliteCount = cnt;

        Rlog.d(TAG, String.format(Locale.getDefault(), "Processed Satellites Data for %d objects in %d milliseconds", cnt, timeHelper.getMillisSinceLastTimeStamp()));

    }

    /**
     * Loads the translation table for the current language from assets as key and value pairs.
     * Lines with fewer than two fields are skipped, a repeated key keeps its last value, and an
     * empty file leaves the previous table in place.
     */
    public void readLocalizedNamesList() {
        timeHelper.setTimeStamp();
        String fileName = "names" + AppSettings.getLanguageSuffix() + ".txt";

        ArrayList<String> lines = FileHelper.readDataArrayFromAssetsFile("data/" + fileName);

        if (lines.size() == 0) {
            return;
        }

        HashMap<String, String> tempDataMap = new HashMap<>();
        long cnt = 0;
        for (String line : lines) {

            // Fields after the second are ignored.
            String values[] = line.split("\\x23");

            if (values.length > 1) {
                String key = values[0];
                String value = values[1];

                tempDataMap.put(key, value);
                cnt++;
            }
        }
        localizedNamesList = tempDataMap;

        Rlog.d(TAG, String.format(Locale.getDefault(), "Processed Localized String data for %d string in %d milliseconds", cnt, timeHelper.getMillisSinceLastTimeStamp()));
    }

    /**
     * Same format and rules as readLocalizedNamesList, but read through FileHelper with the
     * context; the table serves getInfoForObject.
     */
    public void readInfoList() {
        timeHelper.setTimeStamp();
        String fileName = "info" + AppSettings.getLanguageSuffix() + ".txt";

        ArrayList<String> lines = new ArrayList<String>();
        FileHelper.readStringFileToArrayList(_context, fileName, lines);

        if (lines.size() == 0) {
            return;
        }

        HashMap<String, String> tempDataMap = new HashMap<String, String>();
        long cnt = 0;
        for (String line : lines) {

            String values[] = line.split("\\x23");

            if (values.length > 1) {
                String key = values[0];
                String value = values[1];

                tempDataMap.put(key, value);
                cnt++;
            }
        }
        infoList = tempDataMap;

        Rlog.d(TAG, String.format(Locale.getDefault(), "Processed info data for %d objects in %d milliseconds", cnt, timeHelper.getMillisSinceLastTimeStamp()));
    }

    /**
     * Recomputes the planet positions and the calibration ambiguity flags. It returns early until
     * the static data is loaded.
     */
    static public void updateSolarSystemBodies(Calendar calendar) {

        if (!isStaticDataCalculationHasFinished) {
            return;
        }

        // Runs whenever a real position exists, and also while none has been used yet. It skips
        // only when an earlier run used a real position and none is reported now; the positions
        // from that run are kept.
        if (Orientation.isHasRealPosition() || !isSolarSystemCalculatedWithActualPosition) {

            calculateSolarSystemBodies(Orientation.getSiderealTime(), Orientation.getGeoPosition(), calendar);

            // Done once: the five bodies are appended after the calibration stars. Example: with
            // 150 stars they fill slots 150 to 154 and the count becomes 155.
            if (!isPlanetsAddedToCalibrationList) {
                int index = calibrationObjectCount;
                index--;
                // The lookups rely on calculateSolarSystemBodies above having registered these
                // bodies; a missing body is stored as index 0.
                calibrationObjectDataList[++index] = AstroDataLoader.getObjectIndexForPlanetWithKey(Constants.kMoon);
                calibrationObjectDataList[++index] = AstroDataLoader.getObjectIndexForPlanetWithKey(Constants.kVenus);
                calibrationObjectDataList[++index] = AstroDataLoader.getObjectIndexForPlanetWithKey(Constants.kMars);
                calibrationObjectDataList[++index] = AstroDataLoader.getObjectIndexForPlanetWithKey(Constants.kJupiter);
                calibrationObjectDataList[++index] = AstroDataLoader.getObjectIndexForPlanetWithKey(Constants.kSaturn);
                calibrationObjectCount = index + 1;

                isPlanetsAddedToCalibrationList = true;
            }

            // Flags are recomputed each time because azimuth and altitude change with the
            // orientation matrix.
            updateCalibrationList();

            isSolarSystemCalculatedWithActualPosition = Orientation.isHasRealPosition();
        }
    }

    /**
     * Marks calibration objects that lie close to another one in azimuth and altitude, after
     * rotating each by Orientation.getRotationMatrixE2H. It compares every pair once, so the work
     * grows with the square of the count; 155 objects give 11935 pairs.
     */
    static public void updateCalibrationList() {
        // Closeness limits in radians, about 29.2 degrees in azimuth and 3.4 degrees in altitude.
        final float closure_dangerous_azimuth = 0.510f;
        final float closure_dangerous_altitude = 0.060f;

        float calibrationAzimuthRAD;
        float calibrationAltitudeRAD;
        float compAzimuthRAD;
        float compAltitudeRAD;
        float deltaAzimuthRAD;
        float deltaAltitudeRAD;

        int floatDataIndex;
        float x;
        float y;
        float z;

        // Clears all flags so objects no longer close to another lose their mark.
        System.arraycopy(zerosCalibrationObjects, 0, calibrationObjectAmbiguityList, 0, AstroDataLoader.MAX_CALIBRATION_OBJECTS);

        float result[] = new float[3];

        for (int i = 0; i < AstroDataLoader.calibrationObjectCount; i++) {
            int objectIndex = AstroDataLoader.calibrationObjectDataList[i];
            floatDataIndex = objectIndex * NO_OF_FIELDS_FLOAT;

            x = AstroDataLoader.objectFloatData[floatDataIndex];
            y = AstroDataLoader.objectFloatData[floatDataIndex + 1];
            z = AstroDataLoader.objectFloatData[floatDataIndex + 2];
            MatrixUtils.matrix3MultiplyVector33(Orientation.getRotationMatrixE2H(), x, y, z, result);
            float calibrationPolar[] = new float[2];
            // Gives azimuth in index 0 and altitude in index 1, in radians.
            UtilHelper.convert2PolarFS(result, calibrationPolar);
            calibrationAzimuthRAD = calibrationPolar[0];
            calibrationAltitudeRAD = calibrationPolar[1];

            // Starts at i + 1 so each pair is tested once and no object is compared with itself.
            for (int j = i + 1; j < AstroDataLoader.calibrationObjectCount; j++) {
                objectIndex = AstroDataLoader.calibrationObjectDataList[j];
                floatDataIndex = objectIndex * NO_OF_FIELDS_FLOAT;

                x = AstroDataLoader.objectFloatData[floatDataIndex];
                y = AstroDataLoader.objectFloatData[floatDataIndex + 1];
                z = AstroDataLoader.objectFloatData[floatDataIndex + 2];
                MatrixUtils.matrix3MultiplyVector33(Orientation.getRotationMatrixE2H(), x, y, z, result);
                float compPolar[] = new float[2];
                UtilHelper.convert2PolarFS(result, compPolar);
                compAzimuthRAD = compPolar[0];
                compAltitudeRAD = compPolar[1];


                deltaAzimuthRAD = UtilHelper.deltaAzimuthRAD(calibrationAzimuthRAD, compAzimuthRAD);
                deltaAltitudeRAD = calibrationAltitudeRAD - compAltitudeRAD;

                // Both objects of a close pair are flagged, since either one could be mistaken for
                // the other.
                if ((MathHelper.fabs(deltaAzimuthRAD) < closure_dangerous_azimuth) && (MathHelper.fabs(deltaAltitudeRAD) < closure_dangerous_altitude)) {
                    calibrationObjectAmbiguityList[i] = 1;
                    calibrationObjectAmbiguityList[j] = 1;
                }
            }
        }
    }

    /**
     * Computes Sun, Moon and planets from Mercury to Pluto for the given time, in this order.
     * planetDataList is filled from slot 0 in the same order; a body whose calculation returns
     * null is skipped and the next takes its slot.
     */
    private static void calculateSolarSystemBodies(float siderealTime, float[] geoPosition, Calendar calendar) {

        timeHelper.setTimeStamp();

        int planetIndex = 0;

        String[] values;

        values = AstroCalculations.calculateSunPosition(calendar);
        if (values != null) {
            planetIndex = addPlanetToLists(Constants.kSun, values, planetIndex);
            // Sun x, y, z are also kept in sunPosition.
            sunPosition[0] = UtilHelper.getFloatFromString(values[1]);
            sunPosition[1] = UtilHelper.getFloatFromString(values[2]);
            sunPosition[2] = UtilHelper.getFloatFromString(values[3]);
        }


        // The Moon alone also needs sidereal time and the observer position.
        values = AstroCalculations.calculateMoonPosition(siderealTime, geoPosition, calendar);
        if (values != null) {
            planetIndex = addPlanetToLists(Constants.kMoon, values, planetIndex);
        }

        values = AstroCalculations.calculatePlanetPosition(Constants.kMercury, calendar);
        if (values != null) {
            planetIndex = addPlanetToLists(Constants.kMercury, values, planetIndex);
        }

        values = AstroCalculations.calculatePlanetPosition(Constants.kVenus, calendar);
        if (values != null) {
            planetIndex = addPlanetToLists(Constants.kVenus, values, planetIndex);
        }

        values = AstroCalculations.calculatePlanetPosition(Constants.kMars, calendar);
        if (values != null) {
            planetIndex = addPlanetToLists(Constants.kMars, values, planetIndex);
        }

        values = AstroCalculations.calculatePlanetPosition(Constants.kJupiter, calendar);
        if (values != null) {
            planetIndex = addPlanetToLists(Constants.kJupiter, values, planetIndex);
        }

        values = AstroCalculations.calculatePlanetPosition(Constants.kSaturn, calendar);
        if (values != null) {
            planetIndex = addPlanetToLists(Constants.kSaturn, values, planetIndex);
        }

        values = AstroCalculations.calculatePlanetPosition(Constants.kUranus, calendar);
        if (values != null) {
            planetIndex = addPlanetToLists(Constants.kUranus, values, planetIndex);
        }

        values = AstroCalculations.calculatePlanetPosition(Constants.kNeptune, calendar);
        if (values != null) {
            planetIndex = addPlanetToLists(Constants.kNeptune, values, planetIndex);
        }

        values = AstroCalculations.calculatePlanetPosition(Constants.kPluto, calendar);
        if (values != null) {
            planetIndex = addPlanetToLists(Constants.kPluto, values, planetIndex);
        }

        // Number of bodies that returned a result this run.
        planetCount = planetIndex;

        Rlog.d(TAG, String.format(Locale.getDefault(), "Processed Planet Data for %d planets in %d milliseconds", planetIndex, timeHelper.getMillisSinceLastTimeStamp()));

    }

    /**
     * The first time a body is seen it is appended as a new object and registered in
     * planetDataMap. Later calls overwrite its six floats in place, so repeated updates do not use
     * new slots. Either way its index goes to planetDataList at position planetCount, and the next
     * position is returned.
     */
    private static int addPlanetToLists (String planetName, String[] values, int planetCount) {
        int objectIndex = AstroDataLoader.getObjectIndexForPlanetWithKey(planetName);

        if (objectIndex > 0) {
            int floatDataIndex = objectIndex * NO_OF_FIELDS_FLOAT;

            objectFloatData[floatDataIndex] = UtilHelper.getFloatFromString(values[1]);
            objectFloatData[floatDataIndex + 1] = UtilHelper.getFloatFromString(values[2]);
            objectFloatData[floatDataIndex + 2] = UtilHelper.getFloatFromString(values[3]);
            objectFloatData[floatDataIndex + 3] = UtilHelper.getFloatFromString(values[4]);
            objectFloatData[floatDataIndex + 4] = UtilHelper.getFloatFromString(values[6]);
            objectFloatData[floatDataIndex + 5] = UtilHelper.getFloatFromString(values[5]);
        }
        else {
            objectIndex = addObjectToIndexListArray(planetName, values);
            planetDataMap.put(planetName, objectIndex);
        }
        planetDataList[planetCount] = objectIndex;
        return planetCount + 1;
    }

    /**
     * Fills raDec with the ISS position from the stored element lines and the observer's location,
     * returning the calculation's result. Without element lines it writes zeros and returns false.
     */
    static public boolean getISSPositionRaDec(float[] raDec) {

        if (UtilHelper.isBlank(tleString)) {
            raDec[0] = 0;
            raDec[1] = 0;
            return false;
        }

        char[] tle = tleString.toCharArray();

        float[] geoPosition = Orientation.getGeoPosition();

        // Only the first two components of the geo position are passed; the other two are fixed at
        // 0.
        obs_geodetic[0] = geoPosition[0];
        obs_geodetic[1] = geoPosition[1];
        obs_geodetic[2] = 0;
        obs_geodetic[3] = 0;

        issRaDec[0] = 0;
        issRaDec[1] = 0;

        // The shared static buffers are filled by the calculation, then copied into the float
        // output.
        SatelliteCalculations satelliteCalculations = new SatelliteCalculations();

        boolean result = satelliteCalculations.getISSPositionRaDec(obs_geodetic, issRaDec, tle);

        raDec[0] = (float)issRaDec[0];
        raDec[1] = (float)issRaDec[1];
        return result;
    }

    static public boolean hasLocalizedNamesList()
    {
        return localizedNamesList != null;
    }

    /**
     * Expects readLocalizedNamesList to have loaded a table; hasLocalizedNamesList tells whether
     * it has. A blank key gives "", and a key with no translation is returned unchanged.
     */
    static public String getLocalizedString(String key) {
        if (!UtilHelper.isBlank(key)) {
            String value = localizedNamesList.get(key);
            if (!UtilHelper.isBlank(value)) {
                return value;
            }
            else {
                return key;
            }
        }
        else {
            return "";
        }
    }

    static public String getLocalizedStringWithLineBreaks(String key) {
        String lString = getLocalizedString(key);
        // Replaced only when the first "|" is after position 0; "A|B" becomes "A", a line break
        // and "B".
        if (lString.indexOf("|") > 0) {
            lString = lString.replace("|", "\n");
        }
        return lString;
    }

    /**
     * Translates the long name in string field 1; with no translation the long name itself is
     * returned. A blank long name gives the object ID, and an index of 0 or below, or a string
     * with only one field, gives "".
     */
    static public String getLocalizedObjectName(int objectIndex) {
        if (objectIndex <= 0) {
            return "";
        }
        String[] objectStrings = AstroDataLoader.objectStringData[objectIndex].split("\\x7C");

        if (objectStrings.length <= 1) {
            return "";
        }

        String longName = objectStrings[1];
        String objectID = AstroDataLoader.objectIDData[objectIndex];

        if (!UtilHelper.isBlank(longName)) {
            String objectName = localizedNamesList.get(longName);
            if (!UtilHelper.isBlank(objectName)) {
                return objectName;
            }
            else {
                return longName;
            }
        }
        return objectID;
    }

    /**
     * Unlike getLocalizedObjectName, returns only a translation of field 1 and "" in every other
     * case.
     */
    static public String getLocalizedTrivialName(int objectIndex) {
        if (objectIndex <= 0) {
            return "";
        }
        String[] objectStrings = AstroDataLoader.objectStringData[objectIndex].split("\\x7C");

        if (objectStrings.length <= 1) {
            return "";
        }

        String trivialName = objectStrings[1];

        if (!UtilHelper.isBlank(trivialName)) {
            String localizedTrivialName = localizedNamesList.get(trivialName);
            if (!UtilHelper.isBlank(localizedTrivialName)) {
                return localizedTrivialName;
            }
        }
        return "";
    }

    /**
     * Index 0 and out-of-range indices give "n.a.".
     */
    static public String getObjectID(int objectIndex) {
        String defaultObjectID = "n.a.";

        if ((objectIndex > 0) && (objectIndex < AstroDataLoader.MAX_DATA_OBJECTS)) {
            return AstroDataLoader.objectIDData[objectIndex];
        }
        return defaultObjectID;
    }

    /**
     * Splits the object's string on the field separator and returns field dataIndex, or "" when
     * that field does not exist.
     */
    static public String getObjectStringData(int objectIndex, int dataIndex) {
        String objectStringData = "";

        if ((objectIndex > 0) && (objectIndex <= AstroDataLoader.MAX_DATA_OBJECTS)) {
            String[] objectStrings = AstroDataLoader.objectStringData[objectIndex].split("\\x7C");

            if (objectStrings.length <= dataIndex) {
                return objectStringData;
            }

            return objectStrings[dataIndex];
        }
        return objectStringData;
    }

    static public String getObjectName (int objectIndex) {
        return getObjectStringData(objectIndex, 1);
    }

    static public String getObjectImageName (int objectIndex) {

        return getObjectStringData(objectIndex, 2);
    }

    static public String getObjectAudioName (int objectIndex) {
        return getObjectStringData(objectIndex, 3);
    }

    /**
     * Field 6 is read by several getters; its meaning depends on the object type.
     */
    static public String getObjectMythology (int objectIndex) {
        return getObjectStringData(objectIndex, 6);
    }

    static public String getObjectSymbol (int objectIndex) {
        return getObjectStringData(objectIndex, 5);
    }

    /**
     * Maps the stored type code to its localized name; '#' or an unlisted code gives "".
     */
    static public String getObjectTypeLocalizedName (int objectIndex) {

        String typeName = "";
        char typeCode = objectTypeData[objectIndex];

        if (typeCode == OBJECT_TYPE_STAR) {
            typeName = getLocalizedString(Constants.kTypeStar);
        }
        else if (typeCode == OBJECT_TYPE_CONSTELLATION) {
            typeName = getLocalizedString(Constants.kTypeConstellation);
        }
        else if (typeCode == OBJECT_TYPE_COMET) {
            typeName = getLocalizedString(Constants.kTypeComet);
        }
        else if (typeCode == OBJECT_TYPE_PLANET) {
            typeName = getLocalizedString(Constants.kTypePlanet);
        }
        else if (typeCode == OBJECT_TYPE_MOON) {
            typeName = getLocalizedString(Constants.kTypeMoon);
        }
        else if (typeCode == OBJECT_TYPE_SATELLITE) {
            typeName = getLocalizedString(Constants.kTypeSatellite);
        }
        else if (typeCode == OBJECT_TYPE_METEOR) {
            typeName = getLocalizedString(Constants.kTypeMeteor);
        }
        else if (typeCode == OBJECT_TYPE_ASTEROID) {
            typeName = getLocalizedString(Constants.kTypeAsteroid);
        }
        else if (typeCode == OBJECT_TYPE_DEEPSKY) {
            typeName = getLocalizedString(Constants.kTypeDeepSkyObject);
        }
        else if (typeCode == OBJECT_TYPE_NGC) {
            typeName = getLocalizedString(Constants.kTypeNGCObject);
        }
        else if (typeCode == OBJECT_TYPE_SPECIAL) {
            typeName = getLocalizedString(Constants.kTypeSpecial);
        }

        return typeName;
    }

    static public String getObjectSpectrum (int objectIndex) {
        return getObjectStringData(objectIndex, 6);
    }

    /**
     * Field 10 parsed as float.
     */
    static public float getObjectStarSize (int objectIndex) {
        return UtilHelper.getFloatFromString(getObjectStringData(objectIndex, 10));
    }

    /**
     * Only for constellation object indices: a missing key makes the unboxing of null throw
     * NullPointerException.
     */
    static public int getConstellationIndex (int objectIndex) {
        return AstroDataLoader.constellationIndexMap.get(objectIndex);
    }

    /**
     * Format as parsed in readAstroFilesToMemory: lines joined by "#", stars by "-".
     */
    static public String getConstellationConnections (int objectIndex) {
        return getObjectStringData(objectIndex, 7);
    }

    static public String getConstellationImagePoints (int objectIndex) {
        return getObjectStringData(objectIndex, 8);
    }

    static public String getSkyObjectType (int objectIndex) {
        return getObjectStringData(objectIndex, 6);
    }

    /**
     * Maps the type code in field 6 to a localized type name; a blank or unknown code gives "".
     */
    static public String getSkyObjectTypeLocalizedName (int objectIndex) {

        String typeString = getSkyObjectType(objectIndex);

        if (UtilHelper.isBlank(typeString)) {
            return "";
        }

        if (UtilHelper.compare(typeString, Constants.koTypeGlCl)) {
            return getLocalizedString("GLOB-CLUSTER");
        }
        else if (UtilHelper.compare(typeString, Constants.koTypeOpCl)) {
            return getLocalizedString("OPEN-CLUSTER");
        }
        else if (UtilHelper.compare(typeString, Constants.koTypeDiNb)) {
            return getLocalizedString("DIFFUSE-NEBULA");
        }
        else if (UtilHelper.compare(typeString, Constants.koTypePlNb)) {
            return getLocalizedString("PLANETARY-NEBULA");
        }
        else if (UtilHelper.compare(typeString, Constants.koTypeDkNb)) {
            return getLocalizedString("DARK-NEBULA");
        }
        else if (UtilHelper.compare(typeString, Constants.koTypeEmNb)) {
            return getLocalizedString("EMISSION-NEBULA");
        }
        else if (UtilHelper.compare(typeString, Constants.koTypeSuNo)) {
            return getLocalizedString("SUPERNOVA-REMNANT");
        }
        else if (UtilHelper.compare(typeString, Constants.koTypeEllG)) {
            return getLocalizedString("ELLIPTICAL-GALAXY");
        }
        else if (UtilHelper.compare(typeString, Constants.koTypeSpiG)) {
            return getLocalizedString("SPIRAL-GALAXY");
        }
        else if (UtilHelper.compare(typeString, Constants.koTypeBaSpiG)) {
            return getLocalizedString("BAR-GALAXY");
        }
        else if (UtilHelper.compare(typeString, Constants.koTypeIrrG)) {
            return getLocalizedString("IRREGULAR-GALAXY");
        }
        else if (UtilHelper.compare(typeString, Constants.koTypeLenG)) {
            return getLocalizedString("LENTICULAR-GALAXY");
        }
        else if (UtilHelper.compare(typeString, Constants.koTypeStar)) {
            return getLocalizedString("STAR");
        }
        else if (UtilHelper.compare(typeString, Constants.koTypeDbl)) {
            return getLocalizedString("DOUBLESTAR");
        }
        else if (UtilHelper.compare(typeString, Constants.koTypeTpl)) {
            return getLocalizedString("TRIPLESTAR");
        }
        else if (UtilHelper.compare(typeString, Constants.koTypeAst)) {
            return getLocalizedString("ASTERISM");
        }
        else if (UtilHelper.compare(typeString, Constants.koTypeGal)) {
            return getLocalizedString("GALAXY");
        }
        else if (UtilHelper.compare(typeString, Constants.koTypeKnot)) {
            return getLocalizedString("KNOT");
        }
        else {
            return "";
        }
    }

    static public String getSkyObjectMessier(int objectIndex) {
        return getObjectStringData(objectIndex, 7);
    }

    /**
     * A star's key is its object index written as a number; no map is involved.
     */
    static public int getObjectIndexForStarWithKey(String key) {
        return UtilHelper.getIntFromString(key);
    }

    /**
     * This lookup and the ones below return the mapped object index, or 0 when the key or the map
     * is missing.
     */
    static public int getObjectIndexForSkyObjectWithKey(String key) {
        if (skyObjectDataMap != null) {
            if (skyObjectDataMap.containsKey(key)) {
                return skyObjectDataMap.get(key);
            }
        }
        return 0;
    }
    static public int getObjectIndexForNGCObjectWithKey(String key) {
        if (ngcDataMap != null) {
            if (ngcDataMap.containsKey(key)) {
                return ngcDataMap.get(key);
            }
        }
        return 0;
    }

    static public int getObjectIndexForPlanetWithKey(String key) {
        if (planetDataMap != null) {
            if (planetDataMap.containsKey(key)) {
                return planetDataMap.get(key);
            }
        }
        return 0;
    }
    static public int getObjectIndexForCometWithKey(String key) {
        if (cometDataMap != null) {
            if (cometDataMap.containsKey(key)) {
                return cometDataMap.get(key);
            }
        }
        return 0;
    }

    static public int getObjectIndexForConstellationWithKey(String key) {
        if (constellationDataMap != null) {
            if (constellationDataMap.containsKey(key)) {
                return constellationDataMap.get(key);
            }
        }
        return 0;
    }
    static public int getObjectIndexForSatelliteWithKey(String key) {
        if (satelliteDataMap != null) {
            if (satelliteDataMap.containsKey(key)) {
                return satelliteDataMap.get(key);
            }
        }
        return 0;
    }

    /**
     * Looks up the info text by object ID; an out-of-range index, missing ID or missing text gives
     * "".
     */
    static public String getInfoForObject(int objectIndex) {
        if ((objectIndex > 0) && (objectIndex < AstroDataLoader.MAX_DATA_OBJECTS)) {
            String objectID = AstroDataLoader.getObjectID(objectIndex);

            if (!UtilHelper.isBlank(objectID)) {
                String info = infoList.get(objectID);

                if (!UtilHelper.isBlank(info)) {
                    return info;
                }
            }
            return "";
        }
        return "";
    }

    /**
     * These type checks do no range check on objectIndex.
     */
    static public boolean isStar(int objectIndex) {
        return objectTypeData[objectIndex] == OBJECT_TYPE_STAR;
    }

    static public boolean isConstellation(int objectIndex) {
        return objectTypeData[objectIndex] == OBJECT_TYPE_CONSTELLATION;
    }

    static public boolean isPlanet(int objectIndex) {
        return objectTypeData[objectIndex] == OBJECT_TYPE_PLANET;
    }

    static public boolean isMoon(int objectIndex) {
        return objectTypeData[objectIndex] == OBJECT_TYPE_MOON;
    }

    static public boolean isSkyObject(int objectIndex) {
        return objectTypeData[objectIndex] == OBJECT_TYPE_DEEPSKY;
    }

    static public boolean isNGCObject(int objectIndex) {
        return objectTypeData[objectIndex] == OBJECT_TYPE_NGC;
    }

    static public boolean isComet(int objectIndex) {
        return objectTypeData[objectIndex] == OBJECT_TYPE_COMET;
    }

    /**
     * True when string field 2, the image name, is not blank.
     */
    static public boolean hasImage(int objectIndex) {
        if (objectIndex <= 0) {
            return false;
        }

        String imageLabel = AstroDataLoader.getObjectImageName(objectIndex);

        if (!UtilHelper.isBlank(imageLabel)) {
            return true;
        }
        return false;
    }

    static public MenuClass getMenu() {
        return AstroDataLoader.menu;
    }

    /**
     * Reads the menu text from assets and splits it into the fields of the root item, which is
     * built with settings entries included.
     */
    static public void readMenu() {
        String basePath = "data/menu";
        String fileExtension = ".txt";
        String fileName = basePath + fileExtension;

        String data = FileHelper.readTextFileFromAssets(fileName);

        String menuItems[] = data.split("\\x21");

        AstroDataLoader.menu = generateMenuFromItem(menuItems, null, true, 0);
    }

    /**
     * Builds one menu item from its first six fields: id, title, numeric index, type, activation
     * text and selection key. Field 7, when present, holds the child items, split with a separator
     * chosen by level. Each child is split into fields with the separator of the next level and
     * built recursively, so the tree ends at level 3.
     */
    static private MenuClass generateMenuFromItem(String[] rawData, MenuClass parentMenu, boolean isSettingsActivated, int level) {

        String[] fieldList;

        MenuClass menuItem = new MenuClass();

        int fieldIndex = 0;
        menuItem.setId(rawData[fieldIndex++]);
        menuItem.setTitle(rawData[fieldIndex++]);
        // A non-numeric third field throws NumberFormatException.
        menuItem.setIndex(Integer.parseInt(rawData[fieldIndex++]));
        menuItem.setType(rawData[fieldIndex++]);
        menuItem.setActivationText(rawData[fieldIndex++]);
        menuItem.setSelectionKey(rawData[fieldIndex++]);
        menuItem.setParentMenu(parentMenu);

        if (rawData.length > fieldIndex) {
            String menuItemFields = rawData[fieldIndex];
            String[] itemList = null;

            // each menu level uses its own item separator
            if (level == 0) {
                itemList = menuItemFields.split("\\x23");
            } else if (level == 1) {
                itemList = menuItemFields.split("\\x26");
            } else if (level == 2) {
                itemList = menuItemFields.split("\\x3A");
            }

            // At level 3 no separator is set, so such items get no item list.
            if (itemList != null) {
                ArrayList<MenuClass> subItemList = new ArrayList<MenuClass>();
                MenuClass subMenuItem;

                int subLevel = level + 1;

                for (String fieldString : itemList) {
                    fieldList = null;

                    if (subLevel == 1) {
                        fieldList = fieldString.split("\\x7C");
                    }
                    else if (subLevel == 2) {
                        fieldList = fieldString.split("\\x24");
                    }
                    else if (subLevel == 3) {
                        fieldList = fieldString.split("\\x3B");
                    }

                    // without activated settings the SETTINGS entries are skipped
                    if ((fieldList != null) && ((fieldList.length > 0 && isSettingsActivated) || !UtilHelper.compare(fieldList[0], "SETTINGS"))) {
                        subMenuItem = generateMenuFromItem(fieldList, menuItem, isSettingsActivated, subLevel);
                        subItemList.add(subMenuItem);
                    }
                }
                menuItem.setItemList(subItemList);
            }
        }

        return menuItem;
    }

    /**
     * Bands from -90 to +90 inclusive: 180 / 30 + 1 = 7 for 30 degrees, 181 for 1 degree.
     */
    private static int calculateNoOfDecSegmentForHashDegreeSize(float hashDegrees) {
        return (int)(180 / hashDegrees) + 1;
    }

    /**
     * Implemented by the party set with setDelegate; readAstroFilesToMemory calls it when it
     * returns.
     */
    public interface AstroDataLoaderCallback {
        void onDidEndDataLoading();
    }
}
