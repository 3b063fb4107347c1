package de.zalvidor.universe2goEN;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import de.zalvidor.universe2goEN.data.BitmapCache;
import de.zalvidor.universe2goEN.global.Constants;
import de.zalvidor.universe2goEN.tools.ColorHelper;
import de.zalvidor.universe2goEN.tools.MathHelper;
import de.zalvidor.universe2goEN.tools.SpeechHelper;
import de.zalvidor.universe2goEN.tools.ToneGenerator;
import de.zalvidor.universe2goEN.tools.UtilHelper;
import java.util.Locale;

public class DrawSkyView extends View implements AudioManager.AudioManagerCallback, SpeechHelper.SpeechHelperCallback, ToneGenerator.ToneGeneratorCallback {

    private Canvas mCanvas;
    BitmapCache bitmapCache;
    private float realPixelFactorX;
    private final int[] tmpSizeInt = new int[2];
    private Rect tmpRect;
    Paint paintImage;

    private boolean showStarImageInInfo;
    private final float[] canvasCenterLeft = new float[2];
    private final float[] canvasCenterRight = new float[2];

    private float infoFrameZoomFactor;
    private final int[] infoFrameSize = new int[2];
    private ColorHelper colorHelper;


    class InfoFrame extends Drawable {
        private Bitmap bitmap;
        Canvas infoFrameCanvas;
        private boolean isLeft;

        public void initInfoFrame(int objectIndex, boolean isLeftIn) {
            isLeft = isLeftIn;

            float pixelNormFactor = ScreenScaler.getPixelNormFactor();
            bitmap = Bitmap.createBitmap(infoFrameSize[0] , infoFrameSize[1], Bitmap.Config.RGB_565);
            infoFrameCanvas = new Canvas(bitmap);

            infoFrameZoomFactor = 1;

            infoFrameCanvas.drawColor(colorHelper.halfTransparentColor);

            Paint paint = new Paint();

            // image
            int size = (int)(70 * pixelNormFactor);
            if (!UtilHelper.isBlank(getObjectImageName(objectIndex))) {
                tmpRect.set((int)0, (int)0, (int)(0 + size), (int)(0 + size));
                // add a transparent fallback layer
                infoFrameCanvas.drawColor(colorHelper.transparentColor);
                if (AppDelegate.hasValidMediafiles) {
                    bitmapCache.generateImage(getObjectImageName(objectIndex));
                }
            }

            // font and text
            paint.setAntiAlias(true);
            float textSize = MathHelper.round(infoFrameSize[0] / 8.0f);
            String text = getObjectInfoTitle(objectIndex);
            paint.setTextSize(textSize);
            paint.setColor(colorHelper.getColorObjectWithIndex(colorHelper.yellowColor));
            paint.setTextAlign(Paint.Align.LEFT);

            float titleY;

            titleY = 0;

            // the title is placed below the image area
            titleY += size + (textSize * 0.5f) + 3;

            infoFrameCanvas.drawText(text, 0, titleY, paint);

            // draw a small line to divide title and info
            paint.setStrokeWidth(ScreenScaler.getPixelNormFactor() * 2.0f);
            paint.setColor(colorHelper.getColorObjectWithIndex(colorHelper.redColor));
            float lineY = titleY + (textSize * 0.5f + 3);
            infoFrameCanvas.drawLine(/*x0*/0, /*y0*/lineY, /*x1*/infoFrameSize[0] * 0.7f, /*y1*/lineY, paint);

            // draw info string
            paint.setAntiAlias(true);
            textSize = MathHelper.round(infoFrameSize[0] / 10.0f);
            String textStr = getObjectInfoString(objectIndex, false);
            paint.setTextSize(textSize);
            paint.setColor(colorHelper.getColorObjectWithIndex(colorHelper.yellowColor));
            float infoY = (float)(lineY + (textSize * 1.2 + 3 + 3));

            //draw multiline String
            String textSplit[] = textStr.split("\\x0A");
            int i = 0;
            int textLenght = textSplit.length;
            while (i < textLenght) {
                infoFrameCanvas.drawText(textSplit[i], 0, infoY + (i * 1.5f) * textSize, paint);
                i++;
            }
        }

