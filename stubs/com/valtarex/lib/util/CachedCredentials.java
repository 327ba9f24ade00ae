// Stand-in for the suite's library (com.valtarex.lib): the credentials of the last login, kept in memory.
package com.valtarex.lib.util;

public class CachedCredentials
{
    private static Credentials cached = new Credentials();

    public static synchronized Credentials getAllCredentials()
    {
        return cached;
    }

    public static synchronized void setCredentials(Credentials credentials)
    {
        cached = (Credentials) credentials.clone();
    }

    public static synchronized String getUsername()
    {
        return cached.getUsername();
    }

    public static synchronized String getPassword()
    {
        return cached.getPassword();
    }
}
