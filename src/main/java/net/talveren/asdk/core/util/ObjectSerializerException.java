/*
 * Checked exception for serializer failures; ObjectSerializerBase's unchecked methods catch it and
 * rethrow it wrapped in IllegalArgumentException. Each constructor only passes message and cause
 * to Exception.
 */
package net.talveren.asdk.core.util;

/**
 * @see ObjectSerializer
 *
 */
public class ObjectSerializerException extends Exception {
    private static final long serialVersionUID = 1L;

    public ObjectSerializerException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ObjectSerializerException(String detailMessage) {
        super(detailMessage);
    }

    public ObjectSerializerException(Throwable throwable) {
        super(throwable);
    }

    public ObjectSerializerException() {
    }
}
