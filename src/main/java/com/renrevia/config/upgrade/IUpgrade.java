package com.renrevia.config.upgrade;

import com.renrevia.config.ConfigException;
import com.renrevia.util.xml.Node;

import java.io.PrintWriter;

/**
 * Contract for a versioned upgrader, loaded by name through reflection in Upgrade.
 */
interface IUpgrade
{
    // [upgrade the source configuration using the given instructions]
    public Node upgrade(Node src, Node instruction)
        throws ConfigException, UpgradeException;

    // [set PrintWriter to log statements to]
    public void setLogPrintWriter(PrintWriter pw);
}
