/*
 * Converts a cropped region of a YUV image with half-resolution chroma (separate U and V planes,
 * or U and V interleaved in one plane) into opaque ARGB pixels at a given view size. It checks the
 * farthest luma and chroma offsets first and returns null on bad sizes or out-of-range offsets. It
 * then samples the source with 16.16 fixed-point steps, averaging a 2x2 luma block when shrinking,
 * and converts each pixel with integer math.
 */
package org.dalratra.media;

/**
 * CPU YUV to ARGB conversion with cropping and fixed-point scaling (integer math).
 */
final class FeedYuv {

    private FeedYuv() {}

    /**
     * Clamps a channel to 0..255 so an overshoot cannot spill into neighbouring bytes of the
     * packed pixel.
     */
    private static int sat(int b) {
        if (b < 0) {
            return 0;
        } else if (b > 255) {
            return 255;
        }
        return b;
    }

    static int[] toArgb(
        byte[] yPlane, int yRow, int yPix,
        byte[] uPlane, int uRow, int uPix,
        byte[] vPlane, int vRow, int vPix,
        boolean uvInterleaved,
        int cropX, int cropY, int cropW, int cropH,
        int viewW, int viewH,
        int[] out
    ) {
        // Zero or negative sizes return null, which also keeps the step divisions below from
        // dividing by zero.
        if (viewW < 1 || viewH < 1 || cropW < 1 || cropH < 1) return null;

        int y0 = cropY + cropH - 1;
        int x0 = cropX + cropW - 1;
        int maxY = yPlane.length;
        // Only the bottom-right sample is checked, since with non-negative strides it has the
        // largest offset; crop 10,4 of size 20x8 with yRow 640 and yPix 1 needs 11*640+29 = 7069.
        int need = y0 * yRow + x0 * yPix;
        if (need < 0 || need >= maxY) return null;
        int cx0 = x0 >> 1;
        int cy0 = y0 >> 1;
        // With interleaved chroma, V is read one byte after U, so the +1 covers that byte.
        int uNeed = uvInterleaved ? cy0 * uRow + cx0 * uPix + 1 : cy0 * uRow + cx0 * uPix;
        if (uNeed < 0 || uNeed >= uPlane.length) return null;
        if (!uvInterleaved) {
            int vNeed = cy0 * vRow + cx0 * vPix;
            if (vNeed < 0 || vNeed >= vPlane.length) return null;
        }

        int[] pix = (out != null && out.length >= viewW * viewH) ? out : new int[viewW * viewH];
        final int SHIFT = 16;
        // With crop width 1920 and view width 640, the step is (1920<<16)/640 = 3<<16, so three
        // source pixels per output pixel.
        int stepXF = (cropW << SHIFT) / viewW;
        int stepYF = (cropH << SHIFT) / viewH;
        // Average a 2x2 luma block when shrinking by 1.5x or more on either axis.
        boolean downscale = (stepXF >= 3 << (SHIFT - 1)) || (stepYF >= 3 << (SHIFT - 1));
        // Starting half a step in samples the centre of each output pixel's source span.
        int sy = stepYF >> 1;
        int maxCy = cropH - 1;
        int maxCx = cropW - 1;
        int idx = 0;
        int dy = 0;
        while (dy < viewH) {
            int syi = sy >> SHIFT;
            int syClamp = syi;
            if (syClamp < 0) syClamp = 0;
            if (syClamp > maxCy) syClamp = maxCy;
            int syNext = syClamp + 1;
            // At the last crop row, the next row repeats it, so averaging never reads past the
            // crop.
            if (syNext > maxCy) syNext = maxCy;
            int vsy0 = cropY + syClamp;
            int vsy1 = cropY + syNext;
            int rowY0 = vsy0 * yRow;
            int rowY1 = vsy1 * yRow;
            // The chroma row comes from the absolute source row, so an odd cropY still picks the
            // matching chroma row.
            int rowC = vsy0 >> 1;
            int rowU = rowC * uRow;
            int rowV = rowC * vRow;
            int sxF = stepXF >> 1;
            int dx = 0;
            while (dx < viewW) {
                int sxi = sxF >> SHIFT;
                int sxClamp = sxi;
                if (sxClamp < 0) sxClamp = 0;
                if (sxClamp > maxCx) sxClamp = maxCx;
                int sxNext = sxClamp + 1;
                if (sxNext > maxCx) sxNext = maxCx;
                int Y;
                if (!downscale) {
                    int vsx = cropX + sxClamp;
                    Y = yPlane[rowY0 + vsx * yPix] & 255;
                } else {
                    int vsx0 = cropX + sxClamp;
                    int vsx1 = cropX + sxNext;
                    int y00 = yPlane[rowY0 + vsx0 * yPix] & 255;
                    int y01 = yPlane[rowY0 + vsx1 * yPix] & 255;
                    int y10 = yPlane[rowY1 + vsx0 * yPix] & 255;
                    int y11 = yPlane[rowY1 + vsx1 * yPix] & 255;
                    Y = (y00 + y01 + y10 + y11) >> 2;
                }
                int cxi = (cropX + sxClamp) >> 1;
                int U;
                int Vv;
                if (uvInterleaved) {
                    int uo = rowU + cxi * uPix;
                    U = (uPlane[uo] & 255) - 128;
                    Vv = (uPlane[uo + 1] & 255) - 128;
                } else {
                    U = (uPlane[rowU + cxi * uPix] & 255) - 128;
                    Vv = (vPlane[rowV + cxi * vPix] & 255) - 128;
                }
                // The coefficients are scaled by 1024, so >> 10 removes that scale; 1436/1024 is
                // about 1.402.
                int r = sat(Y + ((Vv * 1436) >> 10));
                int g = sat(Y - ((U * 352 + Vv * 731) >> 10));
                int b = sat(Y + ((U * 1815) >> 10));
                pix[idx++] = (0xFF << 24) | (r << 16) | (g << 8) | b;
                sxF += stepXF;
                dx++;
            }
            sy += stepYF;
            dy++;
        }
        return pix;
    }
}
