/*
 * Declares the two callbacks of the credentials prompt: onOk receives the host, realm and entered
 * credentials, and onCancel receives nothing.
 */
package app.scan;

/**
 * Dialog asking for HTTP authentication credentials; its listeners hear OK and cancel.
 */
public class HttpAuthenticationDialog {
    public interface OkListener {
        void onOk(String host, String realm, String username, String password);
    }

    public interface CancelListener {
        void onCancel();
    }
}
