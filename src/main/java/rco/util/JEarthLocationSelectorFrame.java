package rco.util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import rco.RealTimeRCO;

/**
 * An internal frame that shows a 360x180 basemap of the Earth and a choice of magnification. A
 * click on the map, while clicking is enabled, hands the point and the factor to the RCO.
 */
public class JEarthLocationSelectorFrame extends JInternalFrame
{
  RealTimeRCO rco = null;
  JComboBox<String> magnificationBox = new JComboBox<String>(new String[] {"1", "2", "4", "8"});
  boolean clickingEnabled = false;

  public JEarthLocationSelectorFrame(RealTimeRCO rco, String title, ImageIcon basemap)
  {
    super(title);
    this.rco = rco;

    // The map sits at the top left, so a click's point is its point on the map.
    JLabel mapLabel = new JLabel(basemap, JLabel.LEFT);
    mapLabel.setVerticalAlignment(JLabel.TOP);
    mapLabel.addMouseListener(
      new MouseAdapter()
      {
        public void mouseClicked(MouseEvent me)
        {
          select(me.getX(), me.getY());
        }
      });

    JPanel magnificationPanel = new JPanel(new FlowLayout());
    magnificationPanel.add(new JLabel("Magnification"));
    magnificationPanel.add(magnificationBox);

    getContentPane().add(mapLabel, BorderLayout.CENTER);
    getContentPane().add(magnificationPanel, BorderLayout.SOUTH);
    pack();
  }

  public void enableClicking()
  {
    clickingEnabled = true;
  }

  /**
   * The map is half the 720x360 lookup-table grid each way. A click while clicking is disabled, or
   * off the map, does nothing; otherwise clicking stays disabled until the RCO enables it again.
   */
  private void select(int mapX, int mapY)
  {
    if (!clickingEnabled || mapX >= 360 || mapY >= 180)
      return;
    clickingEnabled = false;
    rco.update(2 * mapX, 2 * mapY, (String) magnificationBox.getSelectedItem());
  }
}
