/*
 * Single-method interface, so a field's converter can be given as a lambda.
 */
package util;

/**
 * Turns the bytes of one record field into its value.
 */
public interface Converter {
    Object convert(Object given);
}
