/*
 * Fits an ellipsoid to the first count magnetometer points and leaves its center, radii,
 * eigenvalues and axis directions in the public fields, which each call overwrites. The nine
 * quadric coefficients come from a linear least-squares solve. They are arranged as a symmetric
 * 4x4 matrix, and the center is where the gradient vanishes. The matrix is then moved to the
 * center and scaled so that its 3x3 part has eigenvalues 1/r², giving the radii, and its
 * eigenvectors give the axes.
 */
package de.zalvidor.universe2goEN;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.QRDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

// least-squares ellipsoid fit of the magnetometer calibration points
public class FitPoints {

    public RealVector center;
    public RealVector radii;
    public RealVector evecs;
    public RealVector evecs1;
    public RealVector evecs2;
    public double[] evals;

    // quadric a x² + b y² + c z² + 2d xy + 2e xz + 2f yz + 2g x + 2h y + 2i z = 1
    public void fitEllipsoid(float[][] points, int count) {
        // Each row is one point's quadric terms; the QR solver returns the least-squares solution
        // and needs at least nine points that do not make the columns dependent.
        RealMatrix design = new Array2DRowRealMatrix(count, 9);
        RealVector ones = new ArrayRealVector(count, 1.0);
        for (int i = 0; i < count; i++) {
            double x = points[i][0];
            double y = points[i][1];
            double z = points[i][2];
            design.setRow(i, new double[]{x * x, y * y, z * z, 2 * x * y, 2 * x * z, 2 * y * z, 2 * x, 2 * y, 2 * z});
        }
        double[] v = new QRDecomposition(design).getSolver().solve(ones).toArray();

        RealMatrix quadric = new Array2DRowRealMatrix(new double[][]{
                {v[0], v[3], v[4], v[6]},
                {v[3], v[1], v[5], v[7]},
                {v[4], v[5], v[2], v[8]},
                {v[6], v[7], v[8], -1}});

        // The center solves A c + (g, h, i) = 0, where A is the upper-left 3x3 block.
        center = new LUDecomposition(quadric.getSubMatrix(0, 2, 0, 2)).getSolver()
                .solve(new ArrayRealVector(new double[]{v[6], v[7], v[8]})).mapMultiply(-1);

        // quadric translated to the center: T A T'
        RealMatrix translation = MatrixUtils.createRealIdentityMatrix(4);
        // Row 3 of the translation matrix is the center, so T Q T' is the quadric in coordinates
        // around the center, and entry (3,3) becomes its constant term.
        translation.setSubMatrix(new double[][]{center.toArray()}, 3, 0);
        RealMatrix centered = translation.multiply(quadric).multiply(translation.transpose());

        // Dividing by minus the constant term leaves the form x' M x = 1, whose eigenvalues are
        // 1/r².
        EigenDecomposition eigen = new EigenDecomposition(centered.getSubMatrix(0, 2, 0, 2).scalarMultiply(-1.0 / centered.getEntry(3, 3)));
        evals = eigen.getRealEigenvalues();
        radii = new ArrayRealVector(3);
        for (int i = 0; i < 3; i++) {
            // A non-positive eigenvalue, from points that do not describe an ellipsoid, gives an
            // infinite or NaN radius.
            radii.setEntry(i, 1.0 / Math.sqrt(evals[i]));
        }
        // Eigenvector i belongs to evals[i] and radii entry i.
        evecs = eigen.getEigenvector(0).unitVector();
        evecs1 = eigen.getEigenvector(1).unitVector();
        evecs2 = eigen.getEigenvector(2).unitVector();
    }
}
