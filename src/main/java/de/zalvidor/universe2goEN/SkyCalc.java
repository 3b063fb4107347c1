/*
 * Computes, for each frame, which catalog objects lie in front of the viewer and near the view
 * direction, and stores each one's screen position, horizontal coordinates, magnitude and a
 * ranking score in flat float arrays that other classes read. calculatePositions first fetches the
 * view parameters from Orientation into cpArray. It then adds planets, comets, satellites, objects
 * from a four-level spatial hash and finally the search list, each through
 * addObjectWithIndexToDataArray. Every accepted object gets a calc index, with eight floats per
 * index and lookup tables in both directions between object index and calc index. Two parallel
 * sets of output arrays and counters exist, and the static switchArrays flag decides which set a
 * pass clears and fills; since all state and scratch buffers are static, one pass must finish
 * before another starts.
 */
package de.zalvidor.universe2goEN;

import de.zalvidor.universe2goEN.global.Constants;
import de.zalvidor.universe2goEN.tools.MatrixUtils;
import de.zalvidor.universe2goEN.tools.Rlog;
import de.zalvidor.universe2goEN.tools.UtilHelper;

import java.util.ArrayList;
import java.util.Locale;

public class SkyCalc {

    private static String TAG = "RDEBUG" + SkyCalc.class.getSimpleName();
    private static SkyCalc instance;

    /**
     * Running sum, count, minimum and maximum of calculatePositions durations in milliseconds,
     * reset after every log in run.
     */
    private static long pfTime;
    private static int pfTimeCount =0;
    private static int pfTimeMin;
    private static int pfTimeMax = 0;
    /**
     * Wall-clock time of the previous rate log; run divides the number of passes since then by the
     * elapsed time.
     */
    private static long calcRateTimeStamp;

    public static final int MAX_CALC_STARS = 15000;
    public static final int MAX_CALC_CONSTELLATION_STARS = 5280;
    public static final int MAX_CALC_CONSTELLATIONS = 88;
    public static final int MAX_CALC_NGC_OBJECTS = 1500;
    public static final int MAX_CALC_SKY_OBJECTS = 200;
    public static final int MAX_CALC_PLANETS = 50;
    public static final int MAX_CALC_COMETS = 200;
    public static final int MAX_CALC_SATELLITES = 100;
    public static final int MAX_CALC_SEARCH_OBJECTS = 100;
    /**
     * Capacity of the shared calc arrays; calc indexes are stored as short, and every index below
     * 21018 fits under the short limit of 32767.
     */
    public static final int MAX_CALC_OBJECTS = 21018;
    /**
     * Floats stored per calc index in objectCalcData: x, y, x*x, y*y, magnitude, azimuth,
     * altitude, score.
     */
    public static final int NO_OF_CALC_FIELDS = 8;

    /**
     * Stride of each object's record in objectFloatData; this class reads slots 0 to 2 as a
     * direction vector and slot 4 as magnitude.
     */
    private static final int NO_OF_FIELDS_FLOAT = 6;
    private static final int FIELD_IDX_MAG    = 4;
    private static final int FIELD_IDX_X      = 0;
    private static final int FIELD_IDX_Y      = 1;
    private static final int FIELD_IDX_Z      = 2;

    /**
     * Number of level-1 hash segments; the last segment's object range ends at objectHashCounter
     * instead of at the next start index.
     */
    private static final int NO_OF_HASH_SEGMENTS1 = 41074;
    /**
     * Size of the object-index-to-calc-index tables, so every object index passed to
     * addObjectWithIndexToDataArray must be below 136288.
     */
    private static final int MAX_DATA_OBJECTS     = 136288;

    /**
     * Per-pass counts: each plain counter belongs to the first array set and each counter ending
     * in 2 to the second, and calculatePositions overwrites only the set chosen by switchArrays.
     */
    public static int objectCalcCount = 0;
    public static int objectCalcCount2 = 0;
    public static int starCalcCount = 0;
    public static int starCalcCount2 = 0;
    public static int constellationCalcCount = 0;
    public static int constellationCalcCount2 = 0;
    public static int skyObjectCalcCount  = 0;
    public static int skyObjectCalcCount2  = 0;
    public static int ngcCalcCount  = 0;
    public static int ngcCalcCount2  = 0;
    public static int planetCalcCount  = 0;
    public static int planetCalcCount2  = 0;
    public static int cometCalcCount  = 0;
    public static int cometCalcCount2  = 0;
    public static int satelliteCalcCount  = 0;
    public static int satelliteCalcCount2  = 0;
    public static int searchCalcCount  = 0;
    public static int searchCalcCount2  = 0;

