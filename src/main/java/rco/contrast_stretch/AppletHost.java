package rco.contrast_stretch;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Properties;

import javax.swing.JApplet;
import javax.swing.JFrame;

/**
 * Example applet host: does the part of a browser's Java plug-in that ContrastStretchWrapper needs,
 * as an applet viewer would, and shows the applet in a window.
 * Usage: AppletHost CODEBASE_DIRECTORY [name=value ...]
 */
public class AppletHost
{
  public static void main(String[] args) throws Exception
  {
    JFrame frame = new JFrame("Contrast Stretch");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.add(start(args));
    frame.pack();
    // A blank applet has no size of its own.
    frame.setMinimumSize(new Dimension(320, 240));
    frame.setVisible(true);
  }

  /**
   * Gives a new ContrastStretchWrapper the code base and the name=value parameters, then calls its
   * init() and start().
   */
  public static JApplet start(String[] args) throws Exception
  {
    URL codeBase = new File(args[0]).getAbsoluteFile().toURI().toURL();
    Properties parameters = new Properties();
    for (int i = 1; i < args.length; i++)
    {
      int equals = args[i].indexOf('=');
      parameters.put(args[i].substring(0, equals), args[i].substring(equals + 1));
    }

    // One object serves as the applet's stub and as its context.
    Object host = Proxy.newProxyInstance(AppletHost.class.getClassLoader(),
      new Class[] {AppletStub.class, AppletContext.class},
      (proxy, method, methodArgs) ->
      {
        switch (method.getName())
        {
          case "getParameter": return parameters.getProperty((String) methodArgs[0]);
          case "getCodeBase": case "getDocumentBase": return codeBase;
          case "getAppletContext": return proxy;
          case "getImage": return Toolkit.getDefaultToolkit().getImage((URL) methodArgs[0]);
          case "isActive": return true;
          default: return null;
        }
      });

    ContrastStretchWrapper applet = new ContrastStretchWrapper();
    applet.setStub((AppletStub) host);
    applet.init();
    applet.start();
    return applet;
  }
}
