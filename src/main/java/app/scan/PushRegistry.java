package app.scan;

/**
 * The wipe side of AntiTheftManager (getDataHelper): isRegistered tells whether a wipe is under
 * way, setEnabled marks it, onRegistered takes a WIPE command (reply address, admin id,
 * signature).
 */
public interface PushRegistry {

    boolean isRegistered();

    void setEnabled(boolean enabled);

    void onRegistered(String replyAddress, String adminId, String signature);
}
