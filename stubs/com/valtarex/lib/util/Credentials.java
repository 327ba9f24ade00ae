// Stand-in for the suite's library (com.valtarex.lib): a set of named login attributes
// (Username, Password, Ssh2PrivateKey, Ssh2PassPhrase).
package com.valtarex.lib.util;

import java.util.HashMap;

public class Credentials implements Cloneable
{
    private HashMap<String, Object> attributes = new HashMap<String, Object>();

    public void setUsernamePassword(String username, String password)
    {
        setUsername(username);
        setPassword(password);
    }

    public void setUsername(String username)
    {
        setAttribute("Username", username);
    }

    public void setPassword(String password)
    {
        setAttribute("Password", password);
    }

    public String getUsername()
    {
        return getAttributeAsString("Username", "");
    }

    public String getPassword()
    {
        return getAttributeAsString("Password", "");
    }

    public Object getAttribute(String key)
    {
        return attributes.get(key);
    }

    public String getAttributeAsString(String key, String defaultValue)
    {
        Object value = attributes.get(key);
        return value == null ? defaultValue : value.toString();
    }

    public void setAttribute(String key, Object value)
    {
        attributes.put(key, value);
    }

    public void clearCredentials()
    {
        attributes.clear();
    }

    @SuppressWarnings("unchecked")
    public Object clone()
    {
        try
        {
            Credentials copy = (Credentials) super.clone();
            copy.attributes = (HashMap<String, Object>) attributes.clone();
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new InternalError(e);
        }
    }
}
