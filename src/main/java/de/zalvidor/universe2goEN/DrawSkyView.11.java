package de.zalvidor.universe2goEN;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;
import de.zalvidor.universe2goEN.tools.MathHelper;
import de.zalvidor.universe2goEN.tools.SpeechHelper;
import de.zalvidor.universe2goEN.tools.ToneGenerator;
import de.zalvidor.universe2goEN.tools.UtilHelper;
import java.util.Locale;

public class DrawSkyView extends View implements
        AudioManager.AudioManagerCallback,
        SpeechHelper.SpeechHelperCallback,
        ToneGenerator.ToneGeneratorCallback {

    private int activeMode;

    class InfoFrame extends Drawable {

        private String getObjectInfoString(int objectId, boolean expert) {
            String result = null;
            if (objectId > 0) {
                String objectName = AstroDataLoader.getLocalizedTrivialName(objectId);
                if (AstroDataLoader.isSkyObject(objectId)) {
                    result = addLineToInfoString(result, objectName, "");
                }
                else if (AstroDataLoader.isComet(objectId)) {
                    String name = AstroDataLoader.getObjectName(objectId);
                    if (!UtilHelper.isBlank(name)) {
                        int index = name.indexOf("(");
                        String designatedName = "";
                        String discoverers = "";
                        if (index > -1) {
                            designatedName = name.substring(0, index);

                            discoverers = name.substring(index + 1);
                            index = discoverers.indexOf(")");
                            if (index > -1) {
                                discoverers = discoverers.substring(index);
                            }
                        }
                        else {
                            designatedName = name; }

                        if (!UtilHelper.isBlank(discoverers)) result = addLineToInfoString(result, designatedName, "");
                    }
                }
                else if (AstroDataLoader.isStar(objectId)) {
                    if (activeMode == 2) {
                        // add catalog name of star
                        if (!UtilHelper.isBlank(objectName)) {
                            result = addLineToInfoString(result, String.format(Locale.getDefault(), "HIP %s", AstroDataLoader.getObjectID(objectId)), "");
                        }
                    }
                }
                else {
                    if (AstroDataLoader.isPlanet(objectId) || AstroDataLoader.isMoon(objectId)) {
                        // no special naming rules
                    }
                    else {
                        if (!UtilHelper.isBlank(objectName)) {
                            objectName = AstroDataLoader.getObjectID(objectId);
                            result = addLineToInfoString(result, objectName, "");
                        }
                    }
                }
                float distance = getObjectFloat(objectId, 3);
                float magnitude = getObjectFloat(objectId, 4);
                float size = getObjectFloat(objectId, 5);
                float brightness = magnitude * size;
                if (AstroDataLoader.isSkyObject(objectId)) {
                    result = addLineToInfoString(result, AstroDataLoader.getSkyObjectTypeLocalizedName(objectId), "");
                    if (expert) {
                        result = addLineToInfoString(result, getObjectFloatAsString(objectId, 5), AstroDataLoader.getLocalizedString("FOV-SHORT"));
                    }
                    else {
                        float diameter = 0;
                        if (distance > 0 && size > 0) diameter = MathHelper.sinf(size / 60.0f) * distance * 9.461E06f;
                        if (diameter > 1E15f)
                            result = addLineToInfoString(result, String.format(Locale.getDefault(), "⊙: %.0f %sx%s", diameter * 1.0E-15f, AstroDataLoader.getLocalizedString("QUADRILLION"), AstroDataLoader.getLocalizedString("SUN")), "");
                        else if (diameter > 1E12f)
                            result = addLineToInfoString(result, String.format(Locale.getDefault(), "⊙: %.0f %sx%s", diameter * 1.0E-12f, AstroDataLoader.getLocalizedString("TRILLION"), AstroDataLoader.getLocalizedString("SUN")), "");
                        else if (diameter > 1E09f)
                            result = addLineToInfoString(result, String.format(Locale.getDefault(), "⊙: %.0f %sx%s", diameter * 1.0E-9f,  AstroDataLoader.getLocalizedString("BILLION"), AstroDataLoader.getLocalizedString("SUN")), "");
                        else if (diameter > 999999.9f)
                            result = addLineToInfoString(result, String.format(Locale.getDefault(), "⊙: %.0f %sx%s", diameter * 1.0E-6f, AstroDataLoader.getLocalizedString("MILLION"), AstroDataLoader.getLocalizedString("SUN")), "");
                        else if (diameter > 0)
                            result = addLineToInfoString(result, String.format(Locale.getDefault(), "⊙: %.0fx%s", diameter, AstroDataLoader.getLocalizedString("SUN")), "");
                    }
                }
                else {
                    result = addLineToInfoString(result, AstroDataLoader.getObjectTypeLocalizedName(objectId), "");
                }
                if (expert) {
                    if (distance > 0) {
                        result = addLineToInfoString(result,
                                (distance < 0.0000001f) ?
                                        String.format(Locale.getDefault(), "%.0f %s", 9.460731E12f * distance, AstroDataLoader.getLocalizedString("KM")) :
                                        (distance < 0.001f) ?
                                                String.format(Locale.getDefault(), "%.1f %s", 9.46073E06f * distance, AstroDataLoader.getLocalizedString("MKM")) :
                                                (distance < 10.0f) ?
                                                        String.format(Locale.getDefault(), "%.1f %s", distance, AstroDataLoader.getLocalizedString("LY")) :
                                                        (distance < 10000.0f) ?
                                                                String.format(Locale.getDefault(), "%.0f %s", distance, AstroDataLoader.getLocalizedString("LY")) :
                                                                (distance < 1000000.0f) ?
                                                                        String.format(Locale.getDefault(), "%.1f %s", 0.0003066079f * distance, AstroDataLoader.getLocalizedString("KPC")) :
                                                                        String.format(Locale.getDefault(), "%.1f %s", 3.066079e-07f * distance, AstroDataLoader.getLocalizedString("MPC")),
                                "DISTANCE-SHORT");
                    }
                    result = addLineToInfoString(result, getObjectFloatAsString(objectId, 4), "MAGNITUDE-SHORT");
                }
                else {
                    // distance as light travel time
                    if (distance > 0) {
                        result = addLineToInfoString(result,
                                (distance < 0.000000001f) ?
                                        String.format(Locale.getDefault(), "%.0f %s", 3.1536E10f * distance, AstroDataLoader.getLocalizedString("MILLISECONDS")) :
                                        (distance < 0.0000001f) ?
                                                String.format(Locale.getDefault(), "%.1f %s", 3.1536E07f * distance, AstroDataLoader.getLocalizedString("SECONDS")) :
                                                (distance < 0.0000005f) ?
                                                        String.format(Locale.getDefault(), "%.0f %s", 3.1536E07f * distance, AstroDataLoader.getLocalizedString("SECONDS")) :
                                                        (distance < 0.0001f) ?
                                                                String.format(Locale.getDefault(), "%.1f %s", 525600.0f * distance, AstroDataLoader.getLocalizedString("MINUTES")) :
                                                                (distance < 0.002f) ?
                                                                        String.format(Locale.getDefault(), "%.1f %s", 8760.0f * distance, AstroDataLoader.getLocalizedString("HOURS")) :
                                                                        (distance < 0.05f) ?
                                                                                String.format(Locale.getDefault(), "%.1f %s", 365.0f * distance, AstroDataLoader.getLocalizedString("DAYS")) :
                                                                                (distance < 10.0f) ?
                                                                                        String.format(Locale.getDefault(), "%.1f %s", distance, AstroDataLoader.getLocalizedString("YEARS")) :
                                                                                        (distance < 50000.0f) ?
                                                                                                String.format(Locale.getDefault(), "%.0f %s", distance, AstroDataLoader.getLocalizedString("YEARS")) :
                                                                                                (distance < 1000000000.0f) ?
                                                                                                        String.format(Locale.getDefault(), "%.1f %s", 0.000001f * distance, AstroDataLoader.getLocalizedString("MILLION_YEARS")) :
                                                                                                        String.format(Locale.getDefault(), "%.0f %s", distance * 0.000000001f, AstroDataLoader.getLocalizedString("BILLION_YEARS")),
                                "DISTANCE-LIGHT");
                    }
                    if (AstroDataLoader.isStar(objectId)) {
                        if (magnitude < 40.0f) {
                            result = addLineToInfoString(result,
                                    (magnitude < 3.0f) ?
                                            AstroDataLoader.getLocalizedString("CITY_SKY") :
                                            (magnitude < 4.0f) ?
                                                    AstroDataLoader.getLocalizedString("VILLAGE_SKY") :
                                                    (magnitude < 5.0f) ?
                                                            AstroDataLoader.getLocalizedString("RURAL_SKY") :
                                                            (magnitude < 6.5f) ?
                                                                    AstroDataLoader.getLocalizedString("DARK_SKY") :
                                                                    null, "");
                        }
                    }
                    else {
                        if (magnitude < 40.0f) {
                            result = addLineToInfoString(result,
                                    (magnitude < 6.0f) ?
                                            AstroDataLoader.getLocalizedString("NAKED_EYE") :
                                            ((magnitude < 8.0f && brightness < 400.0f && size > 1.0f) ?
                                                    AstroDataLoader.getLocalizedString("BINOCULAR") :
                                                    ((magnitude < 11.0f) ?
                                                            AstroDataLoader.getLocalizedString("TELESCOPE") :
                                                            AstroDataLoader.getLocalizedString("PHOTOGRAPHIC"))),
                                    "");
                        }
                    }
                }

                if (AstroDataLoader.isStar(objectId)) {
                    String spectralType = AstroDataLoader.getObjectSpectrum(objectId);
                    String sClass = spectralType.length() > 0 ? spectralType.substring(0,1) : "";

                    if (!UtilHelper.isBlank(sClass)) {
                        String sLuminosity = "";
                        String sColor = "";

                        float temperature = 0;
                        if (UtilHelper.compare(sClass, "O")) { sLuminosity = getLuminosityType(spectralType); if (sLuminosity == null) sLuminosity = "HYPERGIANT"; sColor = "BLUE"; temperature = 40000.0f; }
                        else if (UtilHelper.compare(sClass, "B")) { sLuminosity = getLuminosityType(spectralType); sColor = "BLUE"; temperature = 20000.0f; }
                        else if (UtilHelper.compare(sClass, "A")) { sLuminosity = getLuminosityType(spectralType); sColor = "WHITE"; temperature = 8500.0f; }
                        else if (UtilHelper.compare(sClass, "F")) { sLuminosity = getLuminosityType(spectralType); sColor = "YELLOW"; temperature = 6600.0f; }
                        else if (UtilHelper.compare(sClass, "G")) { sLuminosity = getLuminosityType(spectralType); if (sLuminosity == null) sLuminosity = "MAINSTAR"; sColor = "YELLOW"; temperature = 5500.0f; }
                        else if (UtilHelper.compare(sClass, "K")) { sLuminosity = getLuminosityType(spectralType); sColor = "RED"; temperature = 4200.0f; }
                        else if (UtilHelper.compare(sClass, "M")) { sLuminosity = getLuminosityType(spectralType); sColor = "RED"; temperature = 2800.0f; }
                        else if (UtilHelper.compare(sClass, "L")) { sLuminosity = "DWARF"; sColor = "BROWN"; temperature = 1700.0f; }
                        else if (UtilHelper.compare(sClass, "T")) { sLuminosity = "DWARF"; sColor = "BROWN"; temperature = 1000.0f; }
                        else if (UtilHelper.compare(sClass, "Y")) { sLuminosity = "DWARF"; sColor = "INFRARED"; temperature = 400.0f; }
                        else if (UtilHelper.compare(sClass, "R")) { sLuminosity = "GIANT"; sColor = "RED"; temperature = 1700.0f; }
                        else if (UtilHelper.compare(sClass, "N")) { sLuminosity = "GIANT"; sColor = "RED"; temperature = 2800.0f; }
                        else if (UtilHelper.compare(sClass, "S")) { sLuminosity = "GIANT"; sColor = "RED"; temperature = 2400.0f; }

                        float starRadius = AstroDataLoader.getObjectStarSize(objectId);

                        if (starRadius == 0.0f && temperature > 0.0f) {
                            // estimate radius in solar radii from luminosity and temperature, rounded to one significant digit
                            float radius = (float)(MathHelper.sqrtf(MathHelper.pow(10, ((4.8f - (magnitude - 5.0f * MathHelper.log10(distance / 32.615f))) / 2.5f)) * 3.85E26f / (MathHelper.pow(temperature, 4.0f) * 7.126389e-07f)) / 6.96E08f);
                            int exponent2 = (int)MathHelper.floor(MathHelper.log10(radius)) + 1;
                            starRadius = MathHelper.round(10.0f * radius / MathHelper.pow(10, exponent2)) * MathHelper.pow(10, exponent2) * 0.1f;
                        }
                        if (expert) {
                            result = addLineToInfoString(result, spectralType, AstroDataLoader.getLocalizedString("SPECTRAL-TYPE-SHORT"));
                        }
                        else {
                            if (!UtilHelper.isBlank(sLuminosity)) {
                                result = addLineToInfoString(result, AstroDataLoader.getLocalizedString(sColor) + " " + AstroDataLoader.getLocalizedString(sLuminosity), "");
                            }
                            if (starRadius > 0) {
                                result = addLineToInfoString(result, String.format(Locale.getDefault(), "⊙: %.0fx%s", starRadius, AstroDataLoader.getLocalizedString("SUN")), "");
                            }
                        }
                    }
                }
            }
            return result;
        }

        private String getLuminosityType(String spectralType) {
            if (UtilHelper.isBlank(spectralType)) return null;
            int start = 2;
            if (spectralType.length() >= 3 && UtilHelper.compare(spectralType.substring(2, 3), ".")) start = 4;
            String type = spectralType.length() >= (start + 3) ? spectralType.substring(start, start + 3) : "";
            if (UtilHelper.compare(type, "III")) return "GIANT";
            if (UtilHelper.compare(type, "VII")) return "WHITE_DWARF";
            if (spectralType.length() >= (start + 2)) type = spectralType.substring(start, start + 2);
            if (UtilHelper.compare(type, "II")) return "GIANT";
            if (UtilHelper.compare(type, "IV")) return "SUBGIANT";
            if (UtilHelper.compare(type, "Ia")) return "SUPERGIANT";
            if (UtilHelper.compare(type, "Ib")) return "SUPERGIANT";
            if (spectralType.length() >= (start + 1)) type = spectralType.substring(start, start + 1);
            if (UtilHelper.compare(type, "I")) return "HYPERGIANT";
            if (UtilHelper.compare(type, "V")) return "DWARF";
            return null;
        }

        private String addLineToInfoString(String infoString, String sInfo, String parameter) {
            String result = infoString;
            if (!UtilHelper.isBlank(sInfo)) {
                String dl = !UtilHelper.isBlank(infoString) ? String.format(Locale.getDefault(), "%s\n", infoString) : "";
                if (!UtilHelper.isBlank(parameter))
                    result = String.format(Locale.getDefault(), "%s%s: %s", dl, AstroDataLoader.getLocalizedString(parameter), sInfo);
                else
                    result = String.format(Locale.getDefault(), "%s%s", dl, sInfo);
            }
            return result;
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

}
