/*
 * Holds one printable piece of a markup column and writes it to an ESC/POS builder. The text
 * constructor unescapes entities and keeps the style and font commands. The tag constructor keeps
 * the tag, its trimmed content, the column's alignment and the paper width in dots. Each print
 * overload writes text through printText. For a graphic it first writes the alignment, then the
 * image bytes, a barcode or a QR bitmap.
 */
package app.markup;

import app.data.TextEscaper;
import printer.escpos.BluetoothEscPosBuilder;
import printer.escpos.CompatEscPosBuilder;
import printer.escpos.EscPosBuilder;
import printer.escpos.legacy.LegacyTextElement;
import printer.escpos.textparser.TextElement;

/**
 * A piece of a MarkupColumn: styled text, an <img> holding the hex of raster commands, a
 * <barcode type='upca|upce|ean13|ean8' height='dots'> of digits, or a <qrcode size='dots'>.
 */
public class MarkupElement implements TextElement, LegacyTextElement {
	public static final String[] GRAPHIC_TAGS = new String[] {"img", "barcode", "qrcode"};
	/**
	 * The index in this array is the barcode type that getBarcodeType returns: upca 0, upce 1,
	 * ean13 2, ean8 3.
	 */
	public static final String[] BARCODE_TYPES = new String[] {"upca", "upce", "ean13", "ean8"};
	
	private String kind;
	private String text;
	private byte[] align;
	private byte[] style;
	private byte[] size;
	private MarkupTag tag;
	private int widthPx;
	
	public MarkupElement(MarkupTag tag, String content, byte[] align, int widthPx) {
		this.kind = tag.getTagName();
		this.tag = tag;
		// Trimming matters because Integer.parseInt rejects spaces: without it, "<img> 1D76
		// </img>" would fail hexToBytes.
		this.text = content.trim();
		this.align = align;
		this.widthPx = widthPx;
	}
	
	public MarkupElement(String text, byte[] style, byte[] size) {
		this.kind = "";
		// Always left-aligned, because MarkupColumn adds space padding for the column's alignment.
		this.text = TextEscaper.unescape(text);
		this.align = CompatEscPosBuilder.ALIGN_LEFT;
		this.style = style;
		this.size = size;
	}
	
	public static boolean isGraphicTag(String name) {
		for (String tag : GRAPHIC_TAGS) {
			if (tag.equals(name)) {
				return true;
			}
		}
		return false;
	}
	
	public String getText() {
		return text;
	}
	
	public int getBarcodeType() {
		// The type is lowercased, so "EAN8" gives 3. A missing or unknown type gives 2, which is
		// ean13.
		String type = tag.hasAttribute("type") ? tag.getAttribute("type").toLowerCase() : "ean13";
		for (int i = 0; i < BARCODE_TYPES.length; i++) {
			if (BARCODE_TYPES[i].equals(type)) {
				return i;
			}
		}
		return 2;
	}
	
	/**
	 * A missing or non-numeric attribute gives the default, so height='x' prints a barcode 100
	 * high.
	 */
	private int getAttribute(String name, int defaultValue) {
		try {
			return tag.hasAttribute(name) ? Integer.parseInt(tag.getAttribute(name)) : defaultValue;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
	
	/**
	 * Returns null for text that is not hex, such as an empty image.
	 */
	public static byte[] hexToBytes(String hex) {
		// "1D76" gives {0x1D, 0x76}. Odd length, such as "1D7", or any non-hex pair gives null.
		if (hex.isEmpty() || hex.length() % 2 != 0) {
			return null;
		}
		byte[] bytes = new byte[hex.length() / 2];
		try {
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return bytes;
	}
	
	@Override
	public void print(EscPosBuilder builder) {
		if (kind.isEmpty()) {
			builder.printText(text, align, style, size);
			return;
		}
		builder.writeBytes(align);
		// An image whose content is not valid hex prints only the alignment command.
		if (kind.equals("img") && hexToBytes(text) != null) {
			builder.writeBytes(hexToBytes(text));
		} else if (kind.equals("barcode")) {
			builder.printBarcode(getBarcodeType(), text, getAttribute("height", 100));
		} else if (kind.equals("qrcode")) {
			// The QR code defaults to 200 dots and is sized against the paper width in dots.
			builder.writeBytes(EscPosBuilder.qrToBitmap(text, getAttribute("size", 200), widthPx));
		}
	}
	
	@Override
	public void print(BluetoothEscPosBuilder builder) {
		if (kind.isEmpty()) {
			builder.printText(text, align, style, size);
			return;
		}
		builder.writeBytes(align);
		if (kind.equals("img") && hexToBytes(text) != null) {
			builder.writeBytes(hexToBytes(text));
		} else if (kind.equals("barcode")) {
			builder.printBarcode(getBarcodeType(), text, getAttribute("height", 100));
		} else if (kind.equals("qrcode")) {
			builder.writeBytes(EscPosBuilder.qrToBitmap(text, getAttribute("size", 200), widthPx));
		}
	}
	
	/**
	 * This overload is not an override; it uses CompatEscPosBuilder's own qrToBitmap.
	 */
	public void print(CompatEscPosBuilder builder) {
		if (kind.isEmpty()) {
			builder.printText(text, align, style, size);
			return;
		}
		builder.writeBytes(align);
		if (kind.equals("img") && hexToBytes(text) != null) {
			builder.writeBytes(hexToBytes(text));
		} else if (kind.equals("barcode")) {
			builder.printBarcode(getBarcodeType(), text, getAttribute("height", 100));
		} else if (kind.equals("qrcode")) {
			builder.writeBytes(CompatEscPosBuilder.qrToBitmap(text, getAttribute("size", 200), widthPx));
		}
	}
}