    /**
     * Faintest magnitude kept for NGC objects in the hash walk; with the value 0 set by the
     * constructor, an NGC object of magnitude 0.5 is skipped and one of -0.3 is kept.
     */
    public static float ngcMagMax = 0.0f;

    /**
     * starMagMax filters stars the same way; borderX and borderY bound the projected x and y of
     * level-1 segments in the hash walk.
     */
    public static float starMagMax;
    public static float border;
    public static float borderX;
    public static float borderY;

    /**
     * Receives the view parameters from Orientation: slots 0-1 hold the view center's azimuth and
     * altitude, 3/6/9, 4/7/10 and 5/8/11 give screen x, screen y and depth of a direction, 12-14
     * the vector the hash segments are tested against, and 15-23 the equatorial-to-horizontal
     * rotation.
     */
    private static final float [] cpArray = new float[29];
    /**
     * Copy of cp[0..1], the view center in horizontal polar form, compared against each object's
     * azimuth and altitude for the score.
     */
    private static final float [] cpHorizontalPolar = new float[2];
    private static final float [] rotationMatrixE2H = new float[9];
    private static final float [] canvasPosition = new float[2];
    /**
     * Scratch buffers shared by the Sun check, the ISS update and addObjectWithIndexToDataArray,
     * so each user must read their contents before the next call overwrites them.
     */
    private static final float [] tmpVec3 = new float[3];
    private static final float [] tmpPolar = new float[2];

    public static boolean isSunBelowHorizon = false;

    /**
     * Calc indexes per category for the first set; entries from 0 up to the matching count minus
     * one are valid after a pass.
     */
    public static final int [] starCalcDataList = new int[MAX_CALC_STARS];
    public static final int [] constellationCalcDataList = new int[MAX_CALC_CONSTELLATIONS];
    public static final int [] skyObjectCalcDataList = new int[MAX_CALC_SKY_OBJECTS];
    public static final int [] ngcCalcDataList = new int[MAX_CALC_NGC_OBJECTS];
    public static final int [] planetCalcDataList = new int[MAX_CALC_PLANETS];
    public static final int [] cometCalcDataList = new int[MAX_CALC_COMETS];
    public static final int [] satelliteCalcDataList = new int[MAX_CALC_SATELLITES];
    public static final int [] searchCalcObjectList = new int[MAX_CALC_SEARCH_OBJECTS];
    /**
     * Object indexes added after the hash walk regardless of magnitude; entries of 0 or less are
     * ignored, and each element is unboxed, so none may be null.
     */
    public static ArrayList<Integer> searchObjects = new ArrayList<Integer>();

    public static final int [] starCalcDataList2 = new int[MAX_CALC_STARS];
    public static final int [] constellationCalcDataList2 = new int[MAX_CALC_CONSTELLATIONS];
    public static final int [] skyObjectCalcDataList2 = new int[MAX_CALC_SKY_OBJECTS];
    public static final int [] ngcCalcDataList2 = new int[MAX_CALC_NGC_OBJECTS];
    public static final int [] planetCalcDataList2 = new int[MAX_CALC_PLANETS];
    public static final int [] cometCalcDataList2 = new int[MAX_CALC_COMETS];
    public static final int [] satelliteCalcDataList2 = new int[MAX_CALC_SATELLITES];
    public static final int [] searchCalcObjectList2 = new int[MAX_CALC_SEARCH_OBJECTS];

    /**
     * Eight floats per calc index; the record for calc index i starts at 8*i.
     */
    public static final float [] objectCalcData = new float[(NO_OF_CALC_FIELDS*MAX_CALC_OBJECTS)];
    public static final float [] objectCalcData2 = new float[(NO_OF_CALC_FIELDS*MAX_CALC_OBJECTS)];
    private static float [] objectFloatData;

