package app.nfc;

/**
 * Callbacks for gate progress, messages and errors. onProgress receives the total first, then the
 * current value.
 */
public interface GateListener {
    void onMessage(String s);
    void onProgress(int max, int current);
    void onError(int code);
}
