/*
 * Holds the purchase list that BillingManager delivers to the activity, together with a
 * continuation token. BillingManager keeps calling getToken until it returns null, and only then
 * reads getPurchases.
 */
package app.billing;

import java.util.ArrayList;
import java.util.Iterator;

public class PurchaseData {


    private String token;

    private ArrayList skuList = new ArrayList();
    private ArrayList signatureList = new ArrayList();
    private ArrayList dataList = new ArrayList();

    private ArrayList purchases = new ArrayList();

    public String getToken() {
        return this.token;
    }


    /**
     * Returns the list field itself, so callers share that object.
     */
    public ArrayList getPurchases() {
        return purchases;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        Iterator iter = purchases.iterator();
        if (iter.hasNext()) {
            android.support.v4.media.session.b_2.a(iter.next());
            sb.append("\n");
            throw null;
        }
        return sb.toString();
    }
}
