/*
 * Builds a receipt for the current order as printer markup text and saves it as a timestamped file
 * under the app's printer folder. printReceipt reads the order and line width from PrintSession,
 * loads an optional logo and renders it through one of two image encoders. It then writes a
 * header, one or two rows per item, an optional remark row, the totals and a cut marker, and
 * finally hands the text to ReceiptUtils.writeTextFile. Any exception is printed and logged as a
 * crash, and no file is written.
 */
package app.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.pos.core.printing.markup.ImageMarkup;
import app.pos.core.printing.raster.RasterImage;
import printer.escpos.Separator;

public class ReceiptPrinter {
    private Context context;
    /**
     * Shared instance created on the first getInstance call. The context given then is the one
     * kept, and contexts passed to later calls are ignored.
     */
    private static ReceiptPrinter instance;

    public ReceiptPrinter(Context context) {
        this.context = context;
    }

    public static ReceiptPrinter getInstance(Context context) {
        if (instance == null) {
            instance = new ReceiptPrinter(context);
        }
        return instance;
    }

    /**
     * Does nothing when PrintSession has no current order.
     */
    public void printReceipt() {
        Category order = PrintSession.getInstance(context).getCurrentOrder();

        if (order != null) {
            try {
                // The "\\n" literals in the format strings below put a backslash followed by n
                // into the text, not a real line break.
                StringBuilder sb = new StringBuilder();

                PrintSession.getInstance(context).getPrintOrder();

                int lineChars = PrintSession.getInstance(context).getPrintLineChars();
                // A width of 0 falls back to 48 characters. The image width is 12 per character,
                // so 48 gives 576. Widths of 39 or fewer, such as 32, switch to the condensed
                // two-row layout.
                lineChars = lineChars == 0 ? 48 : lineChars;
                int imageWidth = lineChars * 12;
                boolean condensed = (lineChars <= 39);

                Bitmap bitmap = null;
                FileInputStream fis = null;

                // A missing logo file leaves bitmap null. The stream is closed in finally whether
                // or not decoding succeeds.
                try {
                    File file = new File(context.getFilesDir(), "logo-main.png");
                    if (file.exists()) {
                        fis = new FileInputStream(file);
                        bitmap = BitmapFactory.decodeStream(fis);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // One specific printer service address gets the RasterImage encoding, and every
                // other address gets ImageMarkup. Both first flatten the logo onto white, which
                // recycles the decoded bitmap when it succeeds.
                if (PrintSession.getInstance(context).getPrinterAddress().equals("com.xcheng.printerservice")) {
                    sb.append(String.format("[C]<img>%s</img>\\n",
                            RasterImage.encode(ReceiptUtils.flattenOnWhite(bitmap), imageWidth)));
                } else {
                    sb.append(String.format("[C]<img>%s</img>\\n",
                            ImageMarkup.createMarkupFromImage(ReceiptUtils.flattenOnWhite(bitmap), imageWidth)));
                }

                // The header, item rows and totals appear only when the order has at least one
                // item; otherwise only the logo, the blank rows and the cut are written.
                if (order.getItems() != null && order.getItems().size() > 0) {
                    if (condensed)
                        sb.append("[L]<b>Cod.</b>[R]<b>Quant.</b>[R]<b>Valor</b>[R]<b>Total</b>\\n");
                    else
                        sb.append(String.format("[L]<b>Codigo Descricao</b>[R]<b>%s</b><b>%s</b><b>%s</b>\\n",
                            ReceiptUtils.padLeft("Quant.", 8),
                            ReceiptUtils.padLeft("Valor", 8),
                            ReceiptUtils.padLeft("Total", 8)));

                    // Totals accumulate before the zero-total check, so the item that ends the
                    // list adds nothing to valueTotal but still counts in qtyTotal.
                    double valueTotal = 0;
                    int qtyTotal = 0;

                    for (ReceiptItem item : order.getItems()) {
                        valueTotal += item.getTotal();

                        // A quantity below 1 counts as one item; otherwise the running sum is
                        // truncated to an int. Quantities 0.5 and then 2.7 therefore give 1 and
                        // then 3.
                        qtyTotal = item.getQuantity() < 1 ? qtyTotal + 1 : (int) (qtyTotal + item.getQuantity());

                        if (item.getTotal() != 0) {

                            // A line of no quantity counts as one item, as in qtyTotal
                            double unitValue = item.getQuantity() == 0 ? item.getTotal() : item.getTotal() / item.getQuantity();

                            // The condensed layout puts the code and description on one row and
                            // the quantity, unit value and total on the next. For example, a total
                            // of 10.00 at quantity 4 shows 4.00 UN, 2.50 and 10.00.
                            if (condensed) {
                                sb.append(String.format(
                                        "[L]%s %s\\n",
                                        TextEscaper.escape(item.getCode()),
                                        TextEscaper.escape(item.getDescription())
                                ));

                                sb.append(String.format(
                                        "[L][R]%s[R]%s[R]%s\\n",
                                        String.format("%s %s",
                                                ReceiptUtils.formatDecimal(item.getQuantity(), 2),
                                                "UN"),
                                        ReceiptUtils.formatDecimal(unitValue, 2),
                                        ReceiptUtils.formatDecimal(item.getTotal(), 2)
                                ));
                            } else {
                                // The wide layout keeps everything on one row, with the quantity,
                                // unit value and total each right-aligned in 8 characters. Longer
                                // values are not cut and make the row wider.
                                sb.append(String.format(
                                        "[L]%s %s[R]%s%s%s\\n",
                                        TextEscaper.escape(item.getCode()),
                                        TextEscaper.escape(item.getDescription()),
                                        ReceiptUtils.padLeft(String.format("%s %s",
                                                        ReceiptUtils.formatDecimal(item.getQuantity(), 2),
                                                        "UN"),
                                                8),
                                        ReceiptUtils.padLeft(ReceiptUtils.formatDecimal(unitValue, 2), 8),
                                        ReceiptUtils.padLeft(ReceiptUtils.formatDecimal(item.getTotal(), 2), 8)
                                ));
                            }

                            if (item.getRemark() != null && !item.getRemark().isEmpty()) {
                                // Line breaks in the remark become spaces so that it stays on one
                                // markup row.
                                sb.append(String.format("[L]%s\\n", TextEscaper.escape(item.getRemark()).replace("\n", " ").trim()));
                            }
                        } else {
                            // A zero-value item ends the item list
                            break;
                        }
                    }

                    // A dash row as wide as the character count, then the item count and the value
                    // total, which is printed twice.
                    sb.append(String.format("[C]%s\\n", Separator.createDashes(lineChars)));
                    sb.append(String.format("[L]Qtde. total de itens[R]%s\\n", ReceiptUtils.formatDecimal(qtyTotal, 2)));
                    sb.append(String.format("[L]Valor total R$[R]%s\\n", ReceiptUtils.formatDecimal(valueTotal, 2)));
                    sb.append(String.format("[L]<b>Valor a Pagar R$</b>[R]%s\\n", ReceiptUtils.formatDecimal(valueTotal, 2)));
                }

                sb.append("[C]\\n");
                sb.append("[C]\\n");
                sb.append("</cut>");

                // Get current local date/time
                SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
                Date dateNow = new Date(System.currentTimeMillis());
                // Removing slashes, colons, dots and spaces from the formatted time gives a name
                // of PRINT followed by day, month, year, hours, minutes, seconds and milliseconds.
                // Receipts built in the same millisecond overwrite each other.
                String fileName = String.format("PRINT%s.txt", fmt.format(dateNow)
                        .trim()
                        .replace("/", "")
                        .replace(":", "")
                        .replace(".", "")
                        .replace(" ", ""));

                ReceiptUtils.writeTextFile(this.context, sb.toString(), fileName, "/printer/");
            } catch (Exception e) {
                e.printStackTrace();
                // The error is printed and also logged as a crash under the Operations tag.
                Logger.logCrash(context, "Operations",
                        e.getMessage(), e.getStackTrace());
            }
        }
    }
}
