package de.zalvidor.universe2goEN.tools;

/**
 * 3x3 matrices are flat float[9] arrays in column-major order: row r, column c sits at index r +
 * c*3, so m[3] is row 0, column 1. Quaternions are float[4] laid out as {x, y, z, w}.
 */
public class MatrixUtils {

	
	/**
	 * Shared scratch arrays for the out-parameter quaternion rotations and
	 * rotationMatrix4YAxisAtYaw. Those methods are not reentrant, and calls from several threads
	 * at once overwrite each other's intermediate values.
	 */
	private static final float[] tmpQuat = new float[4];
	private static final float[] tmpQuat1 = new float[4];
	private static final float[] tmpQuat2 = new float[4];
	private static final float[] tmpQuat3 = new float[4];
	
	private static final float[] tmpVec3 = new float[3];
	
	/**
	 * Constant unit axes shared by every caller; they must never be written.
	 */
	private static final float[] xVector = new float[] {1,0,0};
	private static final float[] zVector = new float[] {0,0,1};
	
	/**
	 * Only indices 0 and 1 are ever written, by vector2DRotation, so index 2 stays 0.
	 */
	private static final float[] yawXYVector = new float[3];

	/**
	 * normalizes a 3D vector in place
	 * @param v
	 */
	public static void vector3Normalize(float[] v) {
		// A zero-length vector gives 1/0 here and turns every component into NaN.
		float scalar = 1.0f / vector3Length(v);
		v[0] *= scalar;
		v[1] *= scalar;
		v[2] *= scalar;
	}
	
	/**
	 * adds two vectors
	 * @param v
	 * @param u
	 * @return the sum vector
	 */
	public static float[] vector3Add(float[] v, float[] u) {
		return new float[] {
				v[0] + u[0],
				v[1] + u[1],
				v[2] + u[2]
		};
	}
	
	public static float vector3Length(float[] v) {
		return (float)Math.sqrt(v[0]*v[0]+v[1]*v[1]+v[2]*v[2]);
	}
	 
	public static float vector3LengthSquared(float x, float y, float z) {
		return x*x+y*y+z*z;
	}
	
	public static float vector3LengthSquared(float[] v) {
		return v[0]*v[0]+v[1]*v[1]+v[2]*v[2];
	}
	
	public static float vector3DotProduct(float[] p, float[] p2)
	{
		 return p[0]*p2[0]+p[1]*p2[1]+p[2]*p2[2];
	}
	
	/**
	 * two vectors (left,right) result in a vector that is perpendicular to both
	 * @param l left
	 * @param r right side
	 * @return the normal of left and right
	 */
	public static float[] vector3CrossProduct(float[] l, float[] r) {
		return new float[] {
				l[1]*r[2]-l[2]*r[1],
				l[2]*r[0]-l[0]*r[2],
				l[0]*r[1]-l[1]*r[0]
		};
	}
	
	public static void vector3CrossProduct(float[] l, float[] r, float[] result) {
		
		result[0] = l[1]*r[2]-l[2]*r[1];
		result[1] = l[2]*r[0]-l[0]*r[2];
		result[2] = l[0]*r[1]-l[1]*r[0];
	}
	
	/**
	 * rotates the given 2D vector p by the given angle
	 * @param angle angle in radians
	 * @param p
	 * @param vector2DRotatedResult
	 */
	public static void vector2DRotation(float angle,float[] p, float[] vector2DRotatedResult)
	{
		float cos = (float) Math.cos(angle);
		float sin = (float) Math.sin(angle);
		// Copying both inputs first lets the result array be p itself.
		float px = p[0];
		float py = p[1];
		vector2DRotatedResult[0] = px*cos - py*sin;
		vector2DRotatedResult[1] = px*sin + py*cos;
	}
	
	
	/**
	 * gives the squared distance between the two 2D points
	 * @param v1
	 * @param v2
	 * @return the squared distance between the two plain points ( 2 dimension only)
	 */
	public static float vector2DistanceSquared(float[] v1, float[] v2)
	{
		return (v1[0]-v2[0])*(v1[0]-v2[0])+(v1[1]-v2[1])*(v1[1]-v2[1]);
	}
	
	
	public static float dotProduct(float[] a, float[] b) {
		return a[0]*b[0]+a[1]*b[1]+a[2]*b[2];
	}
	
	
	/**
	 * multiply two 3x3 matrices
	 * @param a
	 * @param b
	 * @return the product a*b
	 */
	public static float[] matrixMultiply(float[] a, float[] b) {
		return new float[] { 
				a[0]*b[0] + a[3]*b[1] + a[6]*b[2],
				a[1]*b[0] + a[4]*b[1] + a[7]*b[2],
				a[2]*b[0] + a[5]*b[1] + a[8]*b[2],
				a[0]*b[3] + a[3]*b[4] + a[6]*b[5],
				a[1]*b[3] + a[4]*b[4] + a[7]*b[5],
				a[2]*b[3] + a[5]*b[4] + a[8]*b[5],
				a[0]*b[6] + a[3]*b[7] + a[6]*b[8],
				a[1]*b[6] + a[4]*b[7] + a[7]*b[8],
				a[2]*b[6] + a[5]*b[7] + a[8]*b[8]
		};
	}
	
