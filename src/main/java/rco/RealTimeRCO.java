package rco;

/**
 * An RCO whose image can be fetched anew for another Earth location. The location selector calls
 * update with a point of the 720x360 lookup-table grid and the chosen magnification factor.
 */
public interface RealTimeRCO
{
  public void update(int x, int y, String magFactor);
}
