/*
 * Gives float-precision wrappers around java.lang.Math and float copies of common constants, so
 * float-based callers need no casts of their own. Most methods pass their arguments to Math and
 * narrow the double result to float. There is no shared state and no required call order.
 */
package de.zalvidor.universe2goEN.tools;

public class MathHelper {
    public static final float M_1_PI  = (float) (1.0/Math.PI);
    public static final float M_2_PI = (float)  (2.0 * (1.0 / Math.PI));
    public static final float M_2_SQRTPI = (float) (2.0 * Math.sqrt (1.0 / Math.PI));
    public static final float M_E        = (float)(Math.E);
    public static final float M_LN2      = (float)(Math.log(2));
    public static final float M_LN10     = (float)(2.30258509299404568401);
    public static final float M_LOG2E    = (float)(1.0 / Math.log(2));
    public static final float M_LOG10E   = (float)(1.0 / Math.log(10));
    public static final float M_PI       = (float)(Math.PI);
    public static final float M_PI_2     = (float)(Math.PI * 0.5);
    public static final float M_PI_4     = (float)(Math.PI * 0.25);
    public static final float M_SQRT1_2  = (float)(Math.sqrt (0.5));
    public static final float M_SQRT2    = (float)(Math.sqrt (2.0));
    /**
     * pi/180 as a float; the next constant is one tenth of it.
     */
    public static final float ONE_DEGREE_RAD = 0.017453292F;
    public static final float ONE_TENTH_OF_A_DEGREE_RAD = 0.0017453292F;

	public static float sqrtf(float n) {
		return (float)Math.sqrt(n);
	}
	
	public static float cbrtf(float n) {
		return (float)Math.cbrt(n);
	}
	
	public static float cosf(float n) {
		return (float)Math.cos(n);
	}
	
	public static float sinf(float n) {
		return (float)Math.sin(n);
	}
	
	public static float acosf(float n) {
		return (float)Math.acos(n);
	}
	
	public static float asinf(float n) {
		return (float)Math.asin(n);
	}
	
	public static float fabs(float n) {
		return Math.abs(n);
	}
	
	public static float atan2f(float n, float q) {
		return (float)Math.atan2(n, q);
	}
	
	public static float atanf(float n) {
		return (float)Math.atan(n);
	}
	
	/**
	 * Math.round(float) already returns int and rounds halves upward, so 2.5f gives 3 and -2.5f
	 * gives -2.
	 */
	public static int round(float n) {
		return Math.round(n);
	}
	
	/**
	 * Math.round(double) returns long, so the result is cast down to int.
	 */
	public static int round(double n) {
		return (int)Math.round(n);
	}

	public static int abs(int n) {
		return Math.abs(n);
	}
	
	public static int MIN(int n, int q) {
		return Math.min(n, q);
	}
	
	public static float MIN(float n, float q) {
		return Math.min(n, q);
	}
	
	public static int MAX(int n, int q) {
		return Math.max(n, q);
	}

	public static float MAX(float n, float q) {
		return Math.max(n, q);
	}
	
	public static float log10(float n) {
		return (float)Math.log10(n);
	}
	
	public static float pow(float n, float q) {
		return (float)Math.pow(n, q);
	}

	public static float floor(float n) {
		return (float)Math.floor(n);
	}
	
	/**
	 * Divides twice by 1024 for mebibytes, then rounds to two decimals via the ×100 step: 1572864
	 * bytes gives 1.5, then 150.0, then "1.5".
	 */
	public static String fileSize(double bytes) {
	    double n = bytes / 1024 / 1024;
	    n = Math.round(n * 100);

	    return String.valueOf(n / 100);
	}

	/**
	 * Java's % on floats keeps the dividend's sign, so -5.5f % 2 gives -1.5f.
	 */
	public static float fmodf(float n, float modulo) {
		return n % modulo;
	}

	/**
	 * Works entirely in float using M_PI, so passing M_PI returns 180 within float rounding.
	 */
	public static float toDegrees(float n) {
		return 180 * n / MathHelper.M_PI;
	}

	public static float toRadians(float n) {
		return M_PI * n / 180;
	}
}
