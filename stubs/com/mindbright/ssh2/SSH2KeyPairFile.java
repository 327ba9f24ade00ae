// Stand-in for the com.mindbright SSH2 library, which no registry serves: a private key file. It is written as a PEM key,
// encrypted with AES-128-CBC when there is a passphrase, which sshj and OpenSSH both read; load
// also reads the other formats sshj knows, OpenSSH's own among them.
package com.mindbright.ssh2;

import com.mindbright.jca.security.KeyPair;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.userauth.keyprovider.KeyProvider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder;

public class SSH2KeyPairFile
{
    private KeyPair keyPair;
    private String algorithmName;

    public SSH2KeyPairFile()
    {
    }

    /** The PEM form has no place for the version and the comment; the .pub file keeps the comment. */
    public SSH2KeyPairFile(KeyPair keyPair, String version, String comment)
    {
        this.keyPair = keyPair;
    }

    public void load(String file, String passphrase) throws IOException
    {
        KeyProvider keys = new SSHClient().loadKeys(file, passphrase);
        keyPair = new KeyPair(new java.security.KeyPair(keys.getPublic(), keys.getPrivate()));
        algorithmName = keys.getType().toString();
    }

    public String getAlgorithmName()
    {
        return algorithmName;
    }

    public KeyPair getKeyPair()
    {
        return keyPair;
    }

    public void store(String file, SecureRandom random, String passphrase) throws IOException
    {
        try (JcaPEMWriter pem = new JcaPEMWriter(new FileWriter(file)))
        {
            if (passphrase == null || passphrase.length() == 0)
                pem.writeObject(keyPair.getPrivate());
            else
                pem.writeObject(keyPair.getPrivate(), new JcePEMEncryptorBuilder("AES-128-CBC")
                        .setProvider(new BouncyCastleProvider()).setSecureRandom(random).build(passphrase.toCharArray()));
        }
        // OpenSSH takes no private key that others can read
        Files.setPosixFilePermissions(Paths.get(file), PosixFilePermissions.fromString("rw-------"));
    }
}