	/**
	 * dest must not be a or b, because dest[0] is written before a[0] and b[0] are read for later
	 * entries.
	 */
	public static void matrixMultiply(float[] a, float[] b, float[] dest) {
		dest[0] = a[0]*b[0] + a[3]*b[1] + a[6]*b[2];
		dest[1] = a[1]*b[0] + a[4]*b[1] + a[7]*b[2];
		dest[2] = a[2]*b[0] + a[5]*b[1] + a[8]*b[2];
		dest[3] = a[0]*b[3] + a[3]*b[4] + a[6]*b[5];
		dest[4] = a[1]*b[3] + a[4]*b[4] + a[7]*b[5];
		dest[5] = a[2]*b[3] + a[5]*b[4] + a[8]*b[5];
		dest[6] = a[0]*b[6] + a[3]*b[7] + a[6]*b[8];
		dest[7] = a[1]*b[6] + a[4]*b[7] + a[7]*b[8];
		dest[8] = a[2]*b[6] + a[5]*b[7] + a[8]*b[8];
	}
	
	/**
	 * each element of the matrix scalared with s
	 * @param m
	 * @param s
	 * @param matrixReturn receives each element of matrix m multiplied by s
	 */
	public static void matrix3Scale(float[] m, float s, float[] matrixReturn) {
		matrixReturn[0] = m[0]*s;
		matrixReturn[1] = m[1]*s;
		matrixReturn[2] = m[2]*s;
		matrixReturn[3] = m[3]*s;
		matrixReturn[4] = m[4]*s;
		matrixReturn[5] = m[5]*s;
		matrixReturn[6] = m[6]*s;
		matrixReturn[7] = m[7]*s;
		matrixReturn[8] = m[8]*s;
	}
	
	
	/**
	 * rows and frames exchanged
	 * @param m
	 * @param matrixTransposedReturn receives m with frames instead of its rows
	 */
	public static void matrix3Transpose(float[] m, float[] matrixTransposedReturn) {
		// The output must differ from m: index 1 takes m[3] before index 3 reads m[1].
		matrixTransposedReturn[0] = m[0];
		matrixTransposedReturn[1] = m[3];
		matrixTransposedReturn[2] = m[6];
		matrixTransposedReturn[3] = m[1];
		matrixTransposedReturn[4] = m[4];
		matrixTransposedReturn[5] = m[7];
		matrixTransposedReturn[6] = m[2];
		matrixTransposedReturn[7] = m[5];
		matrixTransposedReturn[8] = m[8];
	}

	/**
	 * sets the matrix to unity matrix { 1,0,0, 0,1,0, 0,0,1 }
	 * @param m
	 */
	public static void initUnityMatrix(float[] m) {
		m[0] = 1;m[1] = 0;m[2] = 0;m[3] = 0;m[4] = 1;m[5] = 0;m[6] = 0;m[7] = 0;m[8] = 1;
	}

	/**
	 * determinant of a matrix without row n and frame m of matrix
	 * @param n row index of minor part to determine the determinant 
	 * @param m frame index of minor part to determine the determinant
	 * @param matrix
	 * @return the determinant of the sub-matrix of matrix where row n and frame m had been removed
	 */
	public static float determinantOfMinor(int n, int m, float[] matrix) {
		// m1 and m3 are the two column indices left after dropping column m, in ascending order;
		// n1 and n3 do the same for rows. For example, m = 1 gives 0 and 2, and m = 2 gives 0 and
		// 1.
		int m1 = m==0?1:0, m3=m==2?1:2,     n1 = n==0?1:0, n3=n==2?1:2;
		return matrix[n1+m1*3]*matrix[n3+m3*3] - matrix[n1+m3*3]*matrix[n3+m1*3];
	}
	
