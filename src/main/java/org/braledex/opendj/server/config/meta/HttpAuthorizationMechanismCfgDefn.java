package org.braledex.opendj.server.config.meta;

import org.braledex.opendj.config.ClassPropertyDefinition;

/** The definition of the HTTP authorization mechanisms. */
public final class HttpAuthorizationMechanismCfgDefn
{
  private static final HttpAuthorizationMechanismCfgDefn INSTANCE = new HttpAuthorizationMechanismCfgDefn();
  private final ClassPropertyDefinition javaClass = new ClassPropertyDefinition();

  private HttpAuthorizationMechanismCfgDefn()
  {
  }

  /** Returns the definition. */
  public static HttpAuthorizationMechanismCfgDefn getInstance()
  {
    return INSTANCE;
  }

  /** Returns the definition of the property naming the class that implements a mechanism. */
  public ClassPropertyDefinition getJavaClassPropertyDefinition()
  {
    return javaClass;
  }
}
