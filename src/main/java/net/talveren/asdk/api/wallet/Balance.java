/*
 * Fetches the user's balance asynchronously through BalanceData and hands only the numeric amount
 * to the caller, or forwards the HTTP failure details unchanged.
 */
package net.talveren.asdk.api.wallet;

import net.talveren.asdk.core.wallet.BalanceData;

import org.apache.http.HeaderIterator;

public class Balance {

    public void load(final BalanceListener listener) {
        // Both callbacks skip the caller when listener is null, so the load still runs but its
        // result is dropped.
        BalanceData.load(new BalanceData.BalanceDataListener() {

            @Override
            public void onSuccess(BalanceData data) {
                if(listener != null) {
                    listener.onSuccess(data.getBalance());
                }
            }

            @Override
            public void onFailure(int responseCode, HeaderIterator headers,
                    String body) {
                if(listener != null) {
                    listener.onFailure(responseCode, headers, body);
                }
            }

        });
    }

    public interface BalanceListener {
        public void onSuccess(long amount);
        public void onFailure(int responseCode, HeaderIterator headers,
                String body);
    }
}
