package rco.util;

public class SoseUtil
{
  // Marks the component names that Evaluation records.
  static final String REO_PREFIX = "REO:";

  /**
   * Returns the name an RCO gives a component so that its Evaluation can find it.
   */
  public static String setREOComponentName(String rcoName, String componentName)
  {
    return REO_PREFIX + rcoName + ":" + componentName;
  }
}
