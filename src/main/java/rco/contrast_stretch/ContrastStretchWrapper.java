package rco.contrast_stretch;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;

public class ContrastStretchWrapper extends JApplet 
{
  String rconame = null;
  String configfile = null;
  String pathtoimages = "";
  String doEvaluation = null;
  String instancename = null;

  public void init()
  {
    loadParameters();
    try
    {
      // Builds the GUI on the event dispatch thread and waits for it to finish. A failure is only
      // logged, so the applet stays up with an empty content pane.
      SwingUtilities.invokeAndWait(
        new Runnable()
        {
          public void run()
          {
            createGUI();
          }
        });
    }
    catch (Exception e)
    {
      System.err.println("createGUI didn't successfully complete");
      e.printStackTrace();
    }
  }

  private void createGUI()
  {
    // Only the rconame "ContrastStretch" builds anything. A missing or different name leaves the
    // applet blank.
    if (rconame != null && rconame.equals("ContrastStretch"))
    {
      //JContrastStretchRCO is the actual instance of RCO that will perform whatever 
      //function the user wants.
      JContrastStretchRCO rco =
      new JContrastStretchRCO(this, getCodeBase() + configfile, getCodeBase() + pathtoimages);

      //Add the RCO to this Applet.
      setContentPane(rco);
  
      //And enable evaluation if necessary
      if (doEvaluation != null && doEvaluation.equals("true"))
        rco.enableEvaluation(instancename);
    }
  }

  /**
   * Runs before createGUI because the GUI code reads these fields. Any parameter that is absent
   * comes back null, except pathtoimages, which stays empty.
   */
  private void loadParameters()
  {
    //Read the applet parameters
    rconame = getParameter("rconame");
    configfile = getParameter("configfile");
    if (getParameter("pathtoimages") != null)
      pathtoimages = getParameter("pathtoimages");
    doEvaluation = getParameter("evaluation");
    instancename = getParameter("instancename");
  }

}
