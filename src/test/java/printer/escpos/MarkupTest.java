package printer.escpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.data.TextEscaper;
import app.markup.MarkupElement;
import app.pos.core.printing.markup.ImageMarkup;
import app.pos.core.printing.raster.RasterImage;
import printer.escpos.connection.PrinterConnection;

@RunWith(RobolectricTestRunner.class)
public class MarkupTest {

    /** A printer link that keeps what is written. */
    static class Recorder extends PrinterConnection {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        public boolean isConnected() { return true; }

        public boolean connect() { return true; }

        public void write(byte[] data) { bytes.write(data, 0, data.length); }
    }

    private static byte[] print(String markup, int chars) {
        Recorder recorder = new Recorder();
        new EscPosPrinter(recorder, 203, 48, chars, 0).print(markup);
        return recorder.bytes.toByteArray();
    }

    /** The printed text: bytes less the 3-byte ESC commands that printText sends before it. */
    private static String text(byte[] bytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == 0x1B && i + 2 < bytes.length && "t!E-a".indexOf(bytes[i + 1]) >= 0) {
                i += 2;
            } else {
                out.write(bytes[i]);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int indexOf(byte[] bytes, byte[] part, int from) {
        for (int i = from; i <= bytes.length - part.length; i++) {
            int j = 0;
            while (j < part.length && bytes[i + j] == part[j]) j++;
            if (j == part.length) return i;
        }
        return -1;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    @Test
    public void columnsShareTheLineAndPadByAlignment() {
        assertEquals("ab   cd   ef\n", text(print("[L]ab[C]cd[R]ef", 12)));
        // 10 chars over 3 columns: 3, 3 and the last takes 4; text before a tag is a left column.
        assertEquals("x  y     z\n", text(print("x[L]y[R]z", 10)));
        // An overlong column is not cut; a line with no tag is one left column, unpadded.
        assertEquals("abcdef  1\nplain\n", text(print("[L]abcdef[R]1\nplain", 6)));
    }

    @Test
    public void escapedTextPrintsAsItIsAndWideFontsTakeTwoCells() {
        assertEquals("a<b>[R]&c     x\n", text(print("[L]" + TextEscaper.escape("a<b>[R]&c") + "[R]x", 12)));
        assertEquals("ab   c\n", text(print("[L]<font size='wide'>ab</font>[R]c", 8)));
    }

    @Test
    public void nestedStylesOpenAndCloseInOrder() {
        byte[] bytes = print("[L]<b>x<u>y</u></b>z", 3);
        byte[] x = concat(EscPosBuilder.BOLD_ON, EscPosBuilder.UNDERLINE_OFF);
        byte[] y = concat(EscPosBuilder.BOLD_ON, EscPosBuilder.UNDERLINE_ON);
        byte[] z = concat(EscPosBuilder.BOLD_OFF, EscPosBuilder.UNDERLINE_OFF);
        int ix = indexOf(bytes, concat(x, EscPosBuilder.EMPHASIZED_FONT, "x".getBytes()), 0);
        int iy = indexOf(bytes, concat(y, EscPosBuilder.EMPHASIZED_FONT, "y".getBytes()), 0);
        int iz = indexOf(bytes, concat(z, EscPosBuilder.EMPHASIZED_FONT, "z".getBytes()), 0);
        assertTrue(ix >= 0 && iy > ix && iz > iy);
        // A style left open carries to the next line; a stray closing tag changes nothing.
        bytes = print("[L]<b>x\n[L]y</u>", 3);
        assertTrue(indexOf(bytes, concat(y, EscPosBuilder.EMPHASIZED_FONT), 0) < 0);
        assertTrue(indexOf(bytes, concat(x, EscPosBuilder.EMPHASIZED_FONT, "y".getBytes()), 0) > 0);
    }

    @Test
    public void theCutFeedsFourLinesAndCuts() {
        byte[] bytes = print("[C]end\n</cut>", 12);
        byte[] tail = {0x0A, 0x0A, 0x0A, 0x0A, 0x1B, 0x69, 0x0A};
        assertEquals(bytes.length - tail.length, indexOf(bytes, tail, 0));
    }

    @Test
    public void imagesBarcodesAndQrCodesBecomeTheirCommands() {
        Bitmap bitmap = Bitmap.createBitmap(8, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(7, 1, Color.BLACK);
        String hex = ImageMarkup.createMarkupFromImage(bitmap, 16);
        // Scaled to 16 dots: 2 bytes a row and 4 rows, the leftmost dot in the high bit.
        assertEquals("1d76300002000400" + "c000c00000030003", hex);
        assertEquals("", ImageMarkup.createMarkupFromImage(null, 16));
        // The built-in printer's raster goes in bands of 255 rows at most.
        String bands = RasterImage.encode(Bitmap.createBitmap(8, 300, Bitmap.Config.ARGB_8888), 8);
        assertTrue(bands.startsWith("1d7630000100ff00") && bands.contains("1d76300001002d00"));

        byte[] bytes = print("[C]<img>" + hex + "</img>\n"
                + "[C]<barcode type='ean8' height='50'>1234567</barcode>\n"
                + "[C]<qrcode size='100'>hello</qrcode>", 32);
        assertTrue(indexOf(bytes, concat(EscPosBuilder.ALIGN_CENTER, MarkupElement.hexToBytes(hex)), 0) >= 0);
        byte[] barcode = {0x1D, 0x68, 50, 0x1D, 0x6B, 3, '1', '2', '3', '4', '5', '6', '7', '0', 0};
        assertTrue(indexOf(bytes, barcode, 0) > 0);
        assertTrue(indexOf(bytes, concat(EscPosBuilder.ALIGN_CENTER, EscPosBuilder.qrToBitmap("hello", 100, 384)), 0) > 0);
    }

    @Test
    public void qrCodesKeepWithinThePaperAndTheirHeaderCarriesTheirSize() {
        // 390 dots of a 21-module code would round to 19 a module; 18 fit the 384 dots: 378 rows
        byte[] bytes = print("[C]<qrcode size='390'>hello</qrcode>", 32);
        assertTrue(indexOf(bytes, new byte[]{0x1D, 0x76, 0x30, 0x00, 48, 0, 0x7A, 0x01}, 0) > 0);
        // 68 mm at 203 dpi is 543 dots, padded to 544: 68 bytes a row
        Recorder recorder = new Recorder();
        new EscPosPrinter(recorder, 203, 68, 48, 0).print("[C]<qrcode size='200'>hello</qrcode>");
        assertTrue(indexOf(recorder.bytes.toByteArray(), new byte[]{0x1D, 0x76, 0x30, 0x00, 68, 0}, 0) > 0);
        assertEquals(544, new LegacyPrinter(null, 203, 68, 48, 0).getPaddedWidth());
        // The built-in printer's code: 14 dots a module, 294 rows
        byte[] header = Arrays.copyOf(CompatEscPosBuilder.qrToBitmap("hello", 300, 384), 8);
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0x00, 48, 0, 0x26, 0x01}, header);
        assertEquals(8 + 48 * 378, CompatEscPosBuilder.qrToBitmap("hello", 390, 384).length);
    }
}
