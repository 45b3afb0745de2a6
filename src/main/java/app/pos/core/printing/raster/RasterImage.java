package app.pos.core.printing.raster;

import android.graphics.Bitmap;
import android.graphics.Color;

import printer.escpos.EscPosPrinter;

/**
 * Turns a bitmap into ESC/POS raster images (GS v 0). encode writes it for the built-in printer,
 * whose header holds one byte a dimension: the image goes in bands of at most 255 rows.
 */
public class RasterImage {

    /**
     * Scales the bitmap to width dots, keeping its proportions, and packs it a bit a dot, eight
     * dots a byte, the leftmost in the high bit; a dark, opaque pixel is a black dot.
     */
    public static byte[] pack(Bitmap bitmap, int width) {
        int sourceWidth = bitmap.getWidth();
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / sourceWidth));
        int rowBytes = (width + 7) / 8;
        byte[] data = new byte[rowBytes * height];
        int[] row = new int[sourceWidth];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, sourceWidth, 0, y * bitmap.getHeight() / height, sourceWidth, 1);
            for (int x = 0; x < width; x++) {
                int pixel = row[x * sourceWidth / width];
                int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                if (Color.alpha(pixel) >= 128 && luminance < 128) {
                    data[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }

    public static String encode(Bitmap bitmap, int width) {
        if (bitmap == null || width <= 0) {
            return "";
        }
        byte[] data = pack(bitmap, width);
        int rowBytes = (width + 7) / 8;
        int height = data.length / rowBytes;
        StringBuilder hex = new StringBuilder();
        for (int top = 0; top < height; top += 255) {
            int rows = Math.min(255, height - top);
            byte[] band = new byte[8 + rowBytes * rows];
            System.arraycopy(new byte[]{0x1D, 0x76, 0x30, 0x00, (byte) rowBytes, 0x00, (byte) rows, 0x00}, 0, band, 0, 8);
            System.arraycopy(data, top * rowBytes, band, 8, rowBytes * rows);
            hex.append(EscPosPrinter.toHex(band));
        }
        return hex.toString();
    }
}
