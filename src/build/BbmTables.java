// Build step: writes the lookup tables bbm.LAT and bbm.LON that JContrastStretchRCO reads from the
// classpath, into the folder given as the only argument. Each holds 360 rows (y) of 720 values (x),
// little-endian 16-bit signed, in hundredths of a degree, for a global 0.5-degree grid that matches
// the 360x180 basemap: latitude 90 - y/2 and longitude -180 + x/2, stored west-positive.
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BbmTables
{
  public static void main(String[] args) throws IOException
  {
    File dir = new File(args[0]);
    dir.mkdirs();
    try (OutputStream lat = new BufferedOutputStream(new FileOutputStream(new File(dir, "bbm.LAT")));
         OutputStream lon = new BufferedOutputStream(new FileOutputStream(new File(dir, "bbm.LON"))))
    {
      for (int y = 0; y < 360; y++)
      {
        for (int x = 0; x < 720; x++)
        {
          write(lat, 9000 - 50 * y);
          write(lon, 18000 - 50 * x);
        }
      }
    }
  }

  private static void write(OutputStream out, int value) throws IOException
  {
    out.write(value & 0xFF);
    out.write((value >> 8) & 0xFF);
  }
}
