/*
 * SecureStorage calls the byte pair on its whole settings file.
 */
package app.scan;

public interface CipherSource {
    String decryptString(String cipherText);

    String encryptString(String plainText);

    byte[] decryptBytes(byte[] cipherbytes);

    byte[] encryptBytes(byte[] plainbytes);
}