	/**
	 * determinant of matrix m
	 * @param m
	 * @return
	 */
	public static float determinant(float[] m) {
		// Cofactor expansion along row 0 with signs +, -, +.
		return m[0+0*3]*determinantOfMinor(0, 0, m) - m[0+1*3]*determinantOfMinor(0, 1, m) + m[0+2*3]*determinantOfMinor(0, 2, m);
	}

	/**
	 * inverse of matrix m
	 * @param m
	 * @return false if m is not invertible, the output is then set to the unity matrix
	 */
	public static boolean invertMatrix(float[] m, float[] matrixOut) {
		float D = determinant(m);
		// Determinants below 0.001 in magnitude count as singular, even when the matrix is
		// invertible in exact arithmetic.
		if (Math.abs(D) < 0.001) {
			initUnityMatrix(matrixOut);
			return false;	
		}
		float invD = 1.0f / D;
		for (int M=0; M<3; M++) for (int n=0;n<3;n++) {
			// Output row M, column n takes the minor at row n, column M, so the result is the
			// transposed cofactor matrix. m is read on every pass, so matrixOut must not be m.
			// Example: diag(2,4,5) has D = 40, and matrixOut[0] = 4*5/40 = 0.5.
			matrixOut[M+n*3] = determinantOfMinor(n, M, m) * invD;
			if (1 == (M+n)%2) {
				matrixOut[M+n*3] = -matrixOut[M+n*3];
			}
		}
		return true;
	}
	
	/**
	 * The result is |pA| times the true distance from pPoint to the line through the origin along
	 * pA. For example, pA = (2,0) and point (0,3) give 6 = 2*3. Values can only be compared for
	 * the same pA.
	 */
	public static float distancePointToLineRelative(float[] pA, float[] pPoint) {
		//the result is not divided by the line length, so it is only relative. Enough for comparisons.
		return Math.abs(-pPoint[1]*pA[0] + pPoint[0]*pA[1]);
	}
	
	
	/**
	 * distance between the line through the origin with direction p2 and the point (px, py)
	 * @param px
	 * @param py
	 * @param p2
	 * @return distance point to line
	 */
	public static float distancePointToLineRelative(float px, float py, float[] p2) {
		//the result is not divided by the line length, so it is only relative. Enough for comparisons.
		return Math.abs(-p2[1]*px + p2[0]*py);
	}

	
	/**
	 * 
	 * @param p1
	 * @param p2
	 * @return distance of line to center
	 */
	public static float distanceLineToCenter(float[] p1, float[] p2) {
		float x1 = p1[0];
		float y1 = p1[1];
		float dx = p2[0] - x1;
		float dy = p2[1] - y1;
		float lambda,x,y;
		// Both branches compute lambda = -(d.p1)/|d|^2, the foot of the perpendicular from the
		// origin onto p1 + lambda*d. Example: p1 = (-1,1), p2 = (1,1) gives lambda = 0.5, foot
		// (0,1) and distance 1.
		if ( -dy != 0 ) {
			//schnitt mit hoeheren Achsen
			lambda = (dx*x1+dy*y1)/(-dy*dy-dx*dx);
		} else if ( dx == 0 ) {
			// p1 equals p2, so there is no direction and the endpoint distance is used.
			return Math.min(vector2Length(p1), vector2Length(p2));
		} else {
			//= schnitt mit x-achse
			lambda = ( -dy*y1-dx*x1)/(dx*dx+dy*dy);
		}
		x = lambda*dx+x1;
		y = lambda*dy+y1;
		float distanceToLine = vector2Length(new float[] {x,y});
		// Because |lambda*d| = lambda*|d|, this holds exactly for 0 < lambda < 1, meaning the foot
		// lies inside the segment. Otherwise the nearer endpoint gives the distance.
		if ( lambda > 0 && vector2Length(new float[] {x-x1, y-y1}) < vector2Length(new float[] {dx,dy})) {
			return distanceToLine;
		} else {
			return Math.min(vector2Length(p1), vector2Length(p2));
		}
	}

