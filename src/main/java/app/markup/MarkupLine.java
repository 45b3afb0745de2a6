package app.markup;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import printer.escpos.legacy.LegacyTextLine;
import printer.escpos.textparser.TextLine;

/**
 * One line of markup, split into columns at each [L], [C] or [R] tag. The columns share the line
 * width equally, the last one taking what the division leaves; text before the first tag is a
 * left column.
 */
public class MarkupLine implements TextLine, LegacyTextLine {
	private MarkupColumn[] columns;
	
	public MarkupLine(MarkupFormatter formatter, String line) {
		this(formatter, line, formatter.getDevice().getCharsPerLine(), formatter.getDevice().getPaddedWidth());
	}
	
	public MarkupLine(MarkupFormatter formatter, String line, int charsPerLine, int widthPx) {
		ArrayList<String> aligns = new ArrayList<String>();
		ArrayList<String> texts = new ArrayList<String>();
		Matcher matcher = Pattern.compile(MarkupFormatter.getTagPattern()).matcher(line);
		int start = 0;
		String align = "L";
		while (matcher.find()) {
			if (matcher.start() > 0 || !texts.isEmpty()) {
				aligns.add(align);
				texts.add(line.substring(start, matcher.start()));
			}
			align = matcher.group().substring(1, 2);
			start = matcher.end();
		}
		aligns.add(align);
		texts.add(line.substring(start));
		
		columns = new MarkupColumn[texts.size()];
		int width = charsPerLine / columns.length;
		for (int i = 0; i < columns.length; i++) {
			boolean last = i == columns.length - 1;
			columns[i] = new MarkupColumn(formatter, aligns.get(i), texts.get(i),
					last ? charsPerLine - width * i : width, widthPx, last);
		}
	}
	
	public static MarkupLine[] parse(MarkupFormatter formatter, String content, int charsPerLine, int widthPx) {
		if (content == null) {
			return new MarkupLine[0];
		}
		String[] lines = content.split("\n|\r\n");
		MarkupLine[] output = new MarkupLine[lines.length];
		for (int i = 0; i < lines.length; i++) {
			output[i] = new MarkupLine(formatter, lines[i], charsPerLine, widthPx);
		}
		return output;
	}
	
	@Override
	public MarkupColumn[] getColumns() {
		return columns;
	}
}
