// Stand-in for the com.mindbright SSH2 library, which no registry serves: password login.
package com.mindbright.ssh2;

import net.schmizz.sshj.userauth.method.AuthMethod;
import net.schmizz.sshj.userauth.method.AuthPassword;
import net.schmizz.sshj.userauth.password.PasswordUtils;

public class SSH2AuthPassword implements SSH2Authenticator.Module
{
    private final String password;

    public SSH2AuthPassword(String password)
    {
        this.password = password;
    }

    public AuthMethod authMethod()
    {
        return new AuthPassword(PasswordUtils.createOneOff(password.toCharArray()));
    }
}
