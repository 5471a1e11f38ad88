package app.scan;

/**
 * The alarm side of AntiTheftManager (getSimHelper): setCredentials takes an ALRM command (reply
 * address, admin id, repetitions, signature), setEnabled sounds or stops the alarm.
 */
public interface CredentialSink {
    void setCredentials(String replyAddress, String adminId, String repetitions, String signature);
    void setEnabled(boolean enabled);
}
