/*
 * Parses one markup tag string such as "<font size='2'>" into a lowercased name, a table of quoted
 * attributes and a closing flag; input not wrapped in angle brackets leaves the name empty and the
 * table empty.
 */
package app.markup;

import java.util.Hashtable;

public class MarkupTag {
	private String tagName = "";
	private Hashtable<String, String> attributes = new Hashtable<String, String>();
	private boolean closing = false;
	
	public MarkupTag(String source) {
		source = source.trim();
		if (source.substring(0, 1).equals("<") && source.substring(source.length() - 1).equals(">")) {
			int start = source.indexOf("<");
			int end = source.indexOf(">");
			
			int spaceIndex = source.indexOf(" ");
			if (spaceIndex != -1 && spaceIndex < end) {
				tagName = source.substring(start + 1, spaceIndex).toLowerCase();
				String attrStr = source.substring(spaceIndex, end).trim();
				// Reads key='value' pairs one at a time: for "size='2' face='x'" it stores size→2,
				// cuts past the closing quote, trims, then stores face→x; keys keep their case.
				while (attrStr.contains("='")) {
					int index = attrStr.indexOf("='");
					int nextIndex = attrStr.indexOf("'", index + 2);
					String key = attrStr.substring(0, index);
					String value = attrStr.substring(index + 2, nextIndex);
					if (!key.equals("")) {
						attributes.put(key, value);
					}
					
					attrStr = attrStr.substring(nextIndex + 1).trim();
				}
			}
			else {
				tagName = source.substring(start + 1, end).toLowerCase();
			}
			
			// For "</b>" the name "/b" becomes "b" and closing is set.
			if (tagName.substring(0, 1).equals("/")) {
				tagName = tagName.substring(1);
				closing = true;
			}
		}
	}
	
	public Hashtable<String, String> getAttributes() {
		return attributes;
	}
	
	public String getTagName() {
		return tagName;
	}
	
	public boolean isClosing() {
		return closing;
	}
	
	public String getAttribute(String attr) {
		return attributes.get(attr);
	}
	
	public boolean hasAttribute(String attr) {
		return attributes.containsKey(attr);
	}
}
