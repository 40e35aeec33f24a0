/*
 * Converts EventDetails to and from UTF-8 encoded JSON bytes with the supplied Gson, so both
 * directions share the same field mapping.
 */
package net.talveren.asdk.core.calendar;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import net.talveren.asdk.api.calendar.EventDetails;
import net.talveren.asdk.core.util.ObjectSerializerBase;
import net.talveren.asdk.core.util.ObjectSerializerException;
import com.google.gson.Gson;

public class EventDetailsByteArraySerializer
extends ObjectSerializerBase<EventDetails, byte[]>
{
    private final Gson gson;
    
    public EventDetailsByteArraySerializer (Gson gson) {
        this.gson = gson;
    }
    
    @Override
    public EventDetails deserialize (byte[] value) throws ObjectSerializerException {
        try {
            final Reader reader = new InputStreamReader(
                new ByteArrayInputStream(value),
                "UTF-8"
            );
            return this.gson.fromJson(reader, EventDetails.class);
        } catch (Exception exc) {
            throw new ObjectSerializerException(exc);
        }
    }

    @Override
    public byte[] serialize (EventDetails value) throws ObjectSerializerException {
        // Only the encoding failure is wrapped; UTF-8 is a charset every Java platform must
        // support, so this path does not normally throw.
        try {
            final String serialized = this.gson.toJson(value);
            return serialized.getBytes("UTF-8");
        } catch (UnsupportedEncodingException exc) {
            throw new ObjectSerializerException(exc);
        }
    }
}
