/*
 * Exposes the V1 billing receiver under this package, adding nothing.
 */
package net.talveren.asdk.billing;

import net.talveren.asdk.billing.v1.V1BillingReceiver;

public class BillingReceiver extends V1BillingReceiver {
}
