// Stand-in for the com.mindbright SSH2 library, which no registry serves: the connection's settings, as an sshj Config.
package com.mindbright.ssh2;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.schmizz.sshj.Config;
import net.schmizz.sshj.DefaultConfig;
import net.schmizz.sshj.common.Factory;

public class SSH2Preferences
{
    final Config config = new DefaultConfig();

    /**
     * Offers only the listed key-exchange, host-key, cipher and MAC algorithms, in their order
     * (sshj takes one list for both directions, so the client-to-server lists are used), and the
     * package version. No timeout cuts off the key exchange while the operator answers questions.
     */
    public SSH2Preferences(Properties props)
    {
        config.setKeyExchangeFactories(select(config.getKeyExchangeFactories(), props.getProperty("kex-algorithms")));
        config.setKeyAlgorithms(select(config.getKeyAlgorithms(), props.getProperty("server-host-key-algorithms")));
        config.setCipherFactories(select(config.getCipherFactories(), props.getProperty("enc-algorithms-cli2srv")));
        config.setMACFactories(select(config.getMACFactories(), props.getProperty("mac-algorithms-cli2srv")));
        config.setVersion(props.getProperty("package-version"));
        config.setTimeoutMs(0);
    }

    private static <T> List<Factory.Named<T>> select(List<Factory.Named<T>> known, String names)
    {
        List<Factory.Named<T>> chosen = new ArrayList<Factory.Named<T>>();
        for (String name : names.split(","))
            for (Factory.Named<T> factory : known)
                if (factory.getName().equals(name))
                    chosen.add(factory);
        return chosen;
    }
}
