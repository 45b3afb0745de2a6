package app.markup;

import java.util.ArrayList;
import java.util.Arrays;

import printer.escpos.CompatEscPosBuilder;
import printer.escpos.legacy.LegacyTextColumn;
import printer.escpos.textparser.TextColumn;

/**
 * One column of a MarkupLine. Its text is cut into elements at each tag: <b>, <u> and <font>
 * change the formatter's style stacks, while <img>, <barcode> and <qrcode> take the text up to
 * their closing tag. Text is padded with spaces to the column width by its alignment; a column
 * holding an image or code is aligned by the printer instead, and the last column of a line gets
 * no padding after its text.
 */
public class MarkupColumn implements TextColumn, LegacyTextColumn {
	private ArrayList<MarkupElement> elements = new ArrayList<MarkupElement>();
	
	public MarkupColumn(MarkupFormatter formatter, String align, String text, int width, int widthPx, boolean last) {
		byte[] alignCommand = align.equals("C") ? CompatEscPosBuilder.ALIGN_CENTER
				: align.equals("R") ? CompatEscPosBuilder.ALIGN_RIGHT : CompatEscPosBuilder.ALIGN_LEFT;
		int cells = 0;
		boolean graphic = false;
		int index = 0;
		while (index < text.length()) {
			int open = text.indexOf('<', index);
			int close = open < 0 ? -1 : text.indexOf('>', open);
			if (close < 0) {
				cells += addText(formatter, text.substring(index));
				break;
			}
			cells += addText(formatter, text.substring(index, open));
			MarkupTag tag = new MarkupTag(text.substring(open, close + 1));
			String name = tag.getTagName();
			index = close + 1;
			if (!name.isEmpty() && MarkupFormatter.isFormattingTag(name)) {
				applyStyle(formatter, tag);
			} else if (!tag.isClosing() && MarkupElement.isGraphicTag(name)) {
				int end = text.indexOf("</" + name + ">", index);
				end = end < 0 ? text.length() : end;
				elements.add(new MarkupElement(tag, text.substring(index, end), alignCommand, widthPx));
				graphic = true;
				index = Math.min(text.length(), end + name.length() + 3);
			} else {
				cells += addText(formatter, text.substring(open, close + 1));
			}
		}
		
		int padding = graphic ? 0 : width - cells;
		if (padding > 0) {
			int before = align.equals("R") ? padding : align.equals("C") ? padding / 2 : 0;
			if (before > 0) {
				elements.add(0, new MarkupElement(spaces(before), null, formatter.currentFontCommand()));
			}
			if (!last && padding > before) {
				elements.add(new MarkupElement(spaces(padding - before), null, formatter.currentFontCommand()));
			}
		}
	}
	
	private static String spaces(int count) {
		char[] chars = new char[count];
		Arrays.fill(chars, ' ');
		return new String(chars);
	}
	
	/**
	 * Adds a text element in the current style and returns the cells it takes: two a character
	 * in a double-width font.
	 */
	private int addText(MarkupFormatter formatter, String text) {
		if (text.isEmpty()) {
			return 0;
		}
		byte[] bold = formatter.currentBoldCommand();
		byte[] underline = formatter.currentUnderlineCommand();
		byte[] style = Arrays.copyOf(bold, bold.length + underline.length);
		System.arraycopy(underline, 0, style, bold.length, underline.length);
		MarkupElement element = new MarkupElement(text, style, formatter.currentFontCommand());
		elements.add(element);
		byte[] size = formatter.currentFontCommand();
		boolean wide = size == CompatEscPosBuilder.DOUBLE_WIDTH || size == CompatEscPosBuilder.DOUBLE_SIZE;
		return element.getText().length() * (wide ? 2 : 1);
	}
	
	private static void applyStyle(MarkupFormatter formatter, MarkupTag tag) {
		String name = tag.getTagName();
		if (name.equals("b")) {
			if (tag.isClosing()) formatter.popBold(CompatEscPosBuilder.BOLD_ON);
			else formatter.pushBold(CompatEscPosBuilder.BOLD_ON);
		} else if (name.equals("u")) {
			if (tag.isClosing()) formatter.popUnderline(CompatEscPosBuilder.UNDERLINE_ON);
			else formatter.pushUnderline(CompatEscPosBuilder.UNDERLINE_ON);
		} else if (tag.isClosing()) {
			formatter.popFont();
		} else {
			String size = tag.hasAttribute("size") ? tag.getAttribute("size") : "";
			formatter.pushFont(size.equals("big") ? CompatEscPosBuilder.DOUBLE_SIZE
					: size.equals("tall") ? CompatEscPosBuilder.DOUBLE_HEIGHT
					: size.equals("wide") ? CompatEscPosBuilder.DOUBLE_WIDTH
					: CompatEscPosBuilder.EMPHASIZED_FONT);
		}
	}
	
	@Override
	public MarkupElement[] getElements() {
		return elements.toArray(new MarkupElement[0]);
	}
}
