/*
 * Checks CPF and CNPJ validation. A valid number passes; changing either check digit fails; and
 * the wrong length, null or punctuated input also fails.
 */
package app.data;

import static org.junit.Assert.*;

import org.junit.Test;

/** The CPF and CNPJ checks that every client form runs before it sends a tax number. */
public class ReceiptUtilsTest {
    @Test
    public void acceptsACpfOnlyWithBothCheckDigits() {
        assertTrue(ReceiptUtils.isValidCpf("52998224725"));
        assertFalse(ReceiptUtils.isValidCpf("52998224715"));
        assertFalse(ReceiptUtils.isValidCpf("52998224724"));
        assertFalse(ReceiptUtils.isValidCpf("5299822472"));
        assertFalse(ReceiptUtils.isValidCpf(null));
        assertFalse(ReceiptUtils.isValidCpf("529.982.247"));
    }

    @Test
    public void acceptsACnpjOnlyWithBothCheckDigits() {
        assertTrue(ReceiptUtils.isValidCnpj("11222333000181"));
        assertFalse(ReceiptUtils.isValidCnpj("11222333000191"));
        assertFalse(ReceiptUtils.isValidCnpj("11222333000180"));
        // An 11-digit number that is a valid CPF is still rejected as a CNPJ because of its
        // length.
        assertFalse(ReceiptUtils.isValidCnpj("52998224725"));
        assertFalse(ReceiptUtils.isValidCnpj("529.982.247-25"));
    }
}
