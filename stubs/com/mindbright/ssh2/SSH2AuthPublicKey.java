// Stand-in for the com.mindbright SSH2 library, which no registry serves: public-key login with the key pair of a signature.
package com.mindbright.ssh2;

import java.security.KeyPair;

import net.schmizz.sshj.userauth.keyprovider.KeyPairWrapper;
import net.schmizz.sshj.userauth.method.AuthMethod;
import net.schmizz.sshj.userauth.method.AuthPublickey;

public class SSH2AuthPublicKey implements SSH2Authenticator.Module
{
    private final SSH2Signature signature;

    public SSH2AuthPublicKey(SSH2Signature signature)
    {
        this.signature = signature;
    }

    public AuthMethod authMethod()
    {
        return new AuthPublickey(new KeyPairWrapper(new KeyPair(signature.getPublicKey(), signature.getPrivateKey())));
    }
}
