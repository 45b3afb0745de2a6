/*
 * Encodes a tax number: a two-digit checksum is appended, then each character is shifted forward
 * through a fixed alphabet, the first by a constant and each later one by the char code of the
 * previously encoded character, so the shifts chain. Characters outside the alphabet pass through
 * unchanged.
 */
package app.data;

public class CodeEncoder {

    private char[] alphabet = "VQ8SL9BPKE3TMICDNJZAXGHOUWF640571Y2R".toCharArray();

    public String encode(String clientTaxNumber, int rotateSteps) {
        // Example: "1" gives 49 * 2 = 98, so the string becomes "198"; char codes are used, not
        // digit values.
        int checkDigit = checksum(clientTaxNumber);
        String orderString = String.format("%s%02d", clientTaxNumber, checkDigit);

        String encoded = "";
        char[] orderStringChars = orderString.toCharArray();

        char[] prev = "".toCharArray();
        for (int i = 0; i < orderStringChars.length; i++) {
            if (i == 0) {
                // Here 100 + i is 100, moving the first character 99 places.
                encoded += rotate(orderStringChars[i], true, 100 + i, rotateSteps);
                prev = encoded.toCharArray();
            } else {
                encoded += rotate(orderStringChars[i], true, prev[i-1], rotateSteps);
                prev = encoded.toCharArray();
            }
        }

        return encoded;
    }

    private int checksum(String taxNumber) {
        int[] pesos = new int[] { 2, 7, 1, 8, 2, 8, 1, 8, 2, 8, 4, 5, 9, 4, 5, 2, 3, 5 };

        char[] clientTaxNumberChars = taxNumber.toCharArray();

        int somatorio = 0;
        for (int i = 0; i < clientTaxNumberChars.length; i++) {
            somatorio += clientTaxNumberChars[i] * pesos[i % pesos.length];
        }

        return (somatorio % 100);
    }

    /**
     * Moves c asciiCode - 1 places forward, wrapping at the end; asciiCode 1 or less returns c
     * itself since the do-while runs once.
     */
    private char rotate(char c, boolean clockwise, int asciiCode, int rotateSteps) {
        char pos;
        char[] alphabetChars = this.alphabet;
        String alphabetString = new String(alphabetChars);
        int temp, currentPos = alphabetString.indexOf(c);

        if (currentPos == -1)
            return c;

        if (clockwise) {
            temp = 0;

            do {
                pos = alphabetChars[currentPos];
                temp++;

                if (++currentPos >= alphabetString.length())
                    currentPos = 0;
            } while (temp < asciiCode);
        }
        else {
            temp = 0;

            do {
                pos = alphabetChars[currentPos];
                temp++;

                if (--currentPos < 0)
                    currentPos = alphabetString.length() - 1;
            } while (temp < asciiCode);
        }

        return pos;
    }

}
