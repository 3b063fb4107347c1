package de.zalvidor.universe2goEN.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.zalvidor.universe2goEN.AppDelegate;
import de.zalvidor.universe2goEN.AstroDataLoader;
import de.zalvidor.universe2goEN.ScreenScaler;
import de.zalvidor.universe2goEN.global.Constants;
import de.zalvidor.universe2goEN.tools.AssetHelper;
import de.zalvidor.universe2goEN.tools.Rlog;
import de.zalvidor.universe2goEN.tools.TimeHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Holds decoded asset images keyed by caller-chosen strings. Thumbnails are built on a background
 * thread while the UI reads the same map, which is why every map access goes through the
 * synchronized ImageBitmapList.
 */
public class BitmapCache {

    // tag for Log purpose
    private String TAG = "RDEBUG" + this.getClass().getSimpleName();

    private long count;
    ImageBitmapList imageBitmapList = new ImageBitmapList();

    WorkerProcess workerProcess;

    private BitmapFactory.Options bitmapFactoryOptions;

    AstroDataLoader astroData;

    // Interface BitmapCacheCallback
    private BitmapCacheCallback delegate;
    public interface BitmapCacheCallback {
        // called when the thumbnail generation has finished
        void onDidFinishProcessing();
    }

    private static BitmapCache instance;

    /**
     * The decode options are shared by every decode in this cache, so all bitmaps come out
     * unscaled and in RGB_565.
     */
    public BitmapCache(Context context) {
        astroData = AstroDataLoader.getInstance(context);
        // set android bitmap factory options
        this.bitmapFactoryOptions = new BitmapFactory.Options();
        // do not scale screen density
        this.bitmapFactoryOptions.inScaled = false;
        // used 16 bit color
        this.bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;

        this.count = 0;
    }


    // function to get a bitmap from the map via key string
    // in some case return can return a null
    public Bitmap getBitmapForKey(String key) {
        return this.imageBitmapList.getBitmap(key);
    }

    /**
     * The WorkerProcess is reused. While its thread is still running, a second call starts
     * nothing. After the thread ends, a call runs generation again, but keys already cached are
     * skipped.
     */
    public void startProcessing() {
        if (workerProcess == null) {
            workerProcess = new WorkerProcess();
        }
        workerProcess.start();
    }

    /**
     * Passing null clears the delegate. The callback is invoked on the worker thread, not the UI
     * thread.
     */
    public void setDelegate(BitmapCacheCallback callBack) {
        if (callBack == null) {
            delegate = null;
        } else {
            try {
                delegate = callBack;
            } catch (final ClassCastException e) {
                Rlog.e(TAG, "Delegate  must implement callback");
            }
        }
    }


    // Singleton implementation

    public static BitmapCache getInstance(Context context) {

        // Only the first call's context is used to build the instance; contexts passed later are
        // ignored.
        if (instance == null) {
            instance = new BitmapCache(context);
        }
        return instance;
    }

    /**
     * Every thumbnail gets the same pixel size. Sky objects with a blank image name are skipped,
     * and a name shared by several objects is decoded only once, because the key is already
     * cached.
     */
    public void generateImageThumbs() {

        // thumbnail size in pixels, derived from the object circle size in radians
        double circlePointPerRadian = ScreenScaler.getPixelPerMillimeterX() / ScreenScaler.getRadianPerMillimeter();
        // The cast truncates toward zero, so 47.9 pixels becomes 47.
        int objectCircleSize = (int) (Constants.kObjectCircleSize * circlePointPerRadian);
        for (int i = 0; i < AstroDataLoader.skyObjectCount; i++) {
            String imageName = AstroDataLoader.getObjectImageName(AstroDataLoader.skyObjectDataList[i]);
            if (!isBlank(imageName)) {
                generateImageThumb(imageName, objectCircleSize);
            }
        }

        // Generate planet Thumbnail Images (framed)
        generateImageThumb("MOON.png", objectCircleSize);
        generateImageThumb("MARS.png", objectCircleSize);
        generateImageThumb("JUPITER.png", objectCircleSize);
        generateImageThumb("SATURN.png", objectCircleSize);
        generateImageThumb("VENUS.png", objectCircleSize);
        generateImageThumb("MERCURY.png", objectCircleSize);
        generateImageThumb("URANUS.png", objectCircleSize);
        generateImageThumb("NEPTUNE.png", objectCircleSize);
        generateImageThumb("PLUTO.png", objectCircleSize);
        generateImageThumb("SUN.png", objectCircleSize);
        generateImageThumb("Comet.png", objectCircleSize);


        // Generate Thumbnail Images (framed)
        generateImageThumb("Planet.png", objectCircleSize);
        generateImageThumb("Neb.png", objectCircleSize);
        generateImageThumb("PlNeb.png", objectCircleSize);
        generateImageThumb("DkNeb.png", objectCircleSize);

        // star images
        generateImageThumb("Star.png", objectCircleSize);
        generateImageThumb("redStar.png", objectCircleSize);
        generateImageThumb("yellowStar.png", objectCircleSize);
        generateImageThumb("whiteStar.png", objectCircleSize);
        generateImageThumb("blueStar.png", objectCircleSize);
        generateImageThumb("orangeStar.png", objectCircleSize);

        generateImageThumb("MulStr.png", objectCircleSize);
        generateImageThumb("Knot.png", objectCircleSize);
        generateImageThumb("TargetCross.png", objectCircleSize);
    }