	public static float vector2Length(float[] p) {
		return (float)Math.sqrt(p[0]*p[0]+p[1]*p[1]);
	}
	
	public static float vector2LengthSquared(float[] p) {
		return (p[0]*p[0]+p[1]*p[1]);
	}

	/**
	 * multiply a n*1 vector with matrix 3x3 -> vector_new = matrix * vector 
	 * @param m
	 * @param v
	 * @param newVector calculated vector will be put into this vector
	 */
	public static void matrix3MultiplyVector3(float[] m,float[] v, float[] newVector) {
		// Row i of m is m[i], m[i+3], m[i+6]. newVector must not be v, because v[0] is read again
		// after newVector[0] is written.
		newVector[0] = m[0*3+0]*v[0] + m[1*3+0]*v[1] + m[2*3+0] * v[2];
		newVector[1] = m[0*3+1]*v[0] + m[1*3+1]*v[1] + m[2*3+1] * v[2];
		newVector[2] = m[0*3+2]*v[0] + m[1*3+2]*v[1] + m[2*3+2] * v[2];
	}

	/**
	 * multiply a n*1 vector with matrix 3x3 -> vector_new = matrix * vector
	 * @param m
	 * @param x
	 * @param y
	 * @param z
	 * @param newVector calculated vector will be put into this vector
	 */
	public static void matrix3MultiplyVector33(float[] m, float x,float y,float z, float[] newVector) {
		newVector[0] = m[0*3+0]*x + m[1*3+0]*y + m[2*3+0] * z;
		newVector[1] = m[0*3+1]*x + m[1*3+1]*y + m[2*3+1] * z;
		newVector[2] = m[0*3+2]*x + m[1*3+2]*y + m[2*3+2] * z;
	}

	/**
	 * 
	 * @param pQuatIn for example QL1
	 * @param p1
	 * @return p1 rotated by quaternion QL1
	 */
	public static float[] quaternionRotateVector3(float[] pQuatIn, float[] p1) {
		// This local hides the static tmpQuat, so this overload uses no shared scratch. Using the
		// inverse rather than the conjugate keeps q*v*q^-1 correct for non-unit q.
		float[] tmpQuat = quaternionMultiply(quaternionMultiply(pQuatIn, new float[] {p1[0], p1[1], p1[2], 0}),quaternionInvert(pQuatIn));
		return new float[] {tmpQuat[0], tmpQuat[1], tmpQuat[2]};
	}
	
	/**
	 * 
	 * @param pQuatIn for example QL1
	 * @param p1
	 * @param vecOut receives p1 rotated by quaternion QL1
	 */
	public static void quaternionRotateVector3(float[] pQuatIn, float[] p1, float[] vecOut) {
		// p1 is copied before anything is written, so vecOut may be the same array as p1.
		tmpQuat3[0] = p1[0];
		tmpQuat3[1] = p1[1];
		tmpQuat3[2] = p1[2];
		tmpQuat3[3] = 0;
		quaternionMultiply(pQuatIn, tmpQuat3, tmpQuat1);
		quaternionInvert(pQuatIn, tmpQuat2);
		quaternionMultiply(tmpQuat1,tmpQuat2, tmpQuat);
		vecOut[0] = tmpQuat[0];
		vecOut[1] = tmpQuat[1];
		vecOut[2] = tmpQuat[2];
	}

