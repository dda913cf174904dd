package org.braledex.opendj.server.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/** The product's name and version, read from product.properties beside this class. */
public final class ProductInformation
{
  private static final ProductInformation INSTANCE = new ProductInformation();

  private final Properties properties = new Properties();

  private ProductInformation()
  {
    try (InputStream in = ProductInformation.class.getResourceAsStream("product.properties"))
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
   * Returns the product version, for example "7.0.0".
   *
   * @return the product version
   */
  public String version()
  {
    return properties.getProperty("version");
  }

  /**
   * Returns the product name followed by its version.
   *
   * @return the full version
   */
  public String versionFull()
  {
    return properties.getProperty("name") + " " + version();
  }
}
