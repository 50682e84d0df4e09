/*
 * Compile stand-in for a class of outside code that no registry serves. PurchaseData.toString
 * calls a(Object) and uses nothing it returns; this stand-in does nothing with the object.
 */
package android.support.v4.media.session;

public final class b_2 {

    public static void a(Object o) {
    }
}
