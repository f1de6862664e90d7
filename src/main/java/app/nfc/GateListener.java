package app.nfc;

/**
 * Callbacks for gate progress, messages and errors. onProgress receives the current value first,
 * then the total.
 */
public interface GateListener {
    void onMessage(String message);
    void onProgress(int current, int max);
    void onError(int code);
}
