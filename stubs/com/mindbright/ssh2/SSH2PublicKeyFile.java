// Stand-in for the com.mindbright SSH2 library, which no registry serves: a public key file in OpenSSH's one-line form
// (type, key data, comment), as authorized_keys takes it, or in the SSH2 block form.
package com.mindbright.ssh2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Base64;

import net.schmizz.sshj.common.Buffer;
import net.schmizz.sshj.common.KeyType;

public class SSH2PublicKeyFile
{
    private PublicKey key;
    private String comment = "";

    public SSH2PublicKeyFile()
    {
    }

    /** The subject belongs to the block form's headers, which this file does not write. */
    public SSH2PublicKeyFile(PublicKey key, String subject, String comment)
    {
        this.key = key;
        this.comment = comment == null ? "" : comment;
    }

    /** Reads a file in the one-line form. */
    public void load(String file) throws IOException
    {
        String[] fields = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8).trim().split(" ", 3);
        key = new Buffer.PlainBuffer(Base64.getDecoder().decode(fields[1])).readPublicKey();
        comment = fields.length > 2 ? fields[2] : "";
    }

    public boolean sameAs(PublicKey other)
    {
        return Arrays.equals(blob(key), blob(other));
    }

    public void store(String file) throws IOException
    {
        store(file, false);
    }

    public void store(String file, boolean blockForm) throws IOException
    {
        String text;
        if (blockForm)
            text = "---- BEGIN SSH2 PUBLIC KEY ----\nComment: \"" + comment + "\"\n"
                    + Base64.getMimeEncoder(70, new byte[] { '\n' }).encodeToString(blob(key))
                    + "\n---- END SSH2 PUBLIC KEY ----\n";
        else
            text = KeyType.fromKey(key) + " " + Base64.getEncoder().encodeToString(blob(key))
                    + (comment.length() == 0 ? "" : " " + comment) + "\n";
        Files.write(Paths.get(file), text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] blob(PublicKey key)
    {
        return new Buffer.PlainBuffer().putPublicKey(key).getCompactData();
    }
}
