package rco.util;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.ByteLookupTable;
import java.awt.image.LookupOp;

import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Shows an image and, once enableContrastStretching is called, the options of a linear contrast
 * stretch under it. Internal frames added to it, such as a location selector, show over the image.
 */
public class JImagePanel extends JDesktopPane implements ActionListener
{
  // The image last given by the constructor or setImage, and the image shown.
  Image originalImage = null;
  Image shownImage = null;

  JButton submitButton = null;
  JPanel optionsPanel = null;
  JSpinner lowSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 255, 1));
  JSpinner highSpinner = new JSpinner(new SpinnerNumberModel(255, 0, 255, 1));

  public JImagePanel(Image image, JButton submitButton)
  {
    this.submitButton = submitButton;
    setImage(image);
  }

  /**
   * Adds the low and high input levels and the Submit button under the image.
   */
  public void enableContrastStretching()
  {
    optionsPanel = new JPanel(new FlowLayout());
    optionsPanel.add(new JLabel("Low"));
    optionsPanel.add(lowSpinner);
    optionsPanel.add(new JLabel("High"));
    optionsPanel.add(highSpinner);
    optionsPanel.add(submitButton);
    submitButton.addActionListener(this);
    add(optionsPanel);
  }

  public void setImage(Image image)
  {
    originalImage = image;
    shownImage = image;
    revalidate();
    repaint();
  }

  /**
   * Puts the stretch options back to their defaults.
   */
  public void reset()
  {
    lowSpinner.setValue(0);
    highSpinner.setValue(255);
  }

  /**
   * Submit: shows the original image with each sample v of every band stretched to
   * (v - low) * 255 / (high - low), clamped to 0..255. With no image, or a low level that is not
   * below the high one, it does nothing.
   */
  public void actionPerformed(ActionEvent ae)
  {
    int low = (Integer) lowSpinner.getValue();
    int high = (Integer) highSpinner.getValue();
    if (low >= high || originalImage == null)
      return;

    byte[] table = new byte[256];
    for (int v = 0; v < 256; v++)
      table[v] = (byte) Math.max(0, Math.min(255, (v - low) * 255 / (high - low)));

    BufferedImage source = new BufferedImage(originalImage.getWidth(this), originalImage.getHeight(this),
      BufferedImage.TYPE_INT_RGB);
    source.getGraphics().drawImage(originalImage, 0, 0, this);
    shownImage = new LookupOp(new ByteLookupTable(0, table), null).filter(source, null);
    repaint();
  }

  // The image fills the top left, the options the bottom; internal frames keep their own bounds.
  public void doLayout()
  {
    if (optionsPanel != null)
    {
      int height = optionsPanel.getPreferredSize().height;
      optionsPanel.setBounds(0, getHeight() - height, getWidth(), height);
    }
  }

  // With no image, as when a real-time image could not be fetched, only the options take room.
  public Dimension getPreferredSize()
  {
    Dimension size = shownImage == null ? new Dimension(0, 0)
      : new Dimension(shownImage.getWidth(this), shownImage.getHeight(this));
    if (optionsPanel != null)
      size.height += optionsPanel.getPreferredSize().height;
    return size;
  }

  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    g.drawImage(shownImage, 0, 0, this);
  }
}
