/* Stand-in for the Play Billing library (not the store), under the short names the game code calls. */
package d;

import com.android.billingclient.api.BillingResult;

public interface f_2 {
    /** Consume answered, with the token it was given. */
    void a(BillingResult billingResult, String purchaseToken);
}
