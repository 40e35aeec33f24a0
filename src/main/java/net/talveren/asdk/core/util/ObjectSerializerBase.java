package net.talveren.asdk.core.util;

/**
 *
 * {@link ObjectSerializerBase} is ObjectSerializer which DOES NOT throw Exception
 * but throws RuntimeException when any error occurred.
 * 
 */
public abstract class ObjectSerializerBase<IN, OUT> implements ObjectSerializer<IN, OUT> {

    /**
     * Same as deserialize() in ObjectSerializer, but it will not throw Exception(but RuntimeException)
     * 
     * @param out serialized object
     */
    @Override
    public IN deserializeUnchecked(OUT out) {
        // A checked ObjectSerializerException is rethrown as IllegalArgumentException with the
        // original as its cause, so callers need no try block and can still read the underlying
        // error.
        try {
            return deserialize(out);
        } catch (ObjectSerializerException e) {
            throw new IllegalArgumentException(e);
        }
    }
    
    /**
     * Same as serialize() in ObjectSerializer, but it wrap error with RuntimeException
     * @param in object to serialize
     */
    @Override
    public OUT serializeUnchecked(IN in) {
        try {
            return serialize(in);
        } catch (ObjectSerializerException e) {
            // Same wrapping as deserializeUnchecked, so both directions fail with the same
            // unchecked type.
            throw new IllegalArgumentException(e);
        }        
    }
}