	/**
	 * 
	 * @param pQuatIn for example QL1
	 * @param x
	 * @param y
	 * @param z
	 * @param vecOut receives (x,y,z) rotated by quaternion QL1
	 */
	public static void quaternionRotateVector3(float[] pQuatIn, float x, float y, float z, float[] vecOut) {
		tmpQuat3[0] = x;
		tmpQuat3[1] = y;
		tmpQuat3[2] = z;
		tmpQuat3[3] = 0;
		quaternionMultiply(pQuatIn, tmpQuat3, tmpQuat1);
		quaternionInvert(pQuatIn, tmpQuat2);
		quaternionMultiply(tmpQuat1,tmpQuat2, tmpQuat);
		vecOut[0] = tmpQuat[0];
		vecOut[1] = tmpQuat[1];
		vecOut[2] = tmpQuat[2];
	}
	
	
	public static float[] quaternionMultiply(float[] p1, float[] p2) {
		return new float[] {
			p1[3]*p2[0] + p1[0]*p2[3] + p1[1]*p2[2] - p1[2]*p2[1], //x = aw * bx + ax * bw + ay * bz - az * by;
			p1[3]*p2[1] + p1[1]*p2[3] + p1[2]*p2[0] - p1[0]*p2[2], //y = aw * by + ay * bw + az * bx - ax * bz;
			p1[3]*p2[2] + p1[2]*p2[3] + p1[0]*p2[1] - p1[1]*p2[0], //z = aw * bz + az * bw + ax * by - ay * bx;
			p1[3]*p2[3] - p1[0]*p2[0] - p1[1]*p2[1] - p1[2]*p2[2] //w = aw * bw - ax * bx - ay * by - az * bz;
		};
	}
	
	
	/**
	 * quatOut must not be p1 or p2, because quatOut[0] is written before p1[0] and p2[0] are read
	 * again.
	 */
	public static void quaternionMultiply(float[] p1, float[] p2, float[] quatOut) {
		quatOut[0] =  p1[3]*p2[0] + p1[0]*p2[3] + p1[1]*p2[2] - p1[2]*p2[1]; //x = aw * bx + ax * bw + ay * bz - az * by;
		quatOut[1] =  p1[3]*p2[1] + p1[1]*p2[3] + p1[2]*p2[0] - p1[0]*p2[2]; //y = aw * by + ay * bw + az * bx - ax * bz;
		quatOut[2] =  p1[3]*p2[2] + p1[2]*p2[3] + p1[0]*p2[1] - p1[1]*p2[0]; //z = aw * bz + az * bw + ax * by - ay * bx;
		quatOut[3] =  p1[3]*p2[3] - p1[0]*p2[0] - p1[1]*p2[1] - p1[2]*p2[2]; //w = aw * bw - ax * bx - ay * by - az * bz;
	}
	
	/**
	 * 
	 * @param q for example QL6
	 * @return inverse of q
	 */
	public static float[] quaternionInvert(float[] q) {
		float qx = q[0];
		float qy = q[1];
		float qz = q[2];
		float qw = q[3];
		// The inverse is the conjugate divided by the squared norm, so (0,0,0,2) gives
		// (0,0,0,0.5). A zero quaternion gives Infinity and NaN components.
		float norme = 1/(qx*qx + qy*qy + qz*qz + qw*qw);
		return new float[] {
				-qx * norme, -qy * norme, -qz * norme, qw * norme
		};
	}

	
	public static void quaternionInvert(float[] q, float[] quatOut) {
		float qx = q[0];
		float qy = q[1];
		float qz = q[2];
		float qw = q[3];
		float norme = 1/(qx*qx + qy*qy + qz*qz + qw*qw);
		quatOut[0] = -qx * norme;
		quatOut[1] = -qy * norme;
		quatOut[2] = -qz * norme;
		quatOut[3] = qw * norme;
	}
	
	
	public static void quaternion2matrix(float[] q, float[] mat) {
		// The diagonal uses 2w^2-1+2x^2, which equals 1-2y^2-2z^2 only for a unit quaternion, so q
		// must be normalised first. The output is column-major, so mat[1] is row 1, column 0.
		mat[0] = 2*q[3]*q[3]-1 + 2*q[0]*q[0];
		mat[1] = 2* ( q[0]*q[1] + q[3]*q[2] );
		mat[2] = 2* ( q[0]*q[2] - q[3]*q[1] );
		
		mat[3] = 2* ( q[0]*q[1] - q[3]*q[2] );
		mat[4] = 2*q[3]*q[3]-1 + 2*q[1]*q[1];
		mat[5] = 2* ( q[1]*q[2] + q[3]*q[0] );
		
		mat[6] = 2* ( q[0]*q[2] + q[3]*q[1] );
		mat[7] = 2* ( q[1]*q[2] - q[3]*q[0] );
		mat[8] = 2*q[3]*q[3]-1 + 2*q[2]*q[2];
	}


