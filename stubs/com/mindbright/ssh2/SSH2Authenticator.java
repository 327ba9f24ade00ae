// Stand-in for the com.mindbright SSH2 library, which no registry serves: the login methods of a user, tried in the order added.
package com.mindbright.ssh2;

import java.util.ArrayList;
import java.util.List;

import net.schmizz.sshj.userauth.method.AuthMethod;

public class SSH2Authenticator
{
    interface Module
    {
        AuthMethod authMethod();
    }

    final String username;
    final List<AuthMethod> methods = new ArrayList<AuthMethod>();

    public SSH2Authenticator(String username)
    {
        this.username = username;
    }

    /**
     * Ignores name, unlike MindTerm, which files modules by method name.
     */
    public void addModule(String name, Module module)
    {
        methods.add(module.authMethod());
    }
}
