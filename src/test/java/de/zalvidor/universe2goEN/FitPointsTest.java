/*
 * Feeds a synthetic magnetometer cloud to the compass fit and checks the compensation it stores.
 * The points lie on an ellipsoid with radii 30, 45 and 60, turned 30° about z and moved to (12,
 * −7, 20); the fit, reached by reflection, must recover that centre within 0.01 and a matrix that
 * pulls every centred point onto a sphere of radius 30.
 */
package de.zalvidor.universe2goEN;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import de.zalvidor.universe2goEN.tools.MatrixUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class FitPointsTest {

    @Test
    public void calibrationFindsCentreAndMapsEllipsoidOntoSphere() throws Exception {
        // raw magnetometer points: radii 30, 45, 60 turned 30° about z, centred at (12, -7, 20)
        int count = 400;
        float[][] points = new float[count][3];
        // A fixed seed makes the same 400 points on every run.
        Random random = new Random(1);
        double cos = Math.cos(Math.PI / 6), sin = Math.sin(Math.PI / 6);
        for (float[] p : points) {
            // u uniform in −1..1 and phi uniform in 0..2π give points spread evenly over the unit
            // sphere, with r = √(1 − u²) the radius of the circle at height u.
            double u = 2 * random.nextDouble() - 1, phi = 2 * Math.PI * random.nextDouble(), r = Math.sqrt(1 - u * u);
            double x = 30 * r * Math.cos(phi), y = 45 * r * Math.sin(phi);
            // Rotate (x, y) by 30° about z, then shift by the centre.
            p[0] = (float) (cos * x - sin * y + 12);
            p[1] = (float) (sin * x + cos * y - 7);
            p[2] = (float) (60 * u + 20);
        }

        Orientation orientation = Orientation.getInstance(RuntimeEnvironment.getApplication());
        // The fit method is private, so it is called through reflection with the point array and
        // its count.
        Method analyse = Orientation.class.getDeclaredMethod("analyseEllipsoidFitData", float[][].class, int.class);
        analyse.setAccessible(true);
        analyse.invoke(orientation, points, count);

        float[] center = staticArray("compensationCenter");
        float[] matrix = staticArray("compensationMatrix");
        assertArrayEquals(new float[]{12, -7, 20}, center, 0.01f);
        float[] fitted = new float[3];
        for (float[] p : points) {
            MatrixUtils.matrix3MultiplyVector3(matrix, new float[]{p[0] - center[0], p[1] - center[1], p[2] - center[2]}, fitted);
            // Every corrected point must be 30 from the origin, the ellipsoid's shortest radius,
            // within 0.01.
            assertEquals(30, Math.sqrt(fitted[0] * fitted[0] + fitted[1] * fitted[1] + fitted[2] * fitted[2]), 0.01);
        }
    }

    /**
     * Reads a private static array of Orientation; get(null) works because the field is static.
     */
    private static float[] staticArray(String name) throws Exception {
        Field field = Orientation.class.getDeclaredField(name);
        field.setAccessible(true);
        return (float[]) field.get(null);
    }
}
