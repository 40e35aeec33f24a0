/*
 * Converts an HTTP method, given as an integer code or as a name, into the HTTP_METHOD enum. Any
 * input outside the four supported methods throws IllegalStateException.
 */
package net.talveren.asdk.core.request.helper;

import java.util.Locale;

import net.talveren.asdk.core.request.Constants.HTTP_METHOD;

public class MethodHelper {

    /**
     * Codes map in order: 0 is GET, 1 is POST, 2 is PUT and 3 is DELETE. For example, 4 or -1
     * falls to the final branch and throws.
     */
    public static HTTP_METHOD parseInt(int method) {
        HTTP_METHOD result;
        if (0 == method) {
            result = HTTP_METHOD.GET;
        } else if (1 == method) {
            result = HTTP_METHOD.POST;
        } else if (2 == method) {
            result = HTTP_METHOD.PUT;
        } else if (3 == method) {
            result = HTTP_METHOD.DELETE;
        } else {
            throw new IllegalStateException();
        }
        return result;
    }
    
    /**
     * Matching ignores case, so "Post" and "POST" both give POST. Locale.US keeps the lowercasing
     * independent of the device locale. A null method throws NullPointerException at the first
     * toLowerCase.
     */
    public static HTTP_METHOD parseString(String method) {
        HTTP_METHOD result;
        if ("get".equals(method.toLowerCase(Locale.US))) {
            result = HTTP_METHOD.GET;
        } else if ("post".equals(method.toLowerCase(Locale.US))) {
            result = HTTP_METHOD.POST;
        } else if ("put".equals(method.toLowerCase(Locale.US))) {
            result = HTTP_METHOD.PUT;
        } else if ("delete".equals(method.toLowerCase(Locale.US))) {
            result = HTTP_METHOD.DELETE;
        } else {
            throw new IllegalStateException();
        }
        return result;
    }
}
