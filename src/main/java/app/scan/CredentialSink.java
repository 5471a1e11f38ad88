package app.scan;

public interface CredentialSink {
    void setCredentials(String username, String password, String token, String provider);
    void setEnabled(boolean enabled);
}
