/*
 * Turns one string into another, single-method functional shape.
 */
package app.ios.wda;

public interface StringConverter {
    String convert(String input);
}
