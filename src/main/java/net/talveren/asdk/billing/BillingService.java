/*
 * Exposes the V1 billing service under this package, unchanged.
 */
package net.talveren.asdk.billing;

import net.talveren.asdk.billing.v1.V1BillingService;

public class BillingService extends V1BillingService {
}
