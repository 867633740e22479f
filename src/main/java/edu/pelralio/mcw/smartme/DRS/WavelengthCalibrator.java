/*
 * Fits a cubic that maps a pixel column to a wavelength from a calibration bitmap, on a thread the
 * constructor starts. run collapses the bitmap into a brightness profile with one value per
 * column. It then finds one peak per known wavelength, pairs peak i with wavelengths[i], and
 * solves for the coefficients with Cramer's rule. The coefficients A to D are saved as floats in
 * Preferences, with E written as 0, and isDone turns true once the thread has finished.
 */
package edu.pelralio.mcw.smartme.DRS;

import android.graphics.Bitmap;
import android.graphics.Color;

import edu.pelralio.mcw.smartme.App;
import edu.pelralio.mcw.smartme.Settings.Preferences;

public class WavelengthCalibrator implements Runnable {

    Bitmap calibrator;
    int[] wavelengths;
    int[] spectra;
    /**
     * Column of each peak found, one slot per wavelength; maxCount counts the filled slots and
     * findNextMax reads the last one.
     */
    int[] maxes;
    int maxCount;
    boolean complete;
    Thread thread;

    public WavelengthCalibrator(Bitmap bmp, int[] waves) {
        calibrator = bmp;
        wavelengths = waves;
        maxes = new int[waves.length];
        complete = false;
        // run may start before the constructor returns, so maxes must already be allocated at this
        // point.
        thread = new Thread(this);
        thread.start();
    }

    public boolean isDone() {
        return !thread.isAlive();
    }

    public void run() {
        makeSpectra();
        // maxCount may rise only after maxes[i] is stored, because findNextMax starts its search
        // from maxes[maxCount - 1].
        for(int i = 0; i < maxes.length; i++) {
            maxes[i] = findNextMax();
            maxCount++;
            App.log("New spectra max: " + maxes[i]);
        }
        calculateValues();
    }

    public void calculateValues() {
        // Each row is [x^3, x^2, x, 1, wavelength] for a peak column x, e.g. x = 100 gives
        // [1000000, 10000, 100, 1, w]. Only rows and columns 0 to 3 enter the determinants, so at
        // least four wavelengths are needed and only the first four are fitted.
        double[][] matrix = new double[wavelengths.length][5];

        for(int x = 0; x < wavelengths.length; x++) {
            int wave = wavelengths[x];
            int addr = maxes[x];
            matrix[x][0] = Math.pow(addr, 3);
            matrix[x][1] = Math.pow(addr, 2);
            matrix[x][2] = Math.pow(addr, 1);
            matrix[x][3] = Math.pow(addr, 0);
            matrix[x][4] = wave;
        }

        double det = findDeterminant(matrix);
        App.log("Determinant is: " + det);

        double a1[] = getColumn(matrix, 0);
        double a2[] = getColumn(matrix, 1);
        double a3[] = getColumn(matrix, 2);
        double a4[] = getColumn(matrix, 3);
        double a5[] = getColumn(matrix, 4);

        // Cramer's rule: swap each coefficient column for the wavelength column
        setColumn(matrix, 0, a5);
        // Each swapped column is restored before the next swap, so every determinant differs from
        // det in one column only; the last setColumn puts column 3 back.
        double A = findDeterminant(matrix) / det;
        setColumn(matrix, 0, a1);
        setColumn(matrix, 1, a5);
        double B = findDeterminant(matrix) / det;
        setColumn(matrix, 1, a2);
        setColumn(matrix, 2, a5);
        double C = findDeterminant(matrix) / det;
        setColumn(matrix, 2, a3);
        setColumn(matrix, 3, a5);
        double D = findDeterminant(matrix) / det;
        setColumn(matrix, 3, a4);

        App.log("Solutions are: " + A + ", " + B + ", " + C + ", " + D);

        Preferences prefs = Preferences.getInstance();
        prefs.put(Preferences.WAVELENGTH_A, (float)A);
        prefs.put(Preferences.WAVELENGTH_B, (float)B);
        prefs.put(Preferences.WAVELENGTH_C, (float)C);
        prefs.put(Preferences.WAVELENGTH_D, (float)D);
        prefs.put(Preferences.WAVELENGTH_E, 0.0F);
    }

    public void setColumn(double[][] matrix, int col, double[] newValues) {
        for(int r = 0; r < matrix.length; r++) {
            matrix[r][col] = newValues[r];
        }
    }

    public double[] getColumn(double[][] matrix, int col) {
        // The array is sized to matrix[0].length but gets one entry per row.
        double[] c = new double[matrix[0].length];
        for(int r = 0; r < matrix.length; r++) {
            c[r] = matrix[r][col];
        }
        return c;
    }

    /**
     * Laplace expansion of the top-left 4x4 along row 0; the loop stops before the last column, so
     * the wavelength column never enters the determinant.
     */
    public double findDeterminant(double[][] m) {
        double pos = 0;
        double neg = 0;
        for(int col = 0; col < m[0].length - 1; col++) {
            pos += calcColumn(m, col, true);
            neg += calcColumn(m, col, false);
        }
        return pos - neg;
    }

    /**
     * One term of the expansion along row 0: m[0][col] times the positive (pos) or negative
     * diagonals of the 3x3 minor without row 0 and col. An odd col has a negative cofactor, so it
     * swaps the two.
     */
    public double calcColumn(double[][] m,  int col, boolean pos) {
        double result = 0, d;
        int[] minor = new int[3];
        // minor lists the three columns left after dropping col, e.g. col 1 gives {0, 2, 3}.
        for(int c = 0, k = 0; c < 4; c++) {
            if(c != col) minor[k++] = c;
        }
        if(col % 2 == 1) pos = !pos;

        // Rule of Sarrus on rows 1 to 3: each diag takes one column per row, stepping forwards
        // through minor for pos and backwards otherwise, and the three products are summed.
        for(int diag = 0; diag < 3; diag++) {
            d = 1;
            for(int row = 1; row < 4; row++) {
                if(pos) {
                    d *= m[row][minor[(diag + row) % 3]];
                } else {
                    d *= m[row][minor[(diag - row + 3) % 3]];
                }
            }
            result += d;
        }

        return m[0][col] * result;
    }

    /**
     * Scans from start. A value at or below the running minimum moves min; otherwise a value above
     * the running maximum moves max. Returns max's column.
     */
    public int findNextMax() {
        int start = 0;
        int max = 0;
        int min = 0;
        // After the first peak, the search begins 10 columns past the previous one, e.g. a peak at
        // 120 restarts the scan at 130.
        if(maxCount > 0) {
            start = maxes[maxCount - 1] + 10;
            min = start;
        }
        for(int i = start; i < spectra.length; i++) {
            if(spectra[i] <= spectra[min]) {
                min = i;
            } else if(spectra[i] > spectra[max]) {
                max = i;
            }
        }
        return max;
    }

    public void makeSpectra() {
        // Each column's value is the R+G+B sum over all its rows; a white pixel adds 765, so a
        // column of 100 white pixels gives 76500.
        spectra = new int[calibrator.getWidth()];
        for(int x = 0; x < calibrator.getWidth(); x++) {
            int sum = 0;
            for(int y = 0; y < calibrator.getHeight(); y++) {
                int pix = calibrator.getPixel(x, y);
                int total = Color.red(pix) + Color.green(pix) + Color.blue(pix);
                sum += total;
            }
            spectra[x] = sum;
        }
    }
}