    /**
     * The key is the file name followed by the size, so "MARS.png" at 48 px becomes "MARS.png48".
     * A failed decode is not cached and is retried on the next call. count only counts successful
     * inserts.
     */
    private void generateImageThumb(String imageName, int sizeInt) {
        String imageKey = String.format("%s%d", imageName, sizeInt);
        Bitmap bitmap = this.imageBitmapList.getBitmap(imageKey);
        if (bitmap == null) {
            bitmap = generateImage(imageName, sizeInt);
            if (bitmap != null) {
                this.imageBitmapList.addItemToList(imageKey, bitmap);
                this.count++;
            }
        }
    }


    // cache single image
    // load from assets and store for later use
    public Bitmap cacheImage(String key, String fileName) {
        // This variant decodes only when AppDelegate.hasValidMediafiles is set. Otherwise it
        // returns null and caches nothing, so a later call can still load the image.
        Bitmap bitmap = this.imageBitmapList.getBitmap(key);
        if (bitmap == null) {
            if (AppDelegate.hasValidMediafiles) {
                bitmap = generateImage(fileName);
            }
            if (bitmap != null) {
                this.imageBitmapList.addItemToList(key, bitmap);
                this.count++;
            }
        }
        return bitmap;
    }

    // cache single image with target size
    // load from assets and store for later use
    public Bitmap cacheImage(String key, String fileName, int sizeInt) {
        Bitmap bitmap = this.imageBitmapList.getBitmap(key);
        if (bitmap == null) {
            bitmap = generateImage(fileName, sizeInt);
            if (bitmap != null) {
                this.imageBitmapList.addItemToList(key, bitmap);
                this.count++;
            }
            return bitmap;
        } else {
            return bitmap;
        }
    }

    // generate a square image with a defined size
    // in this case there is no need to resize in UI thread
    public Bitmap generateImage(String fileName, int size) {
        return generateImage(fileName, size, size);
    }

    /**
     * The image is decoded at full size and then scaled to exactly width x height, so a target
     * with a different ratio distorts it.
     */
    public Bitmap generateImage(String fileName, int width, int height) {

        Bitmap bitmap = generateImage(fileName);
        // scale image to target size
        if (bitmap != null) {
             bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }

        return bitmap;
    }

/*
* decodes an image from the assets, is called by the other functions
*/
    public Bitmap generateImage(String fileName) {
        // A blank name, a missing asset, an IOException or undecodable data all yield null. The
        // stream is closed by try-with-resources in every case.
        if (!isBlank(fileName)) {
            // setup string for finding file path in assets
            String filePath = "images/" + fileName;
            try (InputStream inputStream = AssetHelper.getInputStreamForImageResource(filePath)) {
                if (inputStream != null) {
                    return BitmapFactory.decodeStream(inputStream, null, this.bitmapFactoryOptions);
                }
            } catch (IOException e) {
                Rlog.e(TAG, e);
            }
        }
        return null;
    }

    // check if String is null, empty or whitespace only
    public static boolean isBlank(String str) {
        int strLen;
        if (str == null || (strLen = str.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if ((Character.isWhitespace(str.charAt(i)) == false)) {
                return false;
            }
        }
        return true;
    }

    /**
     * create a special HashMap Object
     * all method should been synchronized
     */
    class ImageBitmapList {

        // create a hashmap obj
        private HashMap<String, Bitmap> imageBitmapList;

        /**
         * The worker thread writes to this map while callers read it, so all accessors lock this
         * instance.
         */
        ImageBitmapList() {
            imageBitmapList = new HashMap<String, Bitmap>();
        }

        // method which returns the map
        public synchronized HashMap<String, Bitmap> getList() { return imageBitmapList; }

        // method which add a item to map
        public synchronized void addItemToList(String key, Bitmap bitmap) {
            // add item to hash map
            this.imageBitmapList.put(key, bitmap);
        }

        // determine the Size of the map
        public synchronized int getSize() {
            return this.imageBitmapList.size();
        }

        // get a bitmap obj with the key code
        public synchronized Bitmap getBitmap(String key) {
            return this.imageBitmapList.get(key);
        }



    }


    /**
     * Runs generateImageThumbs once per start. Clearing workerThread in finally lets a later
     * start() launch a new thread.
     */
    private class WorkerProcess implements Runnable {

        private Thread workerThread;

        public WorkerProcess() {
        }

        public void start() {
            Rlog.d(TAG, "worker thread start.");
            if (workerThread == null) {
                workerThread = new Thread(this);
                workerThread.start();
            }
        }

        public void stop() {
            Rlog.d(TAG, "worker thread stop.");
            if (workerThread != null) {
                workerThread.interrupt();
            }
        }

        public void run() {
            try {
                Rlog.d(TAG, "worker thread starting.");
                TimeHelper helper = new TimeHelper();
                generateImageThumbs();
                Rlog.d(TAG, String.format("Bitmap cache generation for %d images"
                        + " finished in %d milliseconds", count, helper.getMillisSinceLastTimeStamp()));
                // The delegate is notified only after all thumbnails are done, and it is not
                // notified if a RuntimeException ends the run.
                if (delegate != null) {
                    delegate.onDidFinishProcessing();
                }
                Rlog.d(TAG, "worker thread finished.");
            } catch (final RuntimeException e) {
                Rlog.e(TAG, e);
                Rlog.d(TAG, "worker thread shutting down as it was requested to stop.");
            } finally {
                workerThread = null;
            }
        }
    }


}