    /**
     * Maps a calc index back to its object index.
     */
    public static final int [] objectIndexOfCalcIndex = new int[MAX_CALC_OBJECTS];
    public static final int [] objectIndexOfCalcIndex2 = new int[MAX_CALC_OBJECTS];

    /**
     * Maps an object index to its calc index; it is zeroed at the start of each pass, and when an
     * object is added twice in one pass the later calc index remains.
     */
    public static final short[] calcIndexOfObjectIndex = new short[MAX_DATA_OBJECTS];
    public static final short[] calcIndexOfObjectIndex2 = new short[MAX_DATA_OBJECTS];

    /**
     * Never written in this class, so it keeps Java's default zeros and serves as the source for
     * clearing the lookup tables with System.arraycopy.
     */
    public static final short[] zerosCalcIndex = new short[MAX_DATA_OBJECTS];

    public static boolean requestSwitchArrays;
    /**
     * Chooses which set of output arrays calculatePositions and addObjectWithIndexToDataArray
     * write; both read it, so it must not change during a pass.
     */
    private static boolean switchArrays = false;

    /**
     * ISS right ascension and declination from AstroDataLoader, with the time of the last fetch
     * used to throttle refreshes.
     */
    private static final float [] issPosition = new float[2];
    private static long issTimeStamp;
    /**
     * Object index of the ISS record in objectFloatData; 0 or less disables the ISS update.
     */
    public static int issObjectIndex;

    /**
     * Result of the last ISS fetch; it also picks the refresh interval, 100 ms when true and 10000
     * ms when false.
     */
    public static boolean isISSVisible = false;

    /**
     * Because the constructor is public, each new instance resets these statics, not only the
     * first. AstroDataLoader.objectFloatData must already be assigned here, since later passes
     * read the array through this stored reference.
     */
    public SkyCalc() {

        pfTimeMin = 99999;
        pfTimeCount =0;
        ngcMagMax = 0.0f;
        switchArrays = false;

        requestSwitchArrays = true;

        objectFloatData = AstroDataLoader.objectFloatData;

    }

    /**
     * Creates the shared instance on the first call and returns the same one afterwards.
     */
    public static SkyCalc getInstance() {

        if (instance==null) {
            instance = new SkyCalc();
        }
        return instance;
    }


    /**
     * Only logs; no calculation is started here, and stopCalculation likewise only logs.
     */
    public void startCalculation() {
        Rlog.d(TAG,"startCalculation");
    }


    public void stopCalculation() {

        Rlog.d(TAG,"stopCalculation");

    }


    /**
     * Runs one pass and keeps timing statistics; after every 1000 passes it logs the mean, minimum
     * and maximum duration and the pass rate, then resets the statistics. For example, a log 20000
     * ms after the previous one gives 1000*1000/20000 = 50 passes per second.
     */
    public void run()    {

        long ts = System.currentTimeMillis();

        calculatePositions();

        ts = System.currentTimeMillis()-ts;

        pfTime += (int)ts;
        pfTimeCount++;
        pfTimeMin = Math.min(pfTimeMin,(int)ts);
        pfTimeMax = Math.max(pfTimeMax,(int)ts);

        int freqLog = 1000;
        if (pfTimeCount % freqLog == 0) {
            final long currentTimeStamp = System.currentTimeMillis();
            final float calcRatePerSecond = (1*(float)freqLog)*(1000f/(float)(currentTimeStamp - calcRateTimeStamp));
            Rlog.d(TAG, String.format(Locale.getDefault(),"skyCalc finished in %d milliseconds (median of last %d runs) MIN  %d  MAX  %d calc rate per second = %3.0f", (int)(pfTime/pfTimeCount),freqLog,pfTimeMin,pfTimeMax,calcRatePerSecond));
            calcRateTimeStamp = currentTimeStamp;
            pfTime =0;
            pfTimeCount =0;
            pfTimeMin = 999999;
            pfTimeMax = 0;
        }

    }


