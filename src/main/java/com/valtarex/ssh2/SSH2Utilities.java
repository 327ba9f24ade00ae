package com.valtarex.ssh2;

import com.valtarex.lib.util.ResourceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;

/**
 * Utility methods for SSH2.
 *
 */

public class SSH2Utilities
{
    static ResourceManager resources = ResourceManager.getManager("com.valtarex.ssh2.Res");


    /**
     * Load the public key data from a key file.
     */
    public static String loadPublicKey(String filename) throws Exception
    {
        // Accepts either a one-line "ssh-TYPE KEYDATA COMMENT" key, returning KEYDATA, or an SSH2
        // public key block, returning its body lines joined without line breaks. Anything else
        // throws.
        File file = new File(filename);

        if (!file.exists())
        {
            throw new FileNotFoundException(filename);
        }

        if (!file.canRead()) {
            throw new java.io.IOException(
                "Cannot read file:" + file.getPath()
            );
        }

        // The file is read whole and closed at once; the lines are then taken from memory.
        BufferedReader reader = new BufferedReader(new StringReader(new String(Files.readAllBytes(file.toPath()))));


        StringBuffer s = new StringBuffer();
        String line = reader.readLine();

        if (line == null)
        {
            throw new java.io.IOException("Unrecognized file format.");
        }
        else
        {
            line = line.trim();

            /* One-line key format is:                */
            /* ssh-KEYTYPE(space)KEYDATA(space)COMMENT */
            /* Return the key data part.              */
            if (line.indexOf("ssh-") != -1)
            {
                // Skip past the key type.
                int spaceLocation = line.indexOf(' ', 4);
                if (spaceLocation == -1)
                {
                    throw new java.io.IOException("Unrecognized file format.");
                }

                // Skip past the spaces in front of the key data.
                while(line.charAt(spaceLocation) == ' ')
                {
                    spaceLocation++;

                };
                // Key data ends at the next space, or at the end of the line when no comment
                // follows. Example: "ssh-rsa  KEYDATA note" gives "KEYDATA".
                int endLine = line.indexOf(' ',spaceLocation);

                if(endLine == -1)
                {
                    endLine = line.length();
                }
                if (endLine > spaceLocation)
                {
                    return(line.substring(spaceLocation, endLine));
                }
                else
                {
                    throw new java.io.IOException("Unrecognized file format.");
                }
            }
        }

        // SSH2 key file format: skip the header lines, then join the
        // key body lines up to the END marker.
        boolean foundColon = false;

        if(line.indexOf("---- BEGIN SSH2") != -1)
        {
            line = reader.readLine();
            while( (line != null) && (foundColon || (line.indexOf(':') != -1)) )
            {
                // A header line ending in a backslash continues on the next line, which is skipped
                // even without a colon.
                if(line.endsWith("\\"))
                {
                    foundColon = true;
                }
                else
                {
                    foundColon = false;
                }
                line = reader.readLine();
            }

            if(line == null)
            {
                throw new Exception("Unrecognized file format.");
            }

            // Body lines are appended until the END marker line starting with "---".
            while(!line.startsWith("---"))
            {
                s.append(line);
                line = reader.readLine();
                if(line == null)
                {
                    throw new java.io.IOException("Unrecognized file format.");
                }
            }
            return(s.toString());
        }
        else
        {
            throw new java.io.IOException("Unrecognized file format.");
        }
    }

    /**
     * Prints the key data of each listed file. The first failure stops the rest.
     */
    public static void main(String args[])
    {
        try
        {
            String fileName[] =
            {
                // SAPI2 Key Type
                "c:\\download\\identity1.pub",
                // SSH.COM Key Type
                "c:\\tmp\\ed.pub.pub",
                "c:\\tmp\\ed.secsh.pub"
            };

            for(int i = 0; i < fileName.length; i++)
            {
                String tmp = SSH2Utilities.loadPublicKey(fileName[i]);
                System.out.println(" Key File ("+fileName[i]+") :"+tmp);
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
