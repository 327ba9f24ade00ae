package com.valtarex.ssh2.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

/**
 * Lays a container out with a GridBagLayout, adding each component in a given row with the
 * current constraints.
 */
public class AWTGridBagContainer
{
    private final Container container;
    private final GridBagLayout layout = new GridBagLayout();
    private final GridBagConstraints constraints = new GridBagConstraints();

    public AWTGridBagContainer(Container container)
    {
        this.container = container;
        container.setLayout(layout);
    }

    /** Adds the component after the others of the row, spanning colspan columns (0: the rest of the row). */
    public void add(Component component, int row, int colspan)
    {
        constraints.gridy = row;
        constraints.gridx = GridBagConstraints.RELATIVE;
        constraints.gridwidth = colspan == 0 ? GridBagConstraints.REMAINDER : colspan;
        container.add(component, constraints);
    }

    /** The constraints the next add uses. */
    public GridBagConstraints getConstraints()
    {
        return constraints;
    }

    public GridBagLayout getLayout()
    {
        return layout;
    }
}
