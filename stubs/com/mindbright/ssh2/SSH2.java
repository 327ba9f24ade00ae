// Stand-in for the com.mindbright SSH2 library, which no registry serves: version strings.
package com.mindbright.ssh2;

import net.schmizz.sshj.DefaultConfig;

public class SSH2
{
    /** The software version sent to the server: no spaces in the name, the comment after a space. */
    public static String getPackageVersion(String name, int major, int minor, String comment)
    {
        return name.replace(' ', '_') + "_" + major + "." + minor + " " + comment;
    }

    public static String getVersionId()
    {
        return "SSH-2.0-" + new DefaultConfig().getVersion();
    }
}
