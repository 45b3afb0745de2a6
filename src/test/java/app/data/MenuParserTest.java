/*
 * Checks how Product2 turns the option document in its notes into an Order. It covers the header
 * fields, quantity settings, the four option kinds in order, and the prices, presets and bounds of
 * options. It also covers the text built from chosen options, the fallback to the product's own
 * name and price, and the difference between an unreadable document and notes without one.
 */
package app.data;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.ArrayList;

/** The product-option document that a product's Notes hold, read as ProductsActivity reads it. */
public class MenuParserTest {
    /**
     * Holds one of each option kind; the Extras CheckBox ends with a blank option, which the
     * parser drops, leaving two items.
     */
    static final String MENU = "<Menu><Title>Hamburguer</Title><Remark>Sem cebola?</Remark><Value>5.00</Value><ValueMode>2</ValueMode>"
            + "<Quantity><EditBox/><SelectMax>5</SelectMax><SelectMin>1</SelectMin></Quantity><Options>"
            + "<RadioButton><Title>Ponto</Title><Option>Mal passado<Value>0</Value></Option><Option>Bem passado<Value>0</Value></Option></RadioButton>"
            + "<ComboBox><Title>Pao</Title><Option>Normal<Value>0</Value></Option><Option>Integral<Value>0.50</Value></Option></ComboBox>"
            + "<CheckBox><Title>Extras</Title><ValueMode>0</ValueMode><SelectMin>1</SelectMin><SelectMax>2</SelectMax>"
            + "<Option>Bacon<Value>1.00</Value><Select>1</Select></Option><Option>Queijo<Value>0.80</Value></Option><Option> </Option></CheckBox>"
            + "<Counter><Title>Molhos</Title><ValueMode>2</ValueMode><SelectMin>0</SelectMin><SelectMax>3</SelectMax>"
            + "<Option>Ketchup<Value>0.20</Value></Option></Counter></Options></Menu>";

    private static Product2 product(String notes, double price) {
        // Only the notes and price vary; the name X-Burguer is what a document without a title
        // falls back to.
        return new Product2(103, "103", "X-Burguer", 0, null, price, 0, 0, "", 4, 0, 0, notes, new ArrayList<GrillOption>());
    }

    @Test
    public void readsTheDocumentsFieldsKindsPricesAndBounds() {
        // Text before the Menu tag is ignored, as the leading "Notas: " shows.
        Product2 product = product("Notas: " + MENU, 9.9);
        Order order = product.getOrder();

        assertFalse(product.hasParseError());
        // The title comes back upper-cased.
        assertEquals("HAMBURGUER", order.name);
        assertEquals("Sem cebola?", order.remark);
        assertEquals(5.0, order.subtotal, 0);
        assertEquals(AggregateMode.SumAllQuantities, order.totalMode);
        assertEquals(InputKind.EditBox, order.settings.editorType);
        assertEquals(5, order.settings.range.max);
        assertEquals(1, order.settings.range.min);

        assertEquals(4, order.fields.size());
        OptionKind[] kinds = {OptionKind.RadioButton, OptionKind.ComboBox, OptionKind.CheckBox, OptionKind.Counter};
        for (int i = 0; i < kinds.length; i++) {
            assertEquals(kinds[i], order.fields.get(i).fieldType);
            assertEquals(i, order.fields.get(i).index);
        }
        InputField extras = order.fields.get(2);
        assertEquals("Extras", extras.getLabel());
        assertEquals(2, extras.items.size());
        // The Select tag presets Bacon's count to 1.
        assertEquals(1, extras.items.get(0).count);
        assertEquals(0.8, extras.items.get(1).getPrice(), 1e-9);
        assertEquals(1, extras.items.get(1).index);
        // The dialog checks a count against minimum as the lower and maximum as the upper bound.
        assertEquals(1, extras.minimum);
        assertEquals(2, extras.maximum);
        // Ponto has no ValueMode tag yet reads as SelectedValue.
        assertEquals(AggregateMode.SelectedValue, order.fields.get(0).valueSource);
    }

    @Test
    public void composesTheLineTextFromTheChosenOptions() {
        Order order = product(MENU, 9.9).getOrder();
        // With Bem passado, two Ketchups and the preset Bacon, each chosen option gets its own
        // line; a count of 1 prints bare and 2 prints as "(2)".
        order.fields.get(0).items.get(1).count = 1;
        order.fields.get(3).items.get(0).count = 2;

        assertEquals("Bem passado\nBacon\nKetchup (2)", order.toText());
        // The note's line break becomes a space, and the note is appended as the last line.
        order.note = "bem\nquente";
        assertEquals("Bem passado\nBacon\nKetchup (2)\nbem quente", order.toText());
    }

    @Test
    public void takesTheProductsNameAndPriceWhenTheMenuLeavesThemOut() {
        // With no Title and a Value of 0, the order takes the product's name, upper-cased, and its
        // price of 7.5.
        Order order = product("<Menu><Value>0</Value></Menu>", 7.5).getOrder();
        assertEquals("X-BURGUER", order.name);
        assertEquals(7.5, order.subtotal, 0);
        assertTrue(order.fields.isEmpty());
    }

    @Test
    public void flagsADocumentThatCannotBeRead() {
        // An empty SelectMax cannot be read, so no order is built and the error flag is raised.
        Product2 broken = product("<Menu><Options><CheckBox><Title>X</Title><SelectMax/></CheckBox></Options></Menu>", 1);
        assertNull(broken.getOrder());
        assertTrue(broken.hasParseError());
        // Notes without a Menu give no order and raise no error.
        Product2 plain = product("sem menu", 1);
        assertNull(plain.getOrder());
        assertFalse(plain.hasParseError());
    }
}
