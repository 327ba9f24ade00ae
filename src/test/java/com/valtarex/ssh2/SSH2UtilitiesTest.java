package com.valtarex.ssh2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class SSH2UtilitiesTest
{
    static String write(Path dir, String name, String text) throws IOException
    {
        return Files.writeString(dir.resolve(name), text).toString();
    }

    @Test
    void readsBothFormatsAndRefusesOthers() throws Exception
    {
        Path dir = Files.createTempDirectory("keys");
        assertEquals("AAAAdata", SSH2Utilities.loadPublicKey(write(dir, "a", "ssh-rsa  AAAAdata my comment\n")));
        assertEquals("AAAAonly", SSH2Utilities.loadPublicKey(write(dir, "b", "ssh-dss AAAAonly")));
        assertEquals("AAAAB3line1line2", SSH2Utilities.loadPublicKey(write(dir, "c",
                "---- BEGIN SSH2 PUBLIC KEY ----\nSubject: joe\nComment: \"a long \\\nComment\"\n"
                        + "AAAAB3line1\nline2\n---- END SSH2 PUBLIC KEY ----\n")));
        assertThrows(IOException.class, () -> SSH2Utilities.loadPublicKey(write(dir, "d", "-----BEGIN RSA PRIVATE KEY-----\n")));
        assertThrows(Exception.class, () -> SSH2Utilities.loadPublicKey(write(dir, "e", "---- BEGIN SSH2 PUBLIC KEY ----\nSubject: x\n")));
        assertThrows(IOException.class, () -> SSH2Utilities.loadPublicKey(dir.resolve("none").toString()));
    }

    @Test
    void mainPrintsTheKeyDataOfItsFiles() throws Exception
    {
        String[] names = { "c:\\download\\identity1.pub", "c:\\tmp\\ed.pub.pub", "c:\\tmp\\ed.secsh.pub" };
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try
        {
            for (int i = 0; i < names.length; i++)
                write(Paths.get(""), names[i], "ssh-rsa KEY" + i + " c\n");
            System.setOut(new PrintStream(printed, true));
            SSH2Utilities.main(new String[0]);
        }
        finally
        {
            System.setOut(stdout);
            for (String name : names)
                Files.deleteIfExists(Paths.get(name));
        }
        assertEquals(" Key File (c:\\download\\identity1.pub) :KEY0\n Key File (c:\\tmp\\ed.pub.pub) :KEY1\n"
                + " Key File (c:\\tmp\\ed.secsh.pub) :KEY2\n", printed.toString());
    }
}