	/**
	 * 
	 * @param qQuatIn
	 * @param oRPYValue receives [0]=yaw, [1]=pitch, [2]=roll in radians
	 */
	public static void quaternion2ypr(float[] qQuatIn, float[] oRPYValue) {
		// These are entries of quaternion2matrix: x_s = mat[3], y_s = mat[7], y_c = mat[8], z_s =
		// mat[6], and the yaw denominator is mat[0]. So this gives the same angles as matrix2ypr
		// on that matrix.
		float x_s = 2* ( qQuatIn[0]*qQuatIn[1] - qQuatIn[3]*qQuatIn[2] );
		float y_s = 2*(qQuatIn[1]*qQuatIn[2] - qQuatIn[0]*qQuatIn[3]);
		float y_c = 2*qQuatIn[3]*qQuatIn[3]-1 + 2*qQuatIn[2]*qQuatIn[2];
		float z_s = 2* ( qQuatIn[0]*qQuatIn[2] + qQuatIn[3]*qQuatIn[1] );
		oRPYValue[2] = (float) Math.atan2(y_s, y_c); 
		// -atan(s/sqrt(1-s^2)) equals -asin(s). s = 1 gives a pitch of -pi/2, and rounding that
		// pushes |s| above 1 makes the square root NaN.
		oRPYValue[1] = (float) -Math.atan(z_s / Math.sqrt(1.0 - z_s*z_s)); 
		oRPYValue[0] = (float) Math.atan2(x_s, 2*qQuatIn[3]*qQuatIn[3]-1 + 2*qQuatIn[0]*qQuatIn[0]);
	}
	
	
	/**
	 * 
	 * @param Mconv
	 * @param oRPYValue receives [0]=yaw, [1]=pitch, [2]=roll in radians
	 */
	public static void matrix2ypr(float[] Mconv, float[] oRPYValue) {
		// This inverts ypr2matrix. m[7]/m[8] is tan(roll), m[6] is -sin(pitch) and m[3]/m[0] is
		// tan(yaw). The angles come back unchanged only while pitch lies strictly between -pi/2
		// and pi/2.
		oRPYValue[2] = (float) Math.atan2(Mconv[7], Mconv[8]);
		oRPYValue[1] = (float) -Math.atan(Mconv[6] / Math.sqrt(1.0 - Mconv[6]
				* Mconv[6]));
		oRPYValue[0] = (float) Math.atan2(Mconv[3], Mconv[0]);
	}

	/**
	 * of euler angles z,y,x / oriented by universes axis perspective
	 * @param ypr
	 * @param m
	 */
	public static void ypr2matrix(float[] ypr, float[] m) {
		float cosAlpha = (float)Math.cos(ypr[0]);
		float cosBeta = (float)Math.cos(ypr[1]);
		float cosGamma = (float)Math.cos(ypr[2]);
		float sinAlpha = (float)Math.sin(ypr[0]);
		float sinBeta = (float)Math.sin(ypr[1]);
		float sinGamma = (float)Math.sin(ypr[2]);
		// Entries are laid out row by row: index i holds row i/3, column i%3 of
		// Rz(yaw)*Ry(pitch)*Rx(roll). This is the transpose of the column-major order that
		// matrixMultiply and quaternion2matrix use.
		m[0]   = (cosAlpha * cosBeta);
		m[1]   = (cosAlpha * sinBeta * sinGamma) - (sinAlpha * cosGamma);
		m[2]   = (cosAlpha * sinBeta * cosGamma) + (sinAlpha * sinGamma);
		m[3]   = (sinAlpha * cosBeta);
		m[4]   = (sinAlpha * sinBeta * sinGamma) + (cosAlpha * cosGamma);
		m[5]   = (sinAlpha * sinBeta * cosGamma) - (cosAlpha * sinGamma);
		m[6]   = (-sinBeta);
		m[7]    = (cosBeta * sinGamma);
		m[8]    = (cosBeta * cosGamma);
	}
	
	/**
	 * of euler angles z,y,x / oriented by universes axis perspective
	 * @param ypr
	 * @param quatnew
	 */
	 public static void ypr2quaternion(float[] ypr, float[] quatnew) {
	        // Basically we create 3 quaternions, one for pitch, one for yaw, 
		    // one for roll
	        // and multiply those together.
	        // the calculation below does the same, just shorter 

		 double Cy = Math.cos(ypr[0] * 0.5);
		 // Index 0 is yaw, 1 is pitch and 2 is roll. The product of the three half-angle rotations
		 // has unit length.
		 double Sy = Math.sin(ypr[0] * 0.5);
		 double Cp = Math.cos(ypr[1] * 0.5);
		 double Sp = Math.sin(ypr[1] * 0.5);
		 double Cr = Math.cos(ypr[2] * 0.5);
		 double Sr = Math.sin(ypr[2] * 0.5);

		 quatnew[3] = (float)(Cy * Cp * Cr + Sy * Sp * Sr);
		 quatnew[0] = (float)(Sr * Cp * Cy - Cr * Sp * Sy);
		 quatnew[1] = (float)(Cr * Sp * Cy + Sr * Cp * Sy);
		 quatnew[2] = (float)(Sy * Cp * Cr - Cy * Sp * Sr);
	 }

