package unnamed;

/** What came of connecting a billing back end to its store. */
public interface ConnectCallback {

    void onSuccess();

    void onFail(Exception error);

    void onDisconnected();

    void onNotSupported();
}
