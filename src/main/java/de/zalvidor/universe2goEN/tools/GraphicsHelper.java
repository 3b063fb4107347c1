package de.zalvidor.universe2goEN.tools;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class GraphicsHelper {

    /**
     * decode an unscaled RGB_565 bitmap from an asset file
     * @param assetManager
     * @param strFileName
     * @return
     */
    public static Bitmap decodeSampledBitmapFromResource(AssetManager assetManager, String strFileName) {

        // Returns null when the asset can't be opened. decodeStream also returns null for data it
        // can't decode.
        try (InputStream input = assetManager.open(strFileName)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Without this the bitmap would be scaled to the screen density instead of keeping the
            // pixel size stored in the file.
            options.inScaled = false;
            // RGB_565 uses 2 bytes per pixel and has no alpha. For example, 1024 x 512 pixels take
            // 1 MiB instead of 2 MiB with ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            return BitmapFactory.decodeStream(input, null, options);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * // add text to target viewgroup
     * //need reference to activity to create Textview Object
     * @param context
     * @param labeltext
     * @param coords
     * @param targetView
     */
    public static TextView addLabelToView(Context context, String labeltext, float[] coords, FrameLayout targetView){

        // coords is read as left, top, width, height in pixels and needs at least 4 entries.
        // Casting drops fractions, so 10.7 becomes 10.
        TextView tv = new TextView(context);
        tv.setText(labeltext);
        int xsize = (int) coords[2];   // width of view
        int ysize = (int) coords[3];   // heigth of view
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(xsize, ysize);
        layoutParams.setMargins(
                (int) coords[0],  // left margin
                (int) coords[1],  // top margin
                0,  // right margin
                0  // bottom margin
        );
        targetView.addView(tv, layoutParams);
        return tv;
    }

    /**
     * // add frame to target viewgroup
     * @param context
     * @param coords
     * @param targetView
     */
    public static FrameLayout addFrameToView(Context context, float[] coords, FrameLayout targetView){

        // Uses the same coords layout as addLabelToView. The new frame is returned so that callers
        // can add children to it.
        FrameLayout frame = new FrameLayout(context);

        int xsize = (int) coords[2];   // width of view
        int ysize = (int) coords[3];   // heigth of view
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(xsize, ysize);
        layoutParams.setMargins(
                (int) coords[0],  // left margin
                (int) coords[1],  // top margin
                0,  // right margin
                0  // bottom margin
        );
        targetView.addView(frame, layoutParams);
        return frame;
    }

    /**
     * // add image to target viewgroup
     * @param context
     * @param coords
     * @param targetView
     */
    public static ImageView addImageToView(Context context, float[] coords, FrameLayout targetView){

        ImageView img = new ImageView(context);

        img.setAdjustViewBounds(true); // needs to be set to allow scaling of frameview if resource is larger than frame

        int xsize = (int) coords[2];   // width of view
        int ysize = (int) coords[3];   // heigth of view
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(xsize, ysize);
        layoutParams.setMargins(
                (int) coords[0],  // left margin
                (int) coords[1],  // top margin
                0,  // right margin
                0  // bottom margin
        );
        targetView.addView(img, layoutParams);
        return img;
    }



    public static ImageView addImageToView(Context context, int resourceId, float[] coords, FrameLayout targetView){

        ImageView img = new ImageView(context);

        // An id of 0 or below leaves the view without an image, so one can be set later.
        if (resourceId>0){
            img.setImageResource(resourceId); // set image resource for image view
        }

        img.setAdjustViewBounds(true); // needs to be set to allow scaling of frameview if resource is larger than frame

        int xsize = (int) coords[2];   // width of view
        int ysize = (int) coords[3];   // heigth of view
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(xsize, ysize);
        layoutParams.setMargins(
                (int) coords[0],  // left margin
                (int) coords[1],  // top margin
                0,  // right margin
                0  // bottom margin
        );
        targetView.addView(img, layoutParams);

        return img;
    }
}
