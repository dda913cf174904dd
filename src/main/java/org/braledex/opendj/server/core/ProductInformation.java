package org.braledex.opendj.server.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/** The product's name and version: those of the build, which it records in version.properties. */
public final class ProductInformation
{
  private static final ProductInformation INSTANCE = new ProductInformation();

  private final Properties properties = new Properties();

  private ProductInformation()
  {
    try (InputStream in = ProductInformation.class.getResourceAsStream("/com/braledex/opendj/cli/version.properties"))
    {
      properties.load(in);
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Returns the product information.
   *
   * @return the product information
   */
  public static ProductInformation productInformation()
  {
    return INSTANCE;
  }

  /**
   * Returns the product name followed by its version, for example "Security 1.0.0".
   *
   * @return the full version
   */
  public String versionFull()
  {
    return properties.getProperty("name") + " " + properties.getProperty("version");
  }
}
