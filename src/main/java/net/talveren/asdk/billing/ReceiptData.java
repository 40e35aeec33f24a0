package net.talveren.asdk.billing;

/**
 * A stored receipt: the market's signed data and signature, and the order it belongs to.
 */
public class ReceiptData {
    /**
     * The fields are final and set only by the constructor. Values are kept as given, including
     * null.
     */
    private final String mOrderId;
    private final String mSignedData;
    private final String mSignature;

    public ReceiptData(String orderId, String signedData, String signature) {
        mOrderId = orderId;
        mSignedData = signedData;
        mSignature = signature;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSignedData() {
        return mSignedData;
    }

    public String getSignature() {
        return mSignature;
    }
}
