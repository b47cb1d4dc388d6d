/*
 * Builds the numeral by greedy subtraction over paired value and symbol tables, which include the
 * subtractive pairs such as 900 (CM) and 4 (IV).
 */
package mx.teldalio.Utils;

// Número romano de un entero positivo, p. ej. 14 -> "XIV"
public class RomanNumeral {

    private static final int[] VALORES = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
    private static final String[] SIMBOLOS = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};

    private int numero;

    public RomanNumeral(int numero) {
        this.numero = numero;
    }

    @Override
    public String toString() {
        StringBuilder romano = new StringBuilder();
        int resto = numero;
        // For 14, X is taken first (leaving 4), then IV (leaving 0). Zero or a negative number
        // gives an empty string, and there is no upper limit, so 4000 gives MMMM.
        for (int i = 0; i < VALORES.length; i++) {
            while (resto >= VALORES[i]) {
                romano.append(SIMBOLOS[i]);
                resto -= VALORES[i];
            }
        }
        return romano.toString();
    }
}
