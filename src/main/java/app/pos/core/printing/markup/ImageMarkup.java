package app.pos.core.printing.markup;

import android.graphics.Bitmap;

import app.pos.core.printing.raster.RasterImage;
import printer.escpos.EscPosBuilder;
import printer.escpos.EscPosPrinter;

/**
 * Gives the hex that an <img> tag holds: the bitmap as one GS v 0 raster image, width dots wide.
 * No bitmap gives no image.
 */
public class ImageMarkup {

    public static String createMarkupFromImage(Bitmap bitmap, int width) {
        if (bitmap == null || width <= 0) {
            return "";
        }
        byte[] data = RasterImage.pack(bitmap, width);
        int rowBytes = (width + 7) / 8;
        byte[] image = EscPosBuilder.imageHeader(rowBytes, data.length / rowBytes);
        System.arraycopy(data, 0, image, 8, data.length);
        return EscPosPrinter.toHex(image);
    }
}