    /**
     * Fills the selected output set for the current view; callers should read that set's counts
     * and lists only after it returns.
     */
    public static void calculatePositions() {

        final float [] cp = cpArray;

        // Must come first, because every later step reads cp, including the projection inside
        // addObjectWithIndexToDataArray.
        Orientation.getViewCenterPointAndMatrix(cp);

        cpHorizontalPolar[0] = cp[0];
        cpHorizontalPolar[1] = cp[1];

        // Copies the nine matrix entries out of cp so they can be passed to MatrixUtils as a
        // separate 3x3 array.
        final float [] rMatrixE2H = rotationMatrixE2H;
        rMatrixE2H[0] = cp[15];
        rMatrixE2H[1] = cp[16];
        rMatrixE2H[2]  = cp[17];
        rMatrixE2H[3] = cp[18];
        rMatrixE2H[4] = cp[19];
        rMatrixE2H[5] = cp[20];
        rMatrixE2H[6] = cp[21];
        rMatrixE2H[7] = cp[22];
        rMatrixE2H[8] = cp[23];


        // Local references to AstroDataLoader's tables for the hash walk; the hvx/hvy/hvz arrays
        // of each level hold that level's segment center vectors.
        int objectHashCounter = AstroDataLoader.objectHashCounter;
        int [] planetDataIndices = AstroDataLoader.planetDataList;
        int [] cometDataIndices = AstroDataLoader.cometDataList;
        int [] satelliteDataIndices = AstroDataLoader.satelliteDataList;

        float[] hvxL1 = AstroDataLoader.hvx1;
        float[] hvyL1 = AstroDataLoader.hvy1;
        float[] hvzL1 = AstroDataLoader.hvz1;

        int [] hashTableIndexCountListL30To10 = AstroDataLoader.hashTableIndexCountList30To10;
        int [] hashTableIndexListL30To10 = AstroDataLoader.hashTableIndexList30To10;
        float[] hvxL30 = AstroDataLoader.hvx30;
        float[] hvyL30 = AstroDataLoader.hvy30;
        float[] hvzL30 = AstroDataLoader.hvz30;

        int [] hashTableIndexCountListL10To2 = AstroDataLoader.hashTableIndexCountList10To2;
        int [] hashTableIndexListL10To2 = AstroDataLoader.hashTableIndexList10To2;
        float[] hvxL10 = AstroDataLoader.hvx10;
        float[] hvyL10 = AstroDataLoader.hvy10;
        float[] hvzL10 = AstroDataLoader.hvz10;

        int [] hashTableIndexCountListL2To1 = AstroDataLoader.hashTableIndexCountList2To1;
        int [] hashTableIndexListL2To1 = AstroDataLoader.hashTableIndexList2To1;
        float[] hvxL2 = AstroDataLoader.hvx2;
        float[] hvyL2 = AstroDataLoader.hvy2;
        float[] hvzL2 = AstroDataLoader.hvz2;

        int [] hashTableStartIndicesL = AstroDataLoader.hashTableStartIndices;
        int [] hashTableIndexListL = AstroDataLoader.hashTableIndexList;

        int starCount = 0;
        int skyObjectCount = 0;
        int ngcObjectCount = 0;
        int constCount = 0;
        int planetCount = 0;
        int cometCount = 0;
        int satelliteCount = 0;
        int searchCount = 0;

        int [] starCalcDataListL;
        int [] constellationCalcDataListL;
        int [] skyObjectCalcDataListL;
        int [] ngcCalcDataListL;
        int [] planetCalcDataListL;
        int [] cometCalcDataListL;
        int [] satelliteCalcDataListL;
        int [] searchCalcObjectListL;

        // Clears only the selected set: its object counter restarts at 0 and its object-to-calc
        // table is zeroed, so the other set keeps the previous pass's results.
        if (switchArrays) {

            starCalcDataListL = starCalcDataList2;
            constellationCalcDataListL = constellationCalcDataList2;
            skyObjectCalcDataListL = skyObjectCalcDataList2;
            ngcCalcDataListL = ngcCalcDataList2;
            planetCalcDataListL = planetCalcDataList2;
            cometCalcDataListL = cometCalcDataList2;
            satelliteCalcDataListL = satelliteCalcDataList2;
            searchCalcObjectListL = searchCalcObjectList2;
            objectCalcCount2 = 0;
            System.arraycopy(zerosCalcIndex,0, calcIndexOfObjectIndex2,0,MAX_DATA_OBJECTS);
        }
        else {
            starCalcDataListL = starCalcDataList;
            constellationCalcDataListL = constellationCalcDataList;
            skyObjectCalcDataListL = skyObjectCalcDataList;
            ngcCalcDataListL = ngcCalcDataList;
            planetCalcDataListL = planetCalcDataList;
            cometCalcDataListL = cometCalcDataList;
            satelliteCalcDataListL = satelliteCalcDataList;
            searchCalcObjectListL = searchCalcObjectList;
            objectCalcCount = 0;
            System.arraycopy(zerosCalcIndex,0, calcIndexOfObjectIndex,0,MAX_DATA_OBJECTS);
        }


        // -------------- calc planet positions -------------------

        for (int planetDataIndex=0; planetDataIndex<AstroDataLoader.planetCount; planetDataIndex++)
        {
            final int objectIndex = planetDataIndices[planetDataIndex];
            // Entries of 0 or less mark empty slots and are skipped.
            if (objectIndex <=0) continue;

            // check if Sun is slightly below horizon (altitude), also when it lies behind the viewer
            if (planetDataIndex==0) {
                // The altitude is read here rather than from the add call, which rejects objects
                // behind the viewer and reuses tmpVec3 and tmpPolar.
                final int objectIndex6 = objectIndex * NO_OF_FIELDS_FLOAT;
                MatrixUtils.matrix3MultiplyVector33(rMatrixE2H, objectFloatData[objectIndex6], objectFloatData[objectIndex6+1], objectFloatData[objectIndex6+2], tmpVec3);
                UtilHelper.convert2PolarFS(tmpVec3, tmpPolar);
                isSunBelowHorizon = tmpPolar[1] < -0.1f;
            }

            // A negative result means the object was rejected and gets no list entry, so the
            // planet list has no gaps.
            final int calcIndex = addObjectWithIndexToDataArray(objectIndex);
            if (calcIndex < 0) continue;

            planetCalcDataListL[planetCount++] = calcIndex;
        }

        // -------------- calc comet positions -------------------

        for (int cometDataIndex=0; cometDataIndex<AstroDataLoader.cometCount; cometDataIndex++)
        {
            final int objectIndex = cometDataIndices[cometDataIndex];
            if (objectIndex <=0) continue;

            final int calcIndex = addObjectWithIndexToDataArray(objectIndex);
            if (calcIndex < 0) continue;

            cometCalcDataListL[cometCount++] = calcIndex;
        }

        // calc ISS position if selected

        if (issObjectIndex >0) {
            // Both branches refresh the ISS record at most every 100 ms while visible and every
            // 10000 ms otherwise, before the satellite, hash and search steps read it in this same
            // pass.
            if (switchArrays) {
                if ((float) (System.currentTimeMillis() - issTimeStamp) > (isISSVisible ? 100 : 10000)) {
                    issTimeStamp = System.currentTimeMillis();
                    // The return value becomes the visibility flag, which also sets the next
                    // refresh interval.
                    isISSVisible = AstroDataLoader.getISSPositionRaDec(issPosition);
                    final float[] normedRaDec2RectangularV = tmpVec3;
                    final int objectIndex6 = issObjectIndex * NO_OF_FIELDS_FLOAT;
                    // Converts the fetched right ascension and declination into a vector and
                    // writes it into the ISS record's slots 0 to 2 of the array shared with
                    // AstroDataLoader.
                    UtilHelper.convert2RectangularV(issPosition, normedRaDec2RectangularV);
                    objectFloatData[objectIndex6] = normedRaDec2RectangularV[0];
                    objectFloatData[objectIndex6 + 1] = normedRaDec2RectangularV[1];
                    objectFloatData[objectIndex6 + 2] = normedRaDec2RectangularV[2];
                }
            } else {
                if ((float) (System.currentTimeMillis() - issTimeStamp) > (isISSVisible ? 100 : 10000)) {
                    issTimeStamp = System.currentTimeMillis();
                    isISSVisible = AstroDataLoader.getISSPositionRaDec(issPosition);
                    final float[] normedRaDec2RectangularV = tmpVec3;
                    final int objectIndex6 = issObjectIndex * NO_OF_FIELDS_FLOAT;
                    UtilHelper.convert2RectangularV(issPosition, normedRaDec2RectangularV);
                    objectFloatData[objectIndex6] = normedRaDec2RectangularV[0];
                    objectFloatData[objectIndex6 + 1] = normedRaDec2RectangularV[1];
                    objectFloatData[objectIndex6 + 2] = normedRaDec2RectangularV[2];
                }
            }

        }

        // -------------- calc satellite positions -------------------

        for (int satelliteDataIndex=0; satelliteDataIndex<AstroDataLoader.satelliteCount; satelliteDataIndex++)
        {
            final int objectIndex = satelliteDataIndices[satelliteDataIndex];
            if (objectIndex <=0) continue;

            final int calcIndex = addObjectWithIndexToDataArray(objectIndex);
            if (calcIndex < 0) continue;

            satelliteCalcDataListL[satelliteCount++] = calcIndex;
        }


        // -------------- calculate positions for stars etc. first object index 1 -------------------

        // walk the hash hierarchy (42 top segments -> level 10 -> level 2 -> level 1) towards the view center
        for (int index30= 0; index30<AstroDataLoader.NO_OF_HASH_SEGMENTS30; index30++)
        {
           // Keeps a top segment when the dot product of its center with cp[12..14] exceeds 0.7,
           // which for unit vectors means within about 45.6 degrees; the lower levels use 0.85 and
           // 0.9, about 31.8 and 25.8 degrees.
           if  ((hvxL30[index30]*cp[FIELD_IDX_X+4*3]+hvyL30[index30]*cp[FIELD_IDX_Y+4*3]+hvzL30[index30]*cp[FIELD_IDX_Z+4*3])>0.7)
           {
               for (int listIndex30To10 = 0; listIndex30To10< hashTableIndexCountListL30To10[index30]; listIndex30To10++) {

                   // Child lists use a fixed stride per parent: the children of segment p start at
                   // MAX_SUB_SEGMENTS_30To10*p, followed by as many entries as the count for p;
                   // the lower levels use the same layout.
                   final int index10 = hashTableIndexListL30To10[AstroDataLoader.MAX_SUB_SEGMENTS_30To10 * index30 + listIndex30To10];
                   if ((hvxL10[index10]*cp[FIELD_IDX_X+4*3]+hvyL10[index10]*cp[FIELD_IDX_Y+4*3]+hvzL10[index10]*cp[FIELD_IDX_Z+4*3])>0.85) {
                       for (int listIndex10To2 = 0; listIndex10To2< hashTableIndexCountListL10To2[index10]; listIndex10To2++) {

                           final int index2 = hashTableIndexListL10To2[AstroDataLoader.MAX_SUB_SEGMENTS_10To2 * index10 + listIndex10To2];
                           if ((hvxL2[index2]*cp[FIELD_IDX_X+4*3]+hvyL2[index2]*cp[FIELD_IDX_Y+4*3]+hvzL2[index2]*cp[FIELD_IDX_Z+4*3])>0.9) {
                               for (int listIndex2To1 = 0; listIndex2To1< hashTableIndexCountListL2To1[index2]; listIndex2To1++) {

                                   final int index1 = hashTableIndexListL2To1[AstroDataLoader.MAX_SUB_SEGMENTS_2To1 * index2 + listIndex2To1];
                                   // The test projects the level-1 center with the same x and y
                                   // coefficients as addObjectWithIndexToDataArray and compares
                                   // each result with its border.
                                   final float [] cp2 = cp;
                                   if ((// segment lies within the screen borders
                                           cp2[3]*hvxL1[index1]+cp2[6]*hvyL1[index1]+cp2[9]*hvzL1[index1]< borderX &&
                                           cp2[4]*hvxL1[index1]+cp2[7]*hvyL1[index1]+cp2[10]*hvzL1[index1]< borderY))
                                   {


                                       //-------------------------------------------------------------------------------------
                                       // object index loop start
                                       //-------------------------------------------------------------------------------------

                                       final int hashTableStartIndex1 = hashTableStartIndicesL[index1];
                                       // Objects of segment i occupy hashTableIndexList from
                                       // start[i] up to start[i+1]; for example, starts 100 and
                                       // 112 give 12 objects at positions 100 to 111, and the last
                                       // segment runs to objectHashCounter.
                                       final int hashTableObjectCount1 = (index1 < NO_OF_HASH_SEGMENTS1 - 1 ? hashTableStartIndicesL[index1 + 1] - hashTableStartIndex1 : objectHashCounter - hashTableStartIndex1);
                                       for (int k = 0; k < hashTableObjectCount1; k++) {

                                           final int objectIndex = hashTableIndexListL[hashTableStartIndex1 + k];
                                           // The type tests run in this order and each object
                                           // falls into the first matching category; an object
                                           // matching none of them is not added.
                                           if (AstroDataLoader.isConstellation(objectIndex)) {

                                               // Constellation entries are added without a
                                               // magnitude check.
                                               final int calcIndex = addObjectWithIndexToDataArray(objectIndex);
                                               if (calcIndex < 0) continue;

                                               constellationCalcDataListL[constCount++] = calcIndex;
                                           }
                                           else if (AstroDataLoader.isStar(objectIndex)) {

                                                // Stars whose magnitude value exceeds starMagMax are
                                                // skipped before any projection work.
                                                if (objectFloatData[objectIndex * NO_OF_FIELDS_FLOAT + FIELD_IDX_MAG] > starMagMax)
                                                    continue; // skip adding

                                                final int calcIndex = addObjectWithIndexToDataArray(objectIndex);
                                                if (calcIndex < 0) continue;

                                                starCalcDataListL[starCount++] = calcIndex;



                                           } else if (AstroDataLoader.isSkyObject(objectIndex)) {
                                                // Sky objects are added without a magnitude check.
                                                final int calcIndex = addObjectWithIndexToDataArray(objectIndex);
                                                if (calcIndex < 0) continue;

                                                skyObjectCalcDataListL[skyObjectCount++] = calcIndex;

                                           } else if (AstroDataLoader.isNGCObject(objectIndex)) {

                                                if (objectFloatData[objectIndex*NO_OF_FIELDS_FLOAT+FIELD_IDX_MAG] > ngcMagMax)
                                                    continue; // skip adding

                                                final int calcIndex = addObjectWithIndexToDataArray(objectIndex);
                                                if (calcIndex < 0) continue;

                                                ngcCalcDataListL[ngcObjectCount++] = calcIndex;
                                            }
                                       }
                                    }
                               }
                           }
                       }
                   }
               }
           }
        }

        // add search objects last


        for (Integer objectIndexInt : searchObjects) {

            // Search objects come last, so an object already added earlier in the pass gets a
            // second calc entry and the lookup table points to this later one.
            final int objectIndex = objectIndexInt;
            if (objectIndex <=0) continue;

            final int calcIndex = addObjectWithIndexToDataArray(objectIndex);
            if (calcIndex < 0) continue;

            searchCalcObjectListL[searchCount++] = calcIndex;

        }



        // The counts are published only after all lists are filled, into the same set chosen at
        // the start of the pass.
        if (switchArrays) {
            starCalcCount2 = starCount;
            constellationCalcCount2 = constCount;
            skyObjectCalcCount2 = skyObjectCount;
            ngcCalcCount2 = ngcObjectCount;
            planetCalcCount2 = planetCount;
            cometCalcCount2 = cometCount;
            satelliteCalcCount2 = satelliteCount;
            searchCalcCount2 = searchCount;
        }
        else {
            starCalcCount = starCount;
            constellationCalcCount = constCount;
            skyObjectCalcCount = skyObjectCount;
            ngcCalcCount = ngcObjectCount;
            planetCalcCount = planetCount;
            cometCalcCount = cometCount;
            satelliteCalcCount = satelliteCount;
            searchCalcCount = searchCount;
        }

    }