        @Override
        public void draw(Canvas canvas) {
            paintImage.setAlpha(178);

            float pixelNormFactor = ScreenScaler.getPixelNormFactor();
            tmpSizeInt[0] = (int)(infoFrameSize[0] * infoFrameZoomFactor);
            tmpSizeInt[1] = (int)(infoFrameSize[1] * infoFrameZoomFactor);

            int xOffset = (int)(Constants.kAlignmentCircleSize * 0.2 * realPixelFactorX * pixelNormFactor);
            int yOffset = (int)(-(tmpSizeInt[1]) * 0.5f);

            if (isLeft) {
                tmpRect.set((int) (canvasCenterLeft[0] + xOffset),
                            (int) (canvasCenterLeft[1] + yOffset),
                            (int) (canvasCenterLeft[0] + xOffset + tmpSizeInt[0]),
                            (int) (canvasCenterLeft[1] + yOffset + tmpSizeInt[1]));

                mCanvas.drawBitmap(bitmap, null, tmpRect, paintImage);
            }

            if (!isLeft) {
                tmpRect.set((int) (canvasCenterRight[0] + xOffset),
                            (int) (canvasCenterRight[1] + yOffset),
                            (int) (canvasCenterRight[0] + xOffset + tmpSizeInt[0]),
                            (int) (canvasCenterRight[1] + yOffset + tmpSizeInt[1]));

                mCanvas.drawBitmap(bitmap, null, tmpRect, paintImage);
            }
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        private String getObjectImageName(int objectIndex) {
            String image = null;
            if (objectIndex > 0) {
                // star
                if (AstroDataLoader.isStar(objectIndex)) {
                    if (!showStarImageInInfo) {
                        return null;
                    }
                    String starClass = "A";
                    String spec = AstroDataLoader.getObjectSpectrum(objectIndex);
                    if (!UtilHelper.isBlank(spec) && spec.length() > 0) {
                        starClass = spec.substring(0, 1);
                    }
                    if (!UtilHelper.isBlank(starClass)) {
                        if (UtilHelper.compare(starClass, "O")) {
                            image = "blueStar.png";
                        } else if (UtilHelper.compare(starClass, "B")) {
                            image = "blueStar.png";
                        } else if (UtilHelper.compare(starClass, "A")) {
                            image = "whiteStar.png";
                        } else if (UtilHelper.compare(starClass, "F")) {
                            image = "yellowStar.png";
                        } else if (UtilHelper.compare(starClass, "G")) {
                            image = "yellowStar.png";
                        } else if (UtilHelper.compare(starClass, "K")) {
                            image = "orangeStar.png";
                        } else if (UtilHelper.compare(starClass, "M")) {
                            image = "redStar2.png";
                        } else if (UtilHelper.compare(starClass, "L")) {
                            image = "redStar.png";
                        }
                    }
                    if (UtilHelper.isBlank(image)) {
                        image = "Star.png";
                    }
                } else {
                    // get an external image
                    image = AstroDataLoader.getObjectImageName(objectIndex);
                    if (!UtilHelper.isBlank(image)) {
                        return image;
                    }
                    // when no image exists => get an image symbol
                    String symbol = AstroDataLoader.getObjectSymbol(objectIndex);
                    if (!UtilHelper.isBlank(symbol)) {
                        return symbol;
                    }
                    return null;
                }
            }

            return image;
        }


        private String getObjectInfoTitle(int objectIndex) {
            if (objectIndex > 0) {
                String trivialName;
                trivialName = AstroDataLoader.getLocalizedTrivialName(objectIndex);
                // skyobjects, with NGC, IC and TRIVIALNAME
                if (AstroDataLoader.isSkyObject(objectIndex)) {
                    String msName = AstroDataLoader.getSkyObjectMessier(objectIndex);
                    if (UtilHelper.isBlank(msName)) {
                        // return ID when no Messier
                        return AstroDataLoader.getObjectID(objectIndex);
                    } else {
                        // return Messier - separator - id
                        return String.format(Locale.getDefault(), "%s | %s", msName, AstroDataLoader.getObjectID(objectIndex));
                    }
                }
                // comets
                if (AstroDataLoader.isComet(objectIndex)) {
                    String nameCom = AstroDataLoader.getObjectName(objectIndex);

                    if (!UtilHelper.isBlank(nameCom)) {
                        String nameLocal = "";
                        String localeName = null;
                        int locationOpenBracket = nameCom.indexOf("(");
                        if (locationOpenBracket > -1) {
                            nameLocal = nameCom.substring(0, locationOpenBracket);
                            localeName = nameCom.substring(locationOpenBracket + 1);
                            int locationEndBracketEnd = localeName.indexOf(")");
                            if (locationEndBracketEnd > -1) {
                                localeName = localeName.substring(0, locationEndBracketEnd);
                            }
                            nameCom = nameLocal;
                        }
                        if (!UtilHelper.isBlank(localeName)) {
                            // return name local
                            return localeName;
                        } else {
                            // return name com
                            return nameCom;
                        }
                    } else {
                        // else return local name
                        return AstroDataLoader.getLocalizedObjectName(objectIndex);
                    }
                }
                // planet or moon
                if (AstroDataLoader.isPlanet(objectIndex) || AstroDataLoader.isMoon(objectIndex)) {
                    // id/common name
                    return AstroDataLoader.getLocalizedObjectName(objectIndex);
                }
                if (AstroDataLoader.isStar(objectIndex)) {
                    // id (HIP) or trivial name
                    String msString = String.format(Locale.getDefault(), "HIP %s", AstroDataLoader.getObjectID(objectIndex));
                    if (UtilHelper.isBlank(trivialName)) {
                        // return HIP id
                        return msString;
                    } else {
                        return trivialName;
                    }
                } else {
                    if (UtilHelper.isBlank(trivialName)) {
                        return AstroDataLoader.getLocalizedObjectName(objectIndex);
                    } else {
                        return trivialName;
                    }
                }
            }
            return null;
        }
    }

}
