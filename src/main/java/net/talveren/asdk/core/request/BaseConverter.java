/*
 * Reads an HTTP response body into bytes, undoing gzip when the Content-Encoding header lists it,
 * and hands the bytes to the subclass's byteToTarget to build the result. convert fixes the order:
 * gzip decoding first, the raw entity as fallback, then conversion. A missing response, a missing
 * entity or a failed read makes convert return null without calling byteToTarget.
 */
package net.talveren.asdk.core.request;

import android.net.ParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.talveren.asdk.core.GLog;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public abstract class BaseConverter<T> implements IConverter<T> {
    private static final String TAG = BaseConverter.class.getSimpleName();

    /**
     * Content-Encoding elements are checked in order, and the first gzip element that decodes
     * without ParseException wins. If none does, or its read gave null, the entity is read as is.
     */
    @Override
    public T convert(HttpResponse response) {
        T converted = null;
        if (response != null) {
            HttpEntity httpEntity = response.getEntity();
            if (httpEntity != null) {
                byte[] entityByte = null;
                Header header = httpEntity.getContentEncoding();
                if(header != null) {
                    HeaderElement[] codecs = header.getElements();
                    for (int i = 0; i < codecs.length; i++) {
                        if (codecs[i].getName().equalsIgnoreCase("gzip")) {
                            try {
                                GzipDecompressingEntity entity = new GzipDecompressingEntity(httpEntity);
                                entityByte = entityToByte(entity);
                                break;
                            } catch(ParseException e) {
                                RequestLogger.getInstance().printStackTrace(TAG, e);
                            }
                        }
                    }
                }
                if(entityByte == null) {
                    entityByte = entityToByte(httpEntity);
                }
                
                if(entityByte != null) {
                    converted = byteToTarget(entityByte);
                }
            }
        }
        return converted;
    }
    
    /**
     * Reads the whole entity into memory and returns the bytes. Returns null when the entity is
     * null or reading fails. Once opened, the input stream is closed on every path.
     */
    protected byte[] entityToByte(HttpEntity entity) {
        byte[] bytes = null;
        
        if(entity != null) {
            InputStream input = null;
            ByteArrayOutputStream output = null;
            
            try {
                input = entity.getContent();
                // A known length sizes both the output and the read buffer: 10000 bytes gives one
                // 10000-byte buffer, while an unknown length (-1) uses 4096.
                int contentLength = 4096;
                int entityLength = (int) entity.getContentLength();
                if (entityLength >= 0) {
                    contentLength = entityLength;
                }
                output = new ByteArrayOutputStream(contentLength);
                // a zero-length buffer would make read() return 0 forever
                byte[] buffer = new byte[contentLength > 0 ? contentLength : 4096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
                // Taken only once the whole body has been read, so a read error returns null, not
                // the bytes that arrived before it.
                bytes = output.toByteArray();
            } catch (IllegalStateException e) {
                RequestLogger.getInstance().printStackTrace(TAG, e);
            } catch (IOException e) {
                RequestLogger.getInstance().printStackTrace(TAG, e);
            } finally {
                try {
                    if(input != null) {
                        input.close();
                    }
                } catch (IOException e) {
                    RequestLogger.getInstance().printStackTrace(TAG, e);
                }
            }
            
            // Closing a ByteArrayOutputStream has no effect, so this step cannot change the
            // returned bytes.
            if(output != null) {
                try {
                    output.close();
                } catch(IOException e) {
                    GLog.printStackTrace(TAG, e);
                }
            }
        } else {
            RequestLogger.getInstance().w(TAG, "entity is null, fail to convert to Byte[]");
        }
        
        return bytes;
    }
    
    /**
     * Subclasses turn the full body into T; convert calls this only with non-null bytes.
     */
    protected abstract T byteToTarget(byte[] body);
}
