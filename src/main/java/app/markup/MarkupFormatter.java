/*
 * Holds the printer command state for rendering markup: font, bold and underline stacks of byte
 * commands, each seeded with one base command, plus the raw text. Callers set the text, then
 * parseLines splits it and passes this same formatter to every MarkupLine, so pushes and pops made
 * while handling one line carry into the next. The current* getters read each stack's top, and
 * push and removeLast build new arrays instead of changing the old ones.
 */
package app.markup;

import printer.escpos.CompatEscPosBuilder;
import printer.escpos.PrinterDevice;

import java.util.Arrays;

public class MarkupFormatter {
	public static final String[] ALIGNMENTS = new String[] {"L", "C", "R"};
	public static final String[] FORMATTING_TAGS = new String[] {"font", "b", "u"};
	
	private PrinterDevice device;
	private byte[][] fontStack = new byte[][] {CompatEscPosBuilder.EMPHASIZED_FONT};
	private byte[][] boldStack = new byte[][] {CompatEscPosBuilder.BOLD_OFF};
	
	private byte[][] underlineStack = new byte[][] {CompatEscPosBuilder.UNDERLINE_OFF};
	private String text = "";
	
	private static String tagPattern;
	
	public MarkupFormatter(PrinterDevice device) {
		this.device = device;
	}
	
	/**
	 * Returns a copy without the final entry; an empty array comes back as it is, so removing from
	 * empty never throws.
	 */
	public static byte[][] removeLast(byte[][] data) {
		if (data.length == 0) {
			return data;
		}
		
		byte[][] output = new byte[data.length - 1][];
		System.arraycopy(data, 0, output, 0, output.length);
		return output;
	}
	
	/**
	 * A single leading slash is stripped first, so "/b" and "b" both match; an empty name throws
	 * from substring.
	 */
	public static boolean isFormattingTag(String tagName) {
		if (tagName.substring(0, 1).equals("/")) {
			tagName = tagName.substring(1);
		}
		
		for (String tag : FORMATTING_TAGS) {
			if (tag.equals(tagName)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Built once and cached in the static field: each alignment adds "|\[X\]", and substring(1)
	 * drops the first pipe, giving \[L\]|\[C\]|\[R\] for the three letters.
	 */
	public static String getTagPattern() {
		if (tagPattern == null) {
			StringBuilder sbr = new StringBuilder();
			for (int i = 0; i < ALIGNMENTS.length; i++) {
				sbr.append("|\\[");
				sbr.append(ALIGNMENTS[i]);
				sbr.append("\\]");
			}
			tagPattern = sbr.toString().substring(1);
		}
		
		return tagPattern;
	}
	
	public byte[] currentFontCommand() {
		return fontStack[fontStack.length - 1];
	}
	
	public byte[] currentUnderlineCommand() {
		return underlineStack[underlineStack.length - 1];
	}
	
	public PrinterDevice getDevice() {
		return device;
	}
	
	public MarkupLine[] parseLines() {
		// Matches a lone LF or a CRLF pair, so CRLF text leaves no stray \r; split drops trailing
		// empty lines, and empty text still yields one empty line.
		String[] lines = text.split("\n|\r\n");
		MarkupLine[] output = new MarkupLine[lines.length];
		int i = 0;
		for (String line : lines) {
			output[i] = new MarkupLine(this, line);
			i++;
		}
		return output;
	}
	
	public MarkupFormatter pushUnderline(byte[] command) {
		underlineStack = push(underlineStack, command);
		return this;
	}
	
	public MarkupFormatter popUnderline(byte[] command) {
		// Pops only when the top equals the given command by content; a mismatched close leaves
		// the stack unchanged.
		if (Arrays.equals(underlineStack[underlineStack.length - 1], command)) {
			underlineStack = removeLast(underlineStack);
		}
		
		return this;
	}
	
	public MarkupFormatter popBold(byte[] command) {
		if (Arrays.equals(boldStack[boldStack.length - 1], command)) {
			boldStack = removeLast(boldStack);
		}
		
		return this;
	}
	
	public static byte[][] push(byte[][] stack, byte[] command) {
		byte[][] output = new byte[stack.length + 1][];
		System.arraycopy(stack, 0, output, 0, stack.length);
		output[stack.length] = command;
		return output;
	}
	
	public MarkupFormatter pushFont(byte[] command) {
		fontStack = push(fontStack, command);
		return this;
	}
	
	public byte[] currentBoldCommand() {
		return boldStack[boldStack.length - 1];
	}
	
	public MarkupFormatter setText(String text) {
		this.text = text;
		return this;
	}
	
	public MarkupFormatter popFont() {
		// The base entry is never removed, so currentFontCommand always has a top to return.
		if (fontStack.length > 1) {
			fontStack = removeLast(fontStack);
		}
		return this;
	}
	
	public MarkupFormatter pushBold(byte[] command) {
		boldStack = push(boldStack, command);
		return this;
	}
}
