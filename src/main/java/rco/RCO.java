package rco;

import javax.swing.JPanel;

import rco.util.Evaluation;

/**
 * Base class of an RCO: the panel that an applet shows as its content pane.
 */
public class RCO extends JPanel
{
  Evaluation evaluation = null;

  /**
   * Records each use of this RCO's REO-named components under instanceName.
   */
  public void enableEvaluation(String instanceName)
  {
    evaluation = new Evaluation(this, instanceName);
  }
}
