package stubs.billing;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Stand-in for the app's signing key pair at the store: the store's billing service stand-in
 * signs each purchase (SHA1withRSA, Base64, as the store does) with the private key, and the
 * purchase server stand-in checks the signature with the public key. The pair is made on first use
 * and kept in target/store-signing.key (private and public key, Base64, one a line).
 */
public final class StoreKey {
    private StoreKey() {
    }

    public static synchronized KeyPair get(File stubsDir) throws IOException, GeneralSecurityException {
        File file = new File(stubsDir, "../target/store-signing.key");
        if (!file.exists()) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            String text = Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()) + "\n"
                    + Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()) + "\n";
            file.getParentFile().mkdirs();
            File tmp = File.createTempFile("store-signing", ".tmp", file.getParentFile());
            Files.write(tmp.toPath(), text.getBytes(StandardCharsets.UTF_8));
            try {
                // the first writer wins when two processes start at once
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                tmp.delete();
            }
        }
        String[] lines = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n");
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        PrivateKey privateKey = rsa.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(lines[0].trim())));
        PublicKey publicKey = rsa.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(lines[1].trim())));
        return new KeyPair(publicKey, privateKey);
    }

    public static String sign(KeyPair pair, String data) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(pair.getPrivate());
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    public static boolean verify(KeyPair pair, String data, String base64Signature) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(pair.getPublic());
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getDecoder().decode(base64Signature));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
