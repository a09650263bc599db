/*
 * Drives the contrast-stretch applet through AppletHost on the example code base and checks what
 * it shows, fetches and records. A local HTTP server answers every imagery request, because the
 * HTTP proxy properties point at it. The static fields lastQuery and failNextRequest connect that
 * server to the assertions. The helpers search component trees depth-first, press buttons and
 * dispatch clicks on the event thread, and read the gray level from an off-screen painting of the
 * image panel.
 */
package rco.contrast_stretch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import rco.RCO;
import rco.util.ServletInvoker;

/**
 * Drives the applet as AppletHost starts it, on the example code base: a real-time image first
 * and a file-based one second.
 */
public class ContrastStretchTest
{
  // The query of the last imagery request. The test's imagery servlet answers a uniform
  // 640x480 image of gray level 100 + 10 * mag; it fails the request after failNextRequest is set.
  static String lastQuery = null;
  static boolean failNextRequest = false;

  @BeforeClass
  public static void startImageryServlet() throws Exception
  {
    // Port 0 lets the system choose a free port, which is then read back for the proxy setting.
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/sose/rt.do", exchange ->
    {
      // The raw query keeps the encoding as it was sent, so the ServletInvoker test can look for
      // values such as %26.
      lastQuery = exchange.getRequestURI().getRawQuery();
      if (failNextRequest)
      {
        // The flag clears itself, so only one request fails.
        failNextRequest = false;
        // A 503 response with no body makes the client's openStream throw an IOException.
        exchange.sendResponseHeaders(503, -1);
        exchange.close();
        return;
      }
      Matcher mag = Pattern.compile("mag=(\\d+)").matcher(lastQuery);
      mag.find();
      byte[] pixels = new byte[640 * 480];
      // The gray level is 100 + 10 * mag: mag=1 gives 110, mag=2 gives 120 and mag=4 gives 140,
      // the values the tests expect.
      Arrays.fill(pixels, (byte) (100 + 10 * Integer.parseInt(mag.group(1))));
      exchange.sendResponseHeaders(200, pixels.length);
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(pixels);
      }
    });
    server.start();
    // A plain HTTP URL on any host, such as imagery.example, goes through this proxy to the server
    // above.
    System.setProperty("http.proxyHost", "localhost");
    System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
  }

  // Starts the applet on the example code base in a packed window.
  static JApplet start(String... parameters) throws Exception
  {
    List<String> args = new ArrayList<String>(Arrays.asList(parameters));
    // AppletHost.start takes the code base directory as its first argument.
    args.add(0, "example");
    JApplet applet = AppletHost.start(args.toArray(new String[0]));
    JFrame frame = new JFrame();
    frame.add(applet);
    // Packing lays out the components and gives them sizes, which the paint in shownGray needs.
    frame.pack();
    return applet;
  }

  static JContrastStretchRCO startRCO(String... more) throws Exception
  {
    List<String> parameters = new ArrayList<String>(Arrays.asList(more));
    parameters.addAll(Arrays.asList("rconame=ContrastStretch", "configfile=config.xml", "pathtoimages=images/"));
    return (JContrastStretchRCO) start(parameters.toArray(new String[0])).getContentPane();
  }

  /**
   * The search is depth-first in child order. Because enableContrastStretching adds the low
   * spinner before the high one, index 0 of the spinners is the low level.
   */
  static <T> List<T> all(Container container, Class<T> type)
  {
    List<T> found = new ArrayList<T>();
    for (Component child : container.getComponents())
    {
      if (type.isInstance(child))
        found.add(type.cast(child));
      if (child instanceof Container)
        found.addAll(all((Container) child, type));
    }
    return found;
  }

  static void press(Container container, String text) throws Exception
  {
    // Every button with this text is clicked, and each click finishes on the event thread before
    // the method returns.
    for (JButton button : all(container, JButton.class))
      if (text.equals(button.getText()))
        SwingUtilities.invokeAndWait(() -> button.doClick());
  }

  static void click(Component component, int x, int y) throws Exception
  {
    // Dispatching the event directly runs the mouse listeners before invokeAndWait returns.
    SwingUtilities.invokeAndWait(() -> component.dispatchEvent(
      new MouseEvent(component, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false)));
  }

  // The gray level that the image panel shows near the bottom right of the image, beside the
  // location selector.
  static int shownGray(JContrastStretchRCO rco)
  {
    BufferedImage painted = new BufferedImage(rco.imagePanel.getWidth(), rco.imagePanel.getHeight(),
      BufferedImage.TYPE_INT_RGB);
    rco.imagePanel.paint(painted.getGraphics());
    // In a gray pixel all channels are equal, so the low byte of the RGB value is the gray level.
    // Point (600, 450) lies inside the 640x480 image.
    return painted.getRGB(600, 450) & 0xFF;
  }

  static void stretch(JContrastStretchRCO rco, int low, int high) throws Exception
  {
    List<JSpinner> levels = all(rco.imagePanel, JSpinner.class);
    levels.get(0).setValue(low);
    levels.get(1).setValue(high);
    press(rco.imagePanel, "Submit");
  }

  @Test
  public void startShowsTheRCOOnlyForItsName() throws Exception
  {
    assertTrue(startRCO() instanceof RCO);
    // Only rconame=ContrastStretch puts an RCO in the content pane.
    assertFalse(start("rconame=Other", "configfile=config.xml").getContentPane() instanceof RCO);
    assertFalse(start().getContentPane() instanceof RCO);
  }

  @Test
  public void loadsRealTimeAndFileBasedImagesAndShowsTheFirst() throws Exception
  {
    JContrastStretchRCO rco = startRCO();
    assertTrue(lastQuery, Arrays.asList(lastQuery.split("&")).containsAll(
      Arrays.asList("lat=34.0", "lon=-118.0", "pos=center", "mag=1", "width=640", "height=480")));
    assertEquals(640, rco.images[0].getWidth(null));
    // 110 is the servlet's gray for mag=1.
    assertEquals(110, ((BufferedImage) rco.images[0]).getRaster().getSample(5, 5, 0));
    assertEquals(160, rco.images[1].getWidth(null));
    assertEquals(110, shownGray(rco));

    failNextRequest = true;
    // When the imagery request fails, images[0] stays null and the applet still starts.
    assertNull(startRCO().images[0]);
  }

  @Test
  public void servletInvokerSendsEachPropertyEncoded() throws Exception
  {
    Properties p = new Properties();
    p.put("mag", "2");
    p.put("pos", "upper left&");
    new ServletInvoker(new URL("http://imagery.example/sose/rt.do")).performGet(p).close();
    List<String> query = Arrays.asList(lastQuery.split("&"));
    assertEquals(2, query.size());
    assertTrue(query.contains("mag=2"));
    // URL encoding turns the space into + and the & into %26, so the value does not split the
    // query.
    assertTrue(query.contains("pos=upper+left%26"));
  }

  @Test
  public void submitShowsTheImageStretchedBetweenLowAndHigh() throws Exception
  {
    JContrastStretchRCO rco = startRCO();
    stretch(rco, 100, 120);
    assertEquals((110 - 100) * 255 / (120 - 100), shownGray(rco));
    stretch(rco, 0, 220);
    assertEquals(110 * 255 / 220, shownGray(rco));
  }

  @Test
  public void resetShowsTheOriginalImage() throws Exception
  {
    JContrastStretchRCO rco = startRCO();
    stretch(rco, 100, 120);
    press(rco, "Reset");
    assertEquals(110, shownGray(rco));
  }

  @Test
  public void submitWithLowNotBelowHighChangesNothing() throws Exception
  {
    JContrastStretchRCO rco = startRCO();
    // Equal low and high levels fail the low < high check, so the shown image stays the same.
    stretch(rco, 120, 120);
    assertEquals(110, shownGray(rco));
  }

  @Test
  public void locationFetchesTheImageAtTheClickedPoint() throws Exception
  {
    JContrastStretchRCO rco = startRCO();
    JLabel map = all(rco.jelsf.getContentPane(), JLabel.class).get(0);
    lastQuery = null;
    click(map, 100, 40);
    // Clicking is not enabled before Location is pressed, so no request is sent.
    assertNull(lastQuery);

    press(rco, "Location");
    assertTrue(rco.jelsf.isVisible());
    all(rco.jelsf, JComboBox.class).get(0).setSelectedItem("4");
    click(map, 100, 40);
    // Map point (100, 40) is grid cell (200, 80): latitude 90 - 80/2, longitude -180 + 200/2.
    List<String> query = Arrays.asList(lastQuery.split("&"));
    assertTrue(lastQuery, query.containsAll(Arrays.asList("lat=50.00", "lon=-80.00", "mag=4")));
    assertEquals(140, shownGray(rco));
    press(rco, "Reset");
    // Reset keeps the fetched image, because setImage made it the original.
    assertEquals(140, shownGray(rco));

    // A failed request keeps the image and leaves clicking enabled.
    failNextRequest = true;
    all(rco.jelsf, JComboBox.class).get(0).setSelectedItem("2");
    click(map, 100, 40);
    assertEquals(140, shownGray(rco));
    assertEquals(Cursor.DEFAULT_CURSOR, rco.getParent().getCursor().getType());
    click(map, 100, 40);
    // The second click gets through, which shows that clicking stayed enabled. It shows 120, the
    // gray for mag=2.
    assertEquals(120, shownGray(rco));
  }

  @Test
  public void evaluationRecordsTheUseOfREONamedComponents() throws Exception
  {
    JContrastStretchRCO rco = startRCO("evaluation=true", "instancename=learner1");
    PrintStream stdout = System.out;
    ByteArrayOutputStream recorded = new ByteArrayOutputStream();
    // Auto-flush makes each recorded line reach the buffer at once.
    System.setOut(new PrintStream(recorded, true));
    try
    {
      press(rco, "Reset");
      click(rco.imagePanel, 5, 6);
      press(rco, "Location");
    }
    finally
    {
      System.setOut(stdout);
    }
    // Pressing Location adds no line, so only the Reset button and the image panel are recorded.
    assertEquals("learner1\tREO:Contrast Stretch:Reset button\taction Reset\n"
      + "learner1\tREO:Contrast Stretch:Image panel\tclick 5,6\n", recorded.toString());
  }
}