    /**
     * Projects one object, computes its horizontal position and score, and appends them at the
     * next calc index of the selected set, returning that index; returns -1 when the index is 0 or
     * less or the object lies behind the viewer.
     */
    private static int addObjectWithIndexToDataArray(int objectIndex)
    {
        if (objectIndex <= 0) return -1;

        final int objectIndex6 = objectIndex * NO_OF_FIELDS_FLOAT;
        final float [] cp = cpArray;
        final float [] objectData = objectFloatData;


        // Depth along the view axis from cp[5], cp[8] and cp[11]; a depth of exactly 0 still
        // counts as in front.
        final float depth = cp[5]*objectData[objectIndex6]+cp[8]*objectData[objectIndex6+1]+cp[11]*objectData[objectIndex6+2];
        if (depth < 0) {
            // behind the viewer
            return -1;
        }

        final float [] canvasPos = canvasPosition;
        // Screen x and y come from cp[3,6,9] and cp[4,7,10]; the raw values stay in x and y for
        // the squared fields.
        float x = canvasPos[0] = cp[3]*objectData[objectIndex6  ] + cp[6]*objectData[objectIndex6+1] + cp[9]*objectData[objectIndex6+2];
        float y = canvasPos[1] = cp[4]*objectData[objectIndex6  ] + cp[7]*objectData[objectIndex6+1] + cp[10]*objectData[objectIndex6+2];

        // asin is applied only when the square exceeds Constants.kTresholdForSIN; below it the raw
        // value is kept, since asin(v) is close to v for small v.
        if (x*x>Constants.kTresholdForSIN) canvasPos[0] = (float) Math.asin(canvasPos[0]);
        if (y*y>Constants.kTresholdForSIN) canvasPos[1] = (float) Math.asin(canvasPos[1]);


        final float [] rMatrix = rotationMatrixE2H;
        // Rotates the equatorial vector into horizontal coordinates to get azimuth and altitude.
        MatrixUtils.matrix3MultiplyVector33(rMatrix, objectData[objectIndex6],objectData[objectIndex6+1],objectData[objectIndex6+2], tmpVec3);

        final float [] horizontalPolar = tmpPolar;
        UtilHelper.convert2PolarFS(tmpVec3,horizontalPolar); //(az, alt)

        // Absolute azimuth difference from deltaAzimuthRAD, paired with the absolute altitude
        // difference below.
        final float deltaToCenterX = Math.abs(UtilHelper.deltaAzimuthRAD(horizontalPolar[0],cpHorizontalPolar[0]));
        final float deltaToCenterY = Math.abs(horizontalPolar[1] - cpHorizontalPolar[1]);
        final float magnitude = objectData[objectIndex6+FIELD_IDX_MAG];
        // Lower is nearer the center and brighter: the altitude offset weighs ten times the
        // azimuth offset, and magnitude adds a small term. Example: offsets 0.2 and 0.05 and
        // magnitude 2.56 give 0.2 + 0.5 + 0.1*4.0 = 1.1.
        final float score = deltaToCenterX+10*deltaToCenterY+0.1f*(1.44f+magnitude);

        // calc fields: x, y, x*x, y*y, magnitude, azimuth, altitude, score
        if (switchArrays) {
            // The record starts at 8 times the current count; for example, count 3 fills slots 24
            // to 31.
            final int idx8 = NO_OF_CALC_FIELDS* objectCalcCount2;
            objectCalcData2[idx8]   = canvasPos[0];
            objectCalcData2[idx8+1]   = canvasPos[1];
            objectCalcData2[idx8+2] = x*x;
            objectCalcData2[idx8+3] = y*y;
            objectCalcData2[idx8+4] = magnitude;
            objectCalcData2[idx8+5]   	= horizontalPolar[0];
            objectCalcData2[idx8+6]  	= horizontalPolar[1];
            objectCalcData2[idx8+7] = score;
            objectIndexOfCalcIndex2[objectCalcCount2] = objectIndex;
            // Calc indexes below MAX_CALC_OBJECTS fit in a short, so the cast keeps the value.
            calcIndexOfObjectIndex2[objectIndex] = (short)objectCalcCount2;

            objectCalcCount2++;

            // Returns the index just filled, the count before the increment.
            return objectCalcCount2-1;

        }
        else {
            final int idx8 = NO_OF_CALC_FIELDS* objectCalcCount;
            objectCalcData[idx8]     = canvasPos[0];
            objectCalcData[idx8+1]     = canvasPos[1];
            objectCalcData[idx8+2]   = x*x;
            objectCalcData[idx8+3]   = y*y;
            objectCalcData[idx8+4]   = magnitude;
            objectCalcData[idx8+5]    	= horizontalPolar[0];
            objectCalcData[idx8+6]    	= horizontalPolar[1];
            objectCalcData[idx8+7] = score;

            calcIndexOfObjectIndex[objectIndex] = (short)objectCalcCount;
            objectIndexOfCalcIndex[objectCalcCount] = objectIndex;

            objectCalcCount++;

            return (objectCalcCount-1);

        }

    }

}
