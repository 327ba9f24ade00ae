package com.valtarex.ssh2.util;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JProgressBar;

/**
 * Seed bytes for the random generators. They are read from the two random devices; mouse moves
 * over the components handed to addEntropyGenerator feed an entropy pool whose bits are counted,
 * shown on the progress bars handed to addProgress, and mixed into getBytesBlocking.
 */
public class RandomSeed
{
    /** entropy bits one mouse move is counted for */
    static final int BITS_PER_MOVE = 2;

    private final String devRandom;
    private final String devURandom;
    private final MessageDigest pool;
    private int availableBits = 0;
    private final List<JProgressBar> progressBars = new ArrayList<JProgressBar>();

    public RandomSeed(String devRandom, String devURandom)
    {
        this.devRandom = devRandom;
        this.devURandom = devURandom;
        try
        {
            pool = MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Reads from the blocking device, mixed with the mouse entropy pool when mixPool is set. */
    public byte[] getBytesBlocking(int count, boolean mixPool)
    {
        byte[] bytes = readDevice(devRandom, count);
        if (mixPool)
        {
            byte[] mix;
            synchronized (this)
            {
                pool.update(bytes);
                mix = poolBytes();
            }
            for (int i = 0; i < count; i++)
                bytes[i] ^= mix[i % mix.length];
        }
        return bytes;
    }

    public byte[] getBytesBlocking(int count)
    {
        return getBytesBlocking(count, true);
    }

    /** Reads from the non-blocking device. */
    public byte[] getBytes(int count)
    {
        return readDevice(devURandom, count);
    }

    public synchronized int getAvailableBits()
    {
        return availableBits;
    }

    public synchronized void resetEntropyCount()
    {
        availableBits = 0;
    }

    public synchronized void addProgress(JProgressBar bar)
    {
        if (!progressBars.contains(bar))
            progressBars.add(bar);
    }

    public void addEntropyGenerator(Component component)
    {
        component.addMouseMotionListener(new MouseMotionAdapter()
        {
            public void mouseMoved(MouseEvent e)
            {
                addEntropy(e.getX(), e.getY(), e.getWhen());
            }
        });
    }

    synchronized void addEntropy(int x, int y, long when)
    {
        pool.update(new byte[] { (byte) x, (byte) (x >> 8), (byte) y, (byte) (y >> 8),
                (byte) when, (byte) (when >> 8), (byte) (when >> 16), (byte) (when >> 24) });
        availableBits += BITS_PER_MOVE;
        for (JProgressBar bar : progressBars)
            bar.setValue(availableBits);
    }

    /** The current digest of the pool; the pool itself goes on. */
    private byte[] poolBytes()
    {
        try
        {
            return ((MessageDigest) pool.clone()).digest();
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readDevice(String device, int count)
    {
        byte[] bytes = new byte[count];
        try (DataInputStream in = new DataInputStream(new FileInputStream(device)))
        {
            in.readFully(bytes);
        }
        catch (IOException e)
        {
            // no such device here: take the platform's seed source instead
            bytes = new java.security.SecureRandom().generateSeed(count);
        }
        return bytes;
    }
}
