/*
 * Turns an XML menu into an Order, even when the menu is embedded in other text with its angle
 * brackets written as u003c and u003e escapes. parseMenu cleans the text and parses it through
 * parseDocument. It reads the title, remark, value and value mode from the root's direct children,
 * then builds quantity settings with parseGroup and one InputField per option control with
 * parseOption, which calls parseOptionValue for each Option. The static helpers fall back to empty
 * text or 0 when a tag is missing. The only instance state is parseError, which parseMenu sets on
 * failure.
 */
package app.data;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MenuParser {

    /**
     * Returns the value of the node's first child, so for an Option element this is only the text
     * before any nested tag. If that first child is itself an element, its value is null and ""
     * comes back. A node with no children throws.
     */
    private static String getNodeText(Node node) {
        Node textNode = node.getFirstChild();
        return textNode.getNodeValue() != null ? textNode.getNodeValue() : "";
    }

    /**
     * Case-insensitive match on the element names that parseGroup treats as quantity editors.
     */
    private static Boolean isEditableType(String type) {
        switch (type.toLowerCase()) {
            case "combobox":
            case "editbox":
            case "counter":
                return true;
            default:
                return false;
        }
    }

    /**
     * Case-insensitive match on the element names that parseMenu turns into option fields; any
     * other child of Options is skipped.
     */
    private static Boolean isOptionType(String type) {
        switch (type.toLowerCase()) {
            case "combobox":
            case "radiobutton":
            case "checkbox":
            case "counter":
                return true;
            default:
                return false;
        }
    }

    /**
     * Skips a leading node named xml (in any case), then accepts the node only if it has children.
     * An empty root therefore yields null, and parseMenu reads nothing from it.
     */
    private static Node getRootNode(Node rootNode) {
        if (rootNode != null) {
            if (rootNode.getNodeName().compareToIgnoreCase("xml") == 0) {
                rootNode = rootNode.getNextSibling();
            }
            if (rootNode != null && rootNode.getChildNodes().getLength() != 0) {
                return rootNode;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * getElementsByTagName searches all descendants, not only direct children, so the first
     * matching tag anywhere below wins. A matching tag with no content throws because it has no
     * first child.
     */
    private static String getChildText(Node node, String tagName) {
        Element element = (Element) node;
        NodeList nodeList = element.getElementsByTagName(tagName);
        if (nodeList.getLength() != 0) {
            return nodeList.item(0).getFirstChild().getNodeValue();
        }
        return "";
    }

    /**
     * Same lookup as getChildText, parsed through parseDoubleSafe; a missing tag or unparseable
     * text gives 0.
     */
    private static double getChildDouble(Node node, String tagName) {
        Element element = (Element) node;
        NodeList nodeList = element.getElementsByTagName(tagName);
        if (nodeList.getLength() != 0) {
            return parseDoubleSafe(nodeList.item(0).getFirstChild().getNodeValue());
        }
        return 0;
    }

    /**
     * Integer form of the same lookup: "3" gives 3, while "3.5" or a missing tag gives 0.
     */
    private static int getChildInt(Node node, String tagName) {
        Element element = (Element) node;
        NodeList nodeList = element.getElementsByTagName(tagName);
        if (nodeList.getLength() != 0) {
            return parseIntSafe(nodeList.item(0).getFirstChild().getNodeValue());
        }
        return 0;
    }

    /**
     * Maps the stored numeric code to an AggregateMode. Codes outside 0 to 3, such as 7 or -1,
     * fall back to SelectedValue, the same as 0.
     */
    private static AggregateMode toValueMode(int value) {
        switch (value) {
            case 0: return AggregateMode.SelectedValue;
            case 1: return AggregateMode.HighestValue;
            case 2: return AggregateMode.SumAllQuantities;
            case 3: return AggregateMode.SumHighestValueByQuantity;
            default: return AggregateMode.SelectedValue;
        }
    }

    /**
     * Any parser or I/O failure is printed and becomes a null result, which parseMenu reports
     * through parseError. normalize merges adjacent text nodes so that each first-child lookup
     * sees the full text.
     */
    private static Document parseDocument(String input) {
        Document result = null;
        try {
            InputSource source = new InputSource(new StringReader(input));
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            result = dBuilder.parse(source);
            result.getDocumentElement().normalize();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Scans only the given list and matches names case-insensitively. A match whose first child
     * has no value, such as an element, is passed over and the scan continues; null means there
     * was no usable match.
     */
    private static String findChildText(NodeList nodeList, String nodeName) {
        String result;
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            result = node.getNodeName().equalsIgnoreCase(nodeName) ?
                    node.getFirstChild().getNodeValue() :
                    null;
            if (result != null) return result;
        }
        return null;
    }

    /**
     * count is read only for Multiple selection; in every other mode it is left untouched.
     */
    private static OptionElement parseOptionValue(Node node, SelectionKind selection) {
        Element element = (Element)node;
        OptionElement result = new OptionElement();
        result.text = getNodeText(element);
        result.price = getChildDouble(element, "Value");
        if (selection == SelectionKind.Multiple)
            result.count = getChildInt(element, "Select");
        return result;
    }

    /**
     * selectionMode is read only after setType has received the element's name, so that call must
     * stay before the loop.
     */
    private static InputField parseOption(Node node) {
        Element element = (Element)node;
        InputField field = new InputField();

        field.label = getChildText(element, "Title");

        NodeList items = element.getElementsByTagName("Option");
        field.setType(element.getNodeName());

        for (int i = 0; i < items.getLength(); i++) {
            Node next = items.item(i);
            OptionElement item = parseOptionValue(next, field.selectionMode);

            // Options whose leading text is blank are dropped, and each kept option takes its
            // index from its position in field.items. Option texts "A", "", "B" therefore end up
            // with indexes 0 and 1.
            if (item.text != null && !item.text.trim().isEmpty())
            {
                field.items.add(parseOptionValue(next, field.selectionMode));
                field.items.get(field.items.size() - 1).setIndex(field.items.size() - 1);
            }
        }

        if (field.selectionMode == SelectionKind.Simple)
            field.valueSource = AggregateMode.SelectedValue;

        // Multiple selection reads its value mode and its select limits from the element, and each
        // is 0 when its tag is absent.
        if (field.selectionMode == SelectionKind.Multiple) {
            field.valueSource = toValueMode(getChildInt(element, "ValueMode"));
            field.maximum = getChildInt(element, "SelectMax");
            field.minimum = getChildInt(element, "SelectMin");
        }

        return field;
    }

    /**
     * Builds the quantity settings. setEditorType is called for every direct child whose name is
     * an editable type, in document order. The select range then comes from SelectMax and
     * SelectMin, each 0 when absent.
     */
    private static FieldConfig parseGroup(Node node) {
        Element element = (Element)node;
        FieldConfig grp = new FieldConfig();

        for (int i = 0; i < element.getChildNodes().getLength(); i++) {
            Node next = element.getChildNodes().item(i);
            if (isEditableType(next.getNodeName())) {
                grp.setEditorType(next.getNodeName());
            }
        }

        grp.range.max = getChildInt(element, "SelectMax");
        grp.range.min = getChildInt(element, "SelectMin");
        return grp;
    }

    /**
     * Null, empty or unparseable text gives 0, so "abc" and a missing value look the same to
     * callers.
     */
    private static double parseDoubleSafe(String input) {
        if (input != null && !input.isEmpty()) {
            try {
                return Double.parseDouble(input);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Same rule for integers: a decimal such as "2.0" is rejected by Integer.parseInt and becomes
     * 0.
     */
    private static int parseIntSafe(String input) {
        if (input != null && !input.isEmpty()) {
            try {
                return Integer.parseInt(input);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Set to true by parseMenu on failure and never cleared, so once set it stays true for every
     * later call on this instance.
     */
    private Boolean parseError = false;

    public Boolean getParseError() {
        return this.parseError;
    }

    /**
     * Returns an Order on success and an empty Order when the XML cannot be parsed. It returns
     * null when reading the parsed tree fails or when the text cleanup throws. parseError is set
     * in the first two failure cases but not when the cleanup throws.
     */
    public Order parseMenu(String notes, String productName, double price) {
        Order order = null;

        try {
            String xml = notes;

            xml = xml.replace("u003c", "<");
            // "u003ern" must be replaced before "u003e", otherwise its "rn" would remain as text.
            // For example, "u003ernu003c" becomes a '>', a line break and a '<'.
            xml = xml.replace("u003ern", ">\r\n");
            xml = xml.replace("u003e", ">");

            int xmlStart = xml.indexOf('<');

            // With no '<' at all, indexOf gives -1, substring throws, and parseMenu returns null
            // through the outer catch.
            xml = xml.substring(xmlStart != 0 ? xmlStart : 0);

            // Cuts everything after the last '>' so that trailing text cannot reach the parser.
            int xmlEnd   = xml.lastIndexOf('>');

            xml = xml.substring(0, xmlEnd + 1);

            // Drops leading text before <Menu> when that tag appears after position 0; otherwise
            // the text is left as it is.
            xmlStart = xml.indexOf("<Menu>");

            xml = xml.substring(xmlStart > 0 ? xmlStart : 0);

            // Created before parsing so that an unparseable document still returns an empty Order
            // rather than null.
            order = new Order();

            Document document = parseDocument(xml);
            if (document == null) {
                parseError = true;
                return order;
            }

            try {
                Node root = document.getFirstChild();
                int rowIndex = 0;

                // Both lookups cover the whole document, not just the root, and only the first
                // match of each is used below.
                NodeList options = document.getElementsByTagName("Options");
                NodeList quantity = document.getElementsByTagName("Quantity");

                root = getRootNode(root);

                if (root != null) {
                    NodeList children = root.getChildNodes();

                    // Only the root's direct children are searched here, so a Title nested inside
                    // an option does not rename the order. A missing or empty title falls back to
                    // productName, and both are upper-cased.
                    String last = findChildText(children, "Title");
                    if (last != null && !last.isEmpty())
                        order.name = last.toUpperCase();
                    else
                        order.name = productName.toUpperCase();

                    order.remark = findChildText(children, "Remark");

                    last = findChildText(children, "Value");
                    // A missing Value or exactly "0" keeps the caller's price. "0.0" is parsed as
                    // zero, and text that is not a number throws into the catch below.
                    if (last != null && !last.equals("0"))
                        order.subtotal = Double.parseDouble(last);
                    else
                        order.subtotal = price;

                    last = findChildText(children, "ValueMode");
                    if (last != null) {
                        // Parsed without the safe helper, so a non-integer ValueMode also ends in
                        // the catch below. A missing tag leaves totalMode as Order sets it.
                        order.totalMode = toValueMode(Integer.parseInt(last));
                    }

                    // Find quantity pickers
                    if (quantity.getLength() > 0) {
                        order.settings = parseGroup(quantity.item(0));
                    }

                    // Find options group
                    if (options.getLength() > 0) {
                        Node groupNode = options.item(0);
                        groupNode.getChildNodes().item(0);

                        for (int i = 0; i < groupNode.getChildNodes().getLength(); i++) {
                            Node next = groupNode.getChildNodes().item(i);

                            // rowIndex counts only children accepted as option types, so text
                            // nodes and other elements between them leave no gaps in the field
                            // indexes.
                            if (isOptionType(next.getNodeName())) {
                                InputField field = parseOption(next);
                                field.index = rowIndex;
                                order.fields.add(field);
                                rowIndex++;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while reading the parsed tree discards the partial Order and flags
                // the error.
                this.parseError = true;
                order = null;
            }
        }
        catch (Exception e) {
            // Reached only when the text cleanup throws; order is still null at that point and
            // parseError is not set.
            e.printStackTrace();
        }

        return order;
    }
}
