package unnamed;

/** What came of connecting to the store, as IapBilling reports it. */
public interface ConnectListener {

    void onSuccess();

    void onFail(Exception error);

    void onNotSupported();
}
