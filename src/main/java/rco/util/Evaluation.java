package rco.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;

/**
 * Performs the REO analysis of an RCO: each use of a component whose name
 * SoseUtil.setREOComponentName made is recorded as one line on standard output, holding the
 * instance name, the component's REO name and what happened. Other components are not recorded.
 */
public class Evaluation
{
  String instanceName = null;

  public Evaluation(Container rco, String instanceName)
  {
    this.instanceName = instanceName;
    watch(rco);
  }

  // Listens to every REO-named component below c: buttons for their actions, others for clicks.
  private void watch(Container c)
  {
    for (Component child : c.getComponents())
    {
      final String name = child.getName();
      if (name != null && name.startsWith(SoseUtil.REO_PREFIX))
      {
        if (child instanceof AbstractButton)
          ((AbstractButton) child).addActionListener(
            new ActionListener()
            {
              public void actionPerformed(ActionEvent ae)
              {
                record(name, "action " + ae.getActionCommand());
              }
            });
        else
          child.addMouseListener(
            new MouseAdapter()
            {
              public void mouseClicked(MouseEvent me)
              {
                record(name, "click " + me.getX() + "," + me.getY());
              }
            });
      }
      if (child instanceof Container)
        watch((Container) child);
    }
  }

  private void record(String name, String what)
  {
    System.out.println(instanceName + "\t" + name + "\t" + what);
  }
}
