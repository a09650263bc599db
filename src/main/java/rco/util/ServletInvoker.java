package rco.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Calls a servlet with an HTTP GET.
 */
public class ServletInvoker
{
  URL servletURL = null;

  public ServletInvoker(URL servletURL)
  {
    this.servletURL = servletURL;
  }

  /**
   * Sends each property as a URL-encoded query parameter and returns the response body.
   */
  public InputStream performGet(Properties p) throws IOException
  {
    StringBuilder query = new StringBuilder();
    for (String name : p.stringPropertyNames())
    {
      query.append(query.length() == 0 ? "?" : "&");
      query.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append("=");
      query.append(URLEncoder.encode(p.getProperty(name), StandardCharsets.UTF_8));
    }
    return new URL(servletURL + query.toString()).openStream();
  }
}
