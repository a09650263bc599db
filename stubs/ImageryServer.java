// Stand-in for the imagery servlet (http://imagery.example/sose/rt.do) that
// JContrastStretchRCO.loadImage() calls, which can't be had here. For lat, lon, mag, width and
// height it returns width*height bytes, one gray level a pixel, row-major, computed from each
// pixel's own latitude and longitude around the centre (0.05/mag degrees a pixel) in a narrow
// gray range, so that a contrast stretch visibly helps. pos is logged and not used.
// Usage: java stubs/ImageryServer.java PORT, and start the applet's JVM with
// -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT so that its request comes here.
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ImageryServer
{
  public static void main(String[] args) throws Exception
  {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
    server.createContext("/sose/rt.do", exchange ->
    {
      Map<String, String> query = new HashMap<String, String>();
      for (String pair : exchange.getRequestURI().getRawQuery().split("&"))
      {
        String[] nameValue = pair.split("=", 2);
        query.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
      }
      System.err.println("Imagery request: " + query);

      double lat = Double.parseDouble(query.get("lat"));
      double lon = Double.parseDouble(query.get("lon"));
      double degreesPerPixel = 0.05 / Double.parseDouble(query.get("mag"));
      int width = Integer.parseInt(query.get("width"));
      int height = Integer.parseInt(query.get("height"));
      byte[] pixels = new byte[width * height];
      for (int y = 0; y < height; y++)
      {
        for (int x = 0; x < width; x++)
        {
          double pixelLat = lat + (height / 2 - y) * degreesPerPixel;
          double pixelLon = lon + (x - width / 2) * degreesPerPixel;
          pixels[y * width + x] = (byte) (110 + 15 * Math.sin(pixelLat * 0.7) + 15 * Math.cos(pixelLon * 0.9)
            + 8 * Math.sin((pixelLat + pixelLon) * 4));
        }
      }
      exchange.sendResponseHeaders(200, pixels.length);
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(pixels);
      }
    });
    server.start();
    System.err.println("Imagery stand-in listening on localhost:" + args[0]);
  }
}