	/**
	 * conjugate of a quaternion (x, y, z negated)
	 * @param quat
	 * @param result
	 */
	private static void quaternionConjugate(float[] quat, float[] result) {
		result[0] = -quat[0];
		result[1] = -quat[1];
		result[2] = -quat[2];
		result[3] = quat[3];
	}

  /**
   * System.arraycopy throws IndexOutOfBoundsException if either array is shorter than length, for
   * example 9 for a matrix.
   */
  public static void copyMatrix(float[] source, float[] destination, int length) {
	  System.arraycopy(source,0,destination,0,length);
  }

	public static void rotationMatrix4XAxisWithAngle(float angle, float[] rotationMatrix) {
		float cos = (float)Math.cos(angle);
		float sin = (float)Math.sin(angle);
		rotationMatrix[0] = 1;     rotationMatrix[1] = 0;         rotationMatrix[2] = 0;
		rotationMatrix[3] = 0;     rotationMatrix[4] = cos;       rotationMatrix[5] = sin;
		rotationMatrix[6] = 0;     rotationMatrix[7] = -sin;      rotationMatrix[8] = cos;
	}

	/**
	 * 
	 * @param angleXAxisRotationFromBtoA   - xAxisAngel = AngleFrameA + angleXAxisRotationFromBtoA = AngleFrameB
	 * @param rotationMatrix
	 */
	public static void rotationMatrixXAxisFrameARotated2FrameB(float angleXAxisRotationFromBtoA, float[] rotationMatrix) {
		// Negating the angle yields the inverse, that is the transposed, rotation.
		rotationMatrix4XAxisWithAngle(-angleXAxisRotationFromBtoA, rotationMatrix);
	}
	
	/**
	 * 
	 * @param angleYAxisRotationFromBtoA   - yAxisAngel = AngleFrameA + angleYAxisRotationFromBtoA = AngleFrameB
	 * @param rotationMatrix
	 */
	public static void rotationMatrixYAxisFrameARotated2FrameB(float angleYAxisRotationFromBtoA, float[] rotationMatrix) {
		rotationMatrix4YAxisWithAngle(-angleYAxisRotationFromBtoA, rotationMatrix);
	}
	
	/**
	 * 
	 * @param angleZAxisRotationFromBtoA   - zAxisAngel = AngleFrameA + angleZAxisRotationFromBtoA = AngleFrameB
	 * @param rotationMatrix
	 */
	public static void rotationMatrixZAxisFrameARotated2FrameB(float angleZAxisRotationFromBtoA, float[] rotationMatrix) {
		rotationMatrix4ZAxisWithAngle(-angleZAxisRotationFromBtoA, rotationMatrix);
	}

	public static void rotationMatrix4YAxisWithAngle(float angle, float[] rotationMatrix) {
		float cos = (float)Math.cos(angle);
		float sin = (float)Math.sin(angle);
		rotationMatrix[0]  =   cos; rotationMatrix[1]  =   0; rotationMatrix[2]  = -sin;
		rotationMatrix[3]  =    0;  rotationMatrix[4]  =   1; rotationMatrix[5]  =   0;
		rotationMatrix[6]  =  sin;  rotationMatrix[7]  =   0; rotationMatrix[8]  =  cos;
	}
	
