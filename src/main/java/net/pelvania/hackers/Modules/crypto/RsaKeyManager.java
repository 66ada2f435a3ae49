/*
 * Keeps an RSA key pair in two files under the app's files directory: "data/pk.data" holds the
 * PKCS#8-encoded private key and "data/pb.data" the X.509-encoded public key. The constructor
 * tries to load both files; if either is missing, a fresh pair is generated and written over both.
 * Any other exception during loading or generating is printed and swallowed, so callers must allow
 * publicKey to still be null after construction.
 */
package net.pelvania.hackers.Modules.crypto;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class RsaKeyManager {

    Context context;

    private PrivateKey privateKey;
    /**
     * Only the public half is readable from outside; the private key stays inside this object.
     */
    public PublicKey publicKey;

    public RsaKeyManager(Context context) {
        this.context = context;

        try {
            this.loadKeys();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void loadKeys() throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        File privateKeyFile = new File(context.getFilesDir()+"/data/","pk.data");
        File publicKeyFile = new File(context.getFilesDir()+"/data/","pb.data");

        // File.length returns 0 for a missing file, so the buffer is then empty and the
        // FileInputStream below throws FileNotFoundException.
        int privateKeySize = (int) privateKeyFile.length();
        int publicKeySize = (int) publicKeyFile.length();

        byte[] privateData = new byte[privateKeySize];
        byte[] publicData  = new byte[publicKeySize];


        BufferedInputStream buf;
        try {
            buf = new BufferedInputStream(new FileInputStream(privateKeyFile));
            // A single read call fills a buffer sized to the file's length.
            buf.read(privateData, 0, privateData.length);
            buf.close();
        } catch (FileNotFoundException e) {
            // A missing private key file discards both keys; generateKeys creates a new pair and
            // saveKeys overwrites any existing public key file.
            generateKeys();
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            buf = new BufferedInputStream(new FileInputStream(publicKeyFile));
            buf.read(publicData, 0, publicData.length);
            buf.close();
        } catch (FileNotFoundException e) {
            // Likewise, a missing public key file replaces the private key just read with a newly
            // generated pair.
            generateKeys();
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Both halves are decoded with one RSA KeyFactory; bytes that do not form a valid encoding
        // throw InvalidKeySpecException, which the constructor prints.
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");

        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicData);
        this.publicKey = keyFactory.generatePublic(publicKeySpec);
        PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privateData);
        this.privateKey = keyFactory.generatePrivate(privateKeySpec);
    }

    private void saveKeys() throws IOException {

        // JCA RSA keys encode the private key as PKCS#8 and the public key as X.509, the same
        // formats loadKeys expects when it reads the files back.
        PKCS8EncodedKeySpec pk8 = new PKCS8EncodedKeySpec(privateKey.getEncoded());
        X509EncodedKeySpec x509 = new X509EncodedKeySpec(publicKey.getEncoded());

        File dir = new File(context.getFilesDir()+"/data/");
        // The data subdirectory must exist before writing, because FileOutputStream cannot create
        // missing parent directories.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File privateKeyFile = new File(context.getFilesDir() + "/data/", "pk.data");
        File publicKeyFile = new File(context.getFilesDir()+"/data/","pb.data");
        if (!privateKeyFile.exists())
            privateKeyFile.createNewFile();

        // The private key is written first, so an IOException on this file leaves the public key
        // file untouched.
        FileOutputStream fos = new FileOutputStream(privateKeyFile);

        fos.write(pk8.getEncoded());
        fos.flush();
        fos.close();

        if (!publicKeyFile.exists())
            publicKeyFile.createNewFile();

        fos = new FileOutputStream(publicKeyFile);

        fos.write(x509.getEncoded());
        fos.flush();
        fos.close();
    }

    /**
     * Both fields are replaced in memory before saving; if saveKeys then fails, the object holds
     * the new pair while the files may still hold the old one.
     */
    public void generateKeys() throws IOException, NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.genKeyPair();
        this.publicKey = pair.getPublic();
        this.privateKey = pair.getPrivate();
        this.saveKeys();
    }
}
