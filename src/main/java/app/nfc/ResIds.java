/*
 * Holds one resource id, copied from the generated R class at class load.
 */
package app.nfc;

public abstract class ResIds {
    public static final int resId;
    static {
        resId = ru.iemc.nfcir.R.id.btnClear;
    }
}
