// Stand-in for the com.mindbright SSH2 library, which no registry serves: the operator's side of a connection, which StartSSH2 implements.
package com.mindbright.ssh2;

public interface SSH2Interactor
{
}
