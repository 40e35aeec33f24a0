package net.talveren.asdk.core.request;

public class Constants {
    /**
     * Same order as BaseClient.methods, so ordinal() indexes that array.
     */
    public enum HTTP_METHOD {
        GET, POST, PUT, DELETE
    }

    /** _NONE sends unsigned, _2LEGGED signs with the consumer only, _3LEGGED with the user's token too. */
    public enum OAUTH_TYPE {
        _NONE, _2LEGGED, _3LEGGED
    }
}