	public static void rotationMatrix4ZAxisWithAngle(float angle, float[] rotationMatrix) {
		float cos = (float)Math.cos(angle);
		float sin = (float)Math.sin(angle);
		// Example: angle pi/2 maps (1,0,0) to (0,1,0) through matrix3MultiplyVector3, since m[1]
		// (row 1, column 0) holds sin.
		rotationMatrix[0]  = cos;   rotationMatrix[1]  =  sin;  rotationMatrix[2]  = 0;
		rotationMatrix[3]  = -sin;  rotationMatrix[4]  =  cos;  rotationMatrix[5]  = 0;
		rotationMatrix[6]  =   0;   rotationMatrix[7]  =  0;    rotationMatrix[8]  = 1;
	}
	
	
	/**
	 * 
	 * @param angleAround         rotation angle, negated before use
	 * @param angleYawAroundZAxis yaw that defines the rotation axis in the xy plane
	 * @param rotationMatrixB
	 */
	public static void rotationMatrix4YAxisAtYawFrameARotated2FrameB(float angleAround, float angleYawAroundZAxis, float[] rotationMatrixB) {
		// The negated angle makes this the inverse of rotationMatrix4YAxisAtYaw for the same yaw.
		rotationMatrix4YAxisAtYaw(-angleAround, angleYawAroundZAxis, rotationMatrixB);
	}

	/**
	 * rotation around the axis perpendicular to the z axis and the x axis rotated by the given yaw
	 * @param angleAround         rotation angle around that axis
	 * @param angleYawAroundZAxis yaw that defines the rotation axis in the xy plane
	 * @param rotationMatrixB
	 */
	public static void rotationMatrix4YAxisAtYaw(float angleAround, float angleYawAroundZAxis, float[] rotationMatrixB) {
		// x axis rotated around the z axis by the yaw angle
		vector2DRotation(angleYawAroundZAxis, xVector, yawXYVector);
		vector3Normalize(yawXYVector);
		// rotation axis perpendicular to the z axis and the yawed x axis
		MatrixUtils.vector3CrossProduct(zVector, yawXYVector, tmpVec3);
		// z crossed with the yawed x axis gives (-sin, cos, 0), the y axis turned by the yaw. Yaw
		// 0 gives (0,1,0).
		float normVec = vector3Length(tmpVec3);
		if (normVec > 0) {
			//normalize vector
			vector3Normalize(tmpVec3);
			//quaternion from rotation axis and angle, normalised to length 1
			quaternionMakeWithAngleAndVector3Axis(angleAround, tmpVec3, tmpQuat);
			// quaternion2matrix assumes unit length, so float drift is removed first.
			quaternionNormalize(tmpQuat);
			quaternion2matrix(tmpQuat, rotationMatrixB);
		} else {
			Rlog.d("TAG", "ERROR in rotationMatrix4YAxisAtYaw yawXYVector and zVector not orthogonal?");
			initUnityMatrix(rotationMatrixB);
		}
	}
	
	/**
	 * Normalises a quaternion so that it has a length of 1
	 * 
	 * @param quat
	 */
	public static void quaternionNormalize(float[] quat) {
		final float length = quaternionLength(quat);
		float normal = 1f / length;
		quat[0] *= normal;
		quat[1] *= normal;
		quat[2] *= normal;
		quat[3] *= normal;
	}
	
	/**
	 * Normalises a quaternion so that it has a length of 1
	 * 
	 * @param quat
	 */
	public static void quaternionNormalize(float[] quat, float[] result) {
		// The length is taken before any write, so result may be quat.
		final float length = quaternionLength(quat);
		float normal = 1f / length;
		result[0] = quat[0] * normal;
		result[1] = quat[1] * normal;
		result[2] = quat[2] * normal;
		result[3] = quat[3] * normal;
	}
	
	
	/**
	 * sqrt of quaternion square
	 * @param q
	 * @return
	 */
	public static float quaternionLength(float[] q) {
		return (float)Math.sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3]);
	}

	/**
	 * 
	 * @param angle
	 *            around quaternions vector
	 * @param pAxisVector
	 * @param quatMade
	 */
	public static void quaternionMakeWithAngleAndVector3Axis(float angle,
			float[] pAxisVector, float[] quatMade) {
		// The quaternion has unit length only if pAxisVector does. The angle is halved, so pi
		// about (0,0,1) gives (0,0,1,0).
		float sinAngle = (float) Math.sin(angle * 0.5f);
		quatMade[0] = pAxisVector[0] * sinAngle;
		quatMade[1] = pAxisVector[1] * sinAngle;
		quatMade[2] = pAxisVector[2] * sinAngle;
		quatMade[3] = (float) Math.cos(angle * 0.5f);
	}
	
}
