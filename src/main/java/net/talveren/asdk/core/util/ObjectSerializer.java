/*
 * Converts values both ways; checked forms throw ObjectSerializerException, unchecked forms
 * declare nothing.
 */
package net.talveren.asdk.core.util;

public interface ObjectSerializer<IN, OUT> {
    OUT serialize(IN in) throws ObjectSerializerException;

    IN deserialize(OUT out) throws ObjectSerializerException;

    OUT serializeUnchecked(IN in);

    IN deserializeUnchecked(OUT out);
}
