package org.evdevex.server.admin.std.meta;

import java.util.Collection;
import java.util.SortedSet;

import org.evdevex.server.admin.AdministratorAction;
import org.evdevex.server.admin.AliasDefaultBehaviorProvider;
import org.evdevex.server.admin.AttributeTypePropertyDefinition;
import org.evdevex.server.admin.BooleanPropertyDefinition;
import org.evdevex.server.admin.ClassPropertyDefinition;
import org.evdevex.server.admin.DNPropertyDefinition;
import org.evdevex.server.admin.DefaultBehaviorProvider;
import org.evdevex.server.admin.DefinedDefaultBehaviorProvider;
import org.evdevex.server.admin.EnumPropertyDefinition;
import org.evdevex.server.admin.ManagedObjectAlreadyExistsException;
import org.evdevex.server.admin.ManagedObjectDefinition;
import org.evdevex.server.admin.PropertyOption;
import org.evdevex.server.admin.PropertyProvider;
import org.evdevex.server.admin.SizePropertyDefinition;
import org.evdevex.server.admin.StringPropertyDefinition;
import org.evdevex.server.admin.Tag;
import org.evdevex.server.admin.UndefinedDefaultBehaviorProvider;
import org.evdevex.server.admin.client.AuthorizationException;
import org.evdevex.server.admin.client.CommunicationException;
import org.evdevex.server.admin.client.ConcurrentModificationException;
import org.evdevex.server.admin.client.ManagedObject;
import org.evdevex.server.admin.client.MissingMandatoryPropertiesException;
import org.evdevex.server.admin.client.OperationRejectedException;
import org.evdevex.server.admin.server.ConfigurationChangeListener;
import org.evdevex.server.admin.server.ServerManagedObject;
import org.evdevex.server.admin.std.client.RelaxedUniqueAttributePluginCfgClient;
import org.evdevex.server.admin.std.server.PluginCfg;
import org.evdevex.server.admin.std.server.RelaxedUniqueAttributePluginCfg;
import org.evdevex.server.types.AttributeType;
import org.evdevex.server.types.DN;

/**
 * An interface for querying the Relaxed Unique Attribute plugin configuration
 * managed object definition meta information.
 */
public final class RelaxedUniqueAttributePluginCfgDefn
  extends ManagedObjectDefinition<RelaxedUniqueAttributePluginCfgClient, RelaxedUniqueAttributePluginCfg> {

  // The singleton configuration definition instance.
  private final static RelaxedUniqueAttributePluginCfgDefn INSTANCE = new RelaxedUniqueAttributePluginCfgDefn();



  // The "base-dn" property definition.
  private static final DNPropertyDefinition PD_BASE_DN;



  // The "buffer-size" property definition.
  private static final SizePropertyDefinition PD_BUFFER_SIZE;



  // The "include-filter" property definition.
  private static final BooleanPropertyDefinition PD_INCLUDE_FILTER;



  // The "java-class" property definition.
  private static final ClassPropertyDefinition PD_JAVA_CLASS;



  // The "plugin-type" property definition.
  private static final EnumPropertyDefinition<PluginCfgDefn.PluginType> PD_PLUGIN_TYPE;



  // The "relax-above" property definition.
  private static final StringPropertyDefinition PD_RELAX_ABOVE;



  // The "relax-attr" property definition.
  private static final AttributeTypePropertyDefinition PD_RELAX_ATTR;



  // The "relax-below" property definition.
  private static final StringPropertyDefinition PD_RELAX_BELOW;



  // The "relax-if-equal" property definition.
  private static final AttributeTypePropertyDefinition PD_RELAX_IF_EQUAL;



  // The "type" property definition.
  private static final AttributeTypePropertyDefinition PD_TYPE;



  // Build the "base-dn" property definition.
  static {
      // These static blocks run in source order after INSTANCE is assigned, because its
      // declaration comes first. If that declaration moved below any block, the builders would be
      // passed a null definition.
      DNPropertyDefinition.Builder builder = DNPropertyDefinition.createBuilder(INSTANCE, "base-dn");
      builder.setOption(PropertyOption.MULTI_VALUED);
      builder.setAdministratorAction(new AdministratorAction(AdministratorAction.Type.NONE, INSTANCE, "base-dn"));
      // Base-dn is multi-valued and has no fixed default value. The alias provider only names this
      // property for describing the behavior when it is unset.
      builder.setDefaultBehaviorProvider(new AliasDefaultBehaviorProvider<DN>(INSTANCE, "base-dn"));
      PD_BASE_DN = builder.getInstance();
      // Registering ties the property to this definition. A property that is built but never
      // registered is not part of the relaxed-unique-attribute-plugin definition.
      INSTANCE.registerPropertyDefinition(PD_BASE_DN);
  }



  // Build the "buffer-size" property definition.
  static {
      SizePropertyDefinition.Builder builder = SizePropertyDefinition.createBuilder(INSTANCE, "buffer-size");
      builder.setAdministratorAction(new AdministratorAction(AdministratorAction.Type.NONE, INSTANCE, "buffer-size"));
      // The default is given as the size string "4kb", which the size definition turns into the
      // Long returned by getBufferSize.
      DefaultBehaviorProvider<Long> provider = new DefinedDefaultBehaviorProvider<Long>("4kb");
      builder.setDefaultBehaviorProvider(provider);
      PD_BUFFER_SIZE = builder.getInstance();
      INSTANCE.registerPropertyDefinition(PD_BUFFER_SIZE);
  }



  // Build the "include-filter" property definition.
  static {
      BooleanPropertyDefinition.Builder builder = BooleanPropertyDefinition.createBuilder(INSTANCE, "include-filter");
      builder.setAdministratorAction(new AdministratorAction(AdministratorAction.Type.NONE, INSTANCE, "include-filter"));
      DefaultBehaviorProvider<Boolean> provider = new DefinedDefaultBehaviorProvider<Boolean>("true");
      builder.setDefaultBehaviorProvider(provider);
      PD_INCLUDE_FILTER = builder.getInstance();
      INSTANCE.registerPropertyDefinition(PD_INCLUDE_FILTER);
  }



  // Build the "java-class" property definition.
  static {
      ClassPropertyDefinition.Builder builder = ClassPropertyDefinition.createBuilder(INSTANCE, "java-class");
      // The class name is mandatory but also has a default, so a new object can be committed
      // without setting it explicitly.
      builder.setOption(PropertyOption.MANDATORY);
      builder.setOption(PropertyOption.ADVANCED);
      builder.setAdministratorAction(new AdministratorAction(AdministratorAction.Type.NONE, INSTANCE, "java-class"));
      DefaultBehaviorProvider<String> provider = new DefinedDefaultBehaviorProvider<String>("org.evdevex.server.plugins.RelaxedUniqueAttributePlugin");
      builder.setDefaultBehaviorProvider(provider);
      // Any class named here must be an instance of the plugin interface. A value that names some
      // other class is not a valid value for this property.
      builder.addInstanceOf("org.evdevex.server.api.plugin.DirectoryServerPlugin");
      PD_JAVA_CLASS = builder.getInstance();
      INSTANCE.registerPropertyDefinition(PD_JAVA_CLASS);
  }



  // Build the "plugin-type" property definition.
  static {
      EnumPropertyDefinition.Builder<PluginCfgDefn.PluginType> builder = EnumPropertyDefinition.createBuilder(INSTANCE, "plugin-type");
      builder.setOption(PropertyOption.MULTI_VALUED);
      builder.setOption(PropertyOption.MANDATORY);
      builder.setOption(PropertyOption.ADVANCED);
      // Only plugin-type is marked as needing a component restart; every other property here uses
      // action NONE. The registered extension points are not changed until the plugin restarts.
      builder.setAdministratorAction(new AdministratorAction(AdministratorAction.Type.COMPONENT_RESTART, INSTANCE, "plugin-type"));
      // Each default string must name a PluginType constant of the enum class set below. The
      // defaults cover the add, modify and modify-DN operations at the pre-operation,
      // post-operation and post-synchronization points.
      DefaultBehaviorProvider<PluginCfgDefn.PluginType> provider = new DefinedDefaultBehaviorProvider<PluginCfgDefn.PluginType>("preoperationadd", "preoperationmodify", "preoperationmodifydn", "postoperationadd", "postoperationmodify", "postoperationmodifydn", "postsynchronizationadd", "postsynchronizationmodify", "postsynchronizationmodifydn");
      builder.setDefaultBehaviorProvider(provider);
      builder.setEnumClass(PluginCfgDefn.PluginType.class);
      PD_PLUGIN_TYPE = builder.getInstance();
      INSTANCE.registerPropertyDefinition(PD_PLUGIN_TYPE);
  }



  // Build the "relax-above" property definition.
  static {
      StringPropertyDefinition.Builder builder = StringPropertyDefinition.createBuilder(INSTANCE, "relax-above");
      builder.setAdministratorAction(new AdministratorAction(AdministratorAction.Type.NONE, INSTANCE, "relax-above"));
      // Relax-above has no default, so it holds no value unless one is configured. The same holds
      // for relax-attr, relax-below and relax-if-equal below.
      builder.setDefaultBehaviorProvider(new UndefinedDefaultBehaviorProvider<String>());
      PD_RELAX_ABOVE = builder.getInstance();
      INSTANCE.registerPropertyDefinition(PD_RELAX_ABOVE);
  }



  // Build the "relax-attr" property definition.
  static {
      AttributeTypePropertyDefinition.Builder builder = AttributeTypePropertyDefinition.createBuilder(INSTANCE, "relax-attr");
      builder.setAdministratorAction(new AdministratorAction(AdministratorAction.Type.NONE, INSTANCE, "relax-attr"));
      builder.setDefaultBehaviorProvider(new UndefinedDefaultBehaviorProvider<AttributeType>());
      PD_RELAX_ATTR = builder.getInstance();
      INSTANCE.registerPropertyDefinition(PD_RELAX_ATTR);
  }



  // Build the "relax-below" property definition.
  static {
      StringPropertyDefinition.Builder builder = StringPropertyDefinition.createBuilder(INSTANCE, "relax-below");
      builder.setAdministratorAction(new AdministratorAction(AdministratorAction.Type.NONE, INSTANCE, "relax-below"));
      builder.setDefaultBehaviorProvider(new UndefinedDefaultBehaviorProvider<String>());
      PD_RELAX_BELOW = builder.getInstance();
      INSTANCE.registerPropertyDefinition(PD_RELAX_BELOW);
  }



  // Build the "relax-if-equal" property definition.
  static {
      AttributeTypePropertyDefinition.Builder builder = AttributeTypePropertyDefinition.createBuilder(INSTANCE, "relax-if-equal");
      builder.setOption(PropertyOption.MULTI_VALUED);
      builder.setAdministratorAction(new AdministratorAction(AdministratorAction.Type.NONE, INSTANCE, "relax-if-equal"));
      builder.setDefaultBehaviorProvider(new UndefinedDefaultBehaviorProvider<AttributeType>());
      PD_RELAX_IF_EQUAL = builder.getInstance();
      INSTANCE.registerPropertyDefinition(PD_RELAX_IF_EQUAL);
  }



  // Build the "type" property definition.
  static {
      AttributeTypePropertyDefinition.Builder builder = AttributeTypePropertyDefinition.createBuilder(INSTANCE, "type");
      builder.setOption(PropertyOption.MULTI_VALUED);
      // Type is mandatory and, unlike java-class and plugin-type, has no default. A client must
      // set at least one attribute type before commit succeeds.
      builder.setOption(PropertyOption.MANDATORY);
      builder.setAdministratorAction(new AdministratorAction(AdministratorAction.Type.NONE, INSTANCE, "type"));
      builder.setDefaultBehaviorProvider(new UndefinedDefaultBehaviorProvider<AttributeType>());
      PD_TYPE = builder.getInstance();
      INSTANCE.registerPropertyDefinition(PD_TYPE);
  }



  // Register the tags associated with this managed object definition.
  static {
      // The tag groups this definition under core-server.
      INSTANCE.registerTag(Tag.valueOf("core-server"));
  }



  /**
   * Get the Relaxed Unique Attribute plugin configuration definition singleton.
   *
   * @return Returns the Relaxed Unique Attribute plugin configuration
   *         definition singleton.
   */
  public static RelaxedUniqueAttributePluginCfgDefn getInstance() {
    return INSTANCE;
  }



  /**
   * Private constructor.
   */
  private RelaxedUniqueAttributePluginCfgDefn() {
    // The parent definition supplies the inherited properties, such as enabled and
    // invoke-for-internal-operations, which are not built in this class.
    super("relaxed-unique-attribute-plugin", PluginCfgDefn.getInstance());
  }



  /**
   * {@inheritDoc}
   */
  public RelaxedUniqueAttributePluginCfgClient createClientConfiguration(
      ManagedObject<? extends RelaxedUniqueAttributePluginCfgClient> impl) {
    return new RelaxedUniqueAttributePluginCfgClientImpl(impl);
  }



  /**
   * {@inheritDoc}
   */
  @Override
  public RelaxedUniqueAttributePluginCfg createServerConfiguration(
      ServerManagedObject<? extends RelaxedUniqueAttributePluginCfg> impl) {
    return new RelaxedUniqueAttributePluginCfgServerImpl(impl);
  }



  /**
   * {@inheritDoc}
   */
  @Override()
  public Class<RelaxedUniqueAttributePluginCfg> getServerConfigurationClass() {
    return RelaxedUniqueAttributePluginCfg.class;
  }



  /**
   * Get the "base-dn" property definition.
   * <p>
   * Specifies the base DN(s) below which to enforce relaxed unique constraints.
   *
   * @return Returns the "base-dn" property definition.
   */
  public DNPropertyDefinition getBaseDNPropertyDefinition() {
    return PD_BASE_DN;
  }



  /**
   * Get the "buffer-size" property definition.
   * <p>
   * Specifies the maximum expected size of the values of attributes to be checked.
   *
   * @return Returns the "buffer-size" property definition.
   */
  public SizePropertyDefinition getBufferSizePropertyDefinition() {
    return PD_BUFFER_SIZE;
  }



  /**
   * Get the "enabled" property definition.
   * <p>
   * Indicates whether the plug-in is enabled for use.
   *
   * @return Returns the "enabled" property definition.
   */
  public BooleanPropertyDefinition getEnabledPropertyDefinition() {
    // Enabled is defined by the parent plugin definition, so the same property definition object
    // is shared with every other plugin type.
    return PluginCfgDefn.getInstance().getEnabledPropertyDefinition();
  }



  /**
   * Get the "include-filter" property definition.
   *
   * @return Returns the "include-filter" property definition.
   */
  public BooleanPropertyDefinition getIncludeFilterPropertyDefinition() {
    return PD_INCLUDE_FILTER;
  }



  /**
   * Get the "invoke-for-internal-operations" property definition.
   * <p>
   * Indicates whether the plug-in should be invoked for internal operations.
   *
   * @return Returns the "invoke-for-internal-operations" property definition.
   */
  public BooleanPropertyDefinition getInvokeForInternalOperationsPropertyDefinition() {
    // This property is also inherited from the parent, so its default comes from there and not
    // from this class.
    return PluginCfgDefn.getInstance().getInvokeForInternalOperationsPropertyDefinition();
  }



  /**
   * Get the "java-class" property definition.
   * <p>
   * Specifies the fully-qualified name of the Java class that implements the plug-in.
   *
   * @return Returns the "java-class" property definition.
   */
  public ClassPropertyDefinition getJavaClassPropertyDefinition() {
    return PD_JAVA_CLASS;
  }



  /**
   * Get the "plugin-type" property definition.
   * <p>
   * Specifies the set of plug-in extension points for the plug-in.
   *
   * @return Returns the "plugin-type" property definition.
   */
  public EnumPropertyDefinition<PluginCfgDefn.PluginType> getPluginTypePropertyDefinition() {
    return PD_PLUGIN_TYPE;
  }



  /**
   * Get the "relax-above" property definition.
   *
   * @return Returns the "relax-above" property definition.
   */
  public StringPropertyDefinition getRelaxAbovePropertyDefinition() {
    return PD_RELAX_ABOVE;
  }



  /**
   * Get the "relax-attr" property definition.
   *
   * @return Returns the "relax-attr" property definition.
   */
  public AttributeTypePropertyDefinition getRelaxAttrPropertyDefinition() {
    return PD_RELAX_ATTR;
  }



  /**
   * Get the "relax-below" property definition.
   *
   * @return Returns the "relax-below" property definition.
   */
  public StringPropertyDefinition getRelaxBelowPropertyDefinition() {
    return PD_RELAX_BELOW;
  }



  /**
   * Get the "relax-if-equal" property definition.
   *
   * @return Returns the "relax-if-equal" property definition.
   */
  public AttributeTypePropertyDefinition getRelaxIfEqualPropertyDefinition() {
    return PD_RELAX_IF_EQUAL;
  }



  /**
   * Get the "type" property definition.
   *
   * @return Returns the "type" property definition.
   */
  public AttributeTypePropertyDefinition getTypePropertyDefinition() {
    return PD_TYPE;
  }



  /**
   * Managed object client implementation.
   */
  private static class RelaxedUniqueAttributePluginCfgClientImpl
      implements RelaxedUniqueAttributePluginCfgClient {

    // Private implementation.
    private ManagedObject<? extends RelaxedUniqueAttributePluginCfgClient> impl;



    // Private constructor.
    private RelaxedUniqueAttributePluginCfgClientImpl(
        ManagedObject<? extends RelaxedUniqueAttributePluginCfgClient> impl) {
      this.impl = impl;
    }



    /**
     * {@inheritDoc}
     */
    public SortedSet<DN> getBaseDN() {
      // The client reads the property values through the wrapped managed object on each call;
      // nothing is cached in this class.
      return impl.getPropertyValues(INSTANCE.getBaseDNPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setBaseDN(Collection<DN> values) {
      impl.setPropertyValues(INSTANCE.getBaseDNPropertyDefinition(), values);
    }



    /**
     * {@inheritDoc}
     */
    public long getBufferSize() {
      // The framework returns a Long here, which is unboxed to long. The "4kb" default is what
      // supplies a value when none has been set.
      return impl.getPropertyValue(INSTANCE.getBufferSizePropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setBufferSize(Long value) {
      impl.setPropertyValue(INSTANCE.getBufferSizePropertyDefinition(), value);
    }



    /**
     * {@inheritDoc}
     */
    public Boolean isEnabled() {
      // Unlike the other boolean getters, this one returns Boolean, so the value is not unboxed
      // here.
      return impl.getPropertyValue(INSTANCE.getEnabledPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setEnabled(boolean value) {
      impl.setPropertyValue(INSTANCE.getEnabledPropertyDefinition(), value);
    }



    /**
     * {@inheritDoc}
     */
    public boolean isIncludeFilter() {
      // The value is unboxed to a primitive boolean. The "true" default is what supplies a value
      // when none has been set.
      return impl.getPropertyValue(INSTANCE.getIncludeFilterPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setIncludeFilter(Boolean value) {
      impl.setPropertyValue(INSTANCE.getIncludeFilterPropertyDefinition(), value);
    }



    /**
     * {@inheritDoc}
     */
    public boolean isInvokeForInternalOperations() {
      // The value is unboxed to a primitive boolean, so this getter depends on the parent
      // definition supplying a value.
      return impl.getPropertyValue(INSTANCE.getInvokeForInternalOperationsPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setInvokeForInternalOperations(Boolean value) {
      impl.setPropertyValue(INSTANCE.getInvokeForInternalOperationsPropertyDefinition(), value);
    }



    /**
     * {@inheritDoc}
     */
    public String getJavaClass() {
      return impl.getPropertyValue(INSTANCE.getJavaClassPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setJavaClass(String value) {
      impl.setPropertyValue(INSTANCE.getJavaClassPropertyDefinition(), value);
    }



    /**
     * {@inheritDoc}
     */
    public SortedSet<PluginCfgDefn.PluginType> getPluginType() {
      return impl.getPropertyValues(INSTANCE.getPluginTypePropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setPluginType(Collection<PluginCfgDefn.PluginType> values) {
      impl.setPropertyValues(INSTANCE.getPluginTypePropertyDefinition(), values);
    }



    /**
     * {@inheritDoc}
     */
    public String getRelaxAbove() {
      return impl.getPropertyValue(INSTANCE.getRelaxAbovePropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setRelaxAbove(String value) {
      impl.setPropertyValue(INSTANCE.getRelaxAbovePropertyDefinition(), value);
    }



    /**
     * {@inheritDoc}
     */
    public AttributeType getRelaxAttr() {
      // Relax-attr is single-valued and has no default, so callers should be prepared for it to be
      // unset.
      return impl.getPropertyValue(INSTANCE.getRelaxAttrPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setRelaxAttr(AttributeType value) {
      impl.setPropertyValue(INSTANCE.getRelaxAttrPropertyDefinition(), value);
    }



    /**
     * {@inheritDoc}
     */
    public String getRelaxBelow() {
      return impl.getPropertyValue(INSTANCE.getRelaxBelowPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setRelaxBelow(String value) {
      impl.setPropertyValue(INSTANCE.getRelaxBelowPropertyDefinition(), value);
    }



    /**
     * {@inheritDoc}
     */
    public SortedSet<AttributeType> getRelaxIfEqual() {
      // Relax-if-equal is multi-valued, so it is read and written as a set; with no default the
      // set may be empty.
      return impl.getPropertyValues(INSTANCE.getRelaxIfEqualPropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setRelaxIfEqual(Collection<AttributeType> values) {
      impl.setPropertyValues(INSTANCE.getRelaxIfEqualPropertyDefinition(), values);
    }



    /**
     * {@inheritDoc}
     */
    public SortedSet<AttributeType> getType() {
      return impl.getPropertyValues(INSTANCE.getTypePropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void setType(Collection<AttributeType> values) {
      impl.setPropertyValues(INSTANCE.getTypePropertyDefinition(), values);
    }



    /**
     * {@inheritDoc}
     */
    public ManagedObjectDefinition<? extends RelaxedUniqueAttributePluginCfgClient, ? extends RelaxedUniqueAttributePluginCfg> definition() {
      return INSTANCE;
    }



    /**
     * {@inheritDoc}
     */
    public PropertyProvider properties() {
      // The wrapped managed object itself serves as the property provider.
      return impl;
    }



    /**
     * {@inheritDoc}
     */
    public void commit()
        throws ManagedObjectAlreadyExistsException,
        MissingMandatoryPropertiesException, ConcurrentModificationException,
        OperationRejectedException, AuthorizationException,
        CommunicationException {
      // Changes made through the setters take effect only when committed. A missing type value, or
      // a conflicting or rejected change, surfaces here as one of the declared exceptions.
      impl.commit();
    }

  }



  /**
   * Managed object server implementation.
   */
  private static class RelaxedUniqueAttributePluginCfgServerImpl
      implements RelaxedUniqueAttributePluginCfg {

    // Private implementation.
    private ServerManagedObject<? extends RelaxedUniqueAttributePluginCfg> impl;



    // The value of the "base-dn" property.
    private final SortedSet<DN> pBaseDN;



    // The value of the "buffer-size" property.
    private final long pBufferSize;



    // The value of the "enabled" property.
    private final boolean pEnabled;



    // The value of the "include-filter" property.
    private final boolean pIncludeFilter;



    // The value of the "invoke-for-internal-operations" property.
    private final boolean pInvokeForInternalOperations;



    // The value of the "java-class" property.
    private final String pJavaClass;



    // The value of the "plugin-type" property.
    private final SortedSet<PluginCfgDefn.PluginType> pPluginType;



    // The value of the "relax-above" property.
    private final String pRelaxAbove;



    // The value of the "relax-attr" property.
    private final AttributeType pRelaxAttr;



    // The value of the "relax-below" property.
    private final String pRelaxBelow;



    // The value of the "relax-if-equal" property.
    private final SortedSet<AttributeType> pRelaxIfEqual;



    // The value of the "type" property.
    private final SortedSet<AttributeType> pType;



    // Private constructor.
    private RelaxedUniqueAttributePluginCfgServerImpl(
        ServerManagedObject<? extends RelaxedUniqueAttributePluginCfg> impl) {
      this.impl = impl;

      // Every value is read once, here, into final fields. This object is a fixed snapshot, and
      // later configuration changes reach listeners through a new configuration object.
      this.pBaseDN = impl.getPropertyValues(INSTANCE.getBaseDNPropertyDefinition());
      // Buffer-size, enabled, include-filter and invoke-for-internal-operations are unboxed into
      // primitives at this point, so each needs a value when the snapshot is built.
      this.pBufferSize = impl.getPropertyValue(INSTANCE.getBufferSizePropertyDefinition());
      this.pEnabled = impl.getPropertyValue(INSTANCE.getEnabledPropertyDefinition());
      this.pIncludeFilter = impl.getPropertyValue(INSTANCE.getIncludeFilterPropertyDefinition());
      this.pInvokeForInternalOperations = impl.getPropertyValue(INSTANCE.getInvokeForInternalOperationsPropertyDefinition());
      this.pJavaClass = impl.getPropertyValue(INSTANCE.getJavaClassPropertyDefinition());
      this.pPluginType = impl.getPropertyValues(INSTANCE.getPluginTypePropertyDefinition());
      // Relax-above, relax-attr and relax-below have no default and may be unset in the snapshot.
      this.pRelaxAbove = impl.getPropertyValue(INSTANCE.getRelaxAbovePropertyDefinition());
      this.pRelaxAttr = impl.getPropertyValue(INSTANCE.getRelaxAttrPropertyDefinition());
      this.pRelaxBelow = impl.getPropertyValue(INSTANCE.getRelaxBelowPropertyDefinition());
      this.pRelaxIfEqual = impl.getPropertyValues(INSTANCE.getRelaxIfEqualPropertyDefinition());
      this.pType = impl.getPropertyValues(INSTANCE.getTypePropertyDefinition());
    }



    /**
     * {@inheritDoc}
     */
    public void addRelaxedUniqueAttributeChangeListener(ConfigurationChangeListener<RelaxedUniqueAttributePluginCfg> listener) {
      // Listeners for this specific configuration and for the general PluginCfg are both
      // registered on the same managed object.
      impl.registerChangeListener(listener);
    }



    /**
     * {@inheritDoc}
     */
    public void removeRelaxedUniqueAttributeChangeListener(ConfigurationChangeListener<RelaxedUniqueAttributePluginCfg> listener) {
      // Removal goes through the same managed object used for registration, so a listener must be
      // removed through the kind of method that added it.
      impl.deregisterChangeListener(listener);
    }



    /**
     * {@inheritDoc}
     */
    public void addChangeListener(ConfigurationChangeListener<PluginCfg> listener) {
      impl.registerChangeListener(listener);
    }



    /**
     * {@inheritDoc}
     */
    public void removeChangeListener(ConfigurationChangeListener<PluginCfg> listener) {
      impl.deregisterChangeListener(listener);
    }



    /**
     * {@inheritDoc}
     */
    public SortedSet<DN> getBaseDN() {
      // The set captured at construction is returned as is; it does not change when the
      // configuration is later modified.
      return pBaseDN;
    }



    /**
     * {@inheritDoc}
     */
    public long getBufferSize() {
      return pBufferSize;
    }



    /**
     * {@inheritDoc}
     */
    public boolean isEnabled() {
      return pEnabled;
    }



    /**
     * {@inheritDoc}
     */
    public boolean isIncludeFilter() {
      return pIncludeFilter;
    }



    /**
     * {@inheritDoc}
     */
    public boolean isInvokeForInternalOperations() {
      return pInvokeForInternalOperations;
    }



    /**
     * {@inheritDoc}
     */
    public String getJavaClass() {
      return pJavaClass;
    }



    /**
     * {@inheritDoc}
     */
    public SortedSet<PluginCfgDefn.PluginType> getPluginType() {
      return pPluginType;
    }



    /**
     * {@inheritDoc}
     */
    public String getRelaxAbove() {
      return pRelaxAbove;
    }



    /**
     * {@inheritDoc}
     */
    public AttributeType getRelaxAttr() {
      return pRelaxAttr;
    }



    /**
     * {@inheritDoc}
     */
    public String getRelaxBelow() {
      return pRelaxBelow;
    }



    /**
     * {@inheritDoc}
     */
    public SortedSet<AttributeType> getRelaxIfEqual() {
      return pRelaxIfEqual;
    }



    /**
     * {@inheritDoc}
     */
    public SortedSet<AttributeType> getType() {
      return pType;
    }



    /**
     * {@inheritDoc}
     */
    public Class<? extends RelaxedUniqueAttributePluginCfg> configurationClass() {
      return RelaxedUniqueAttributePluginCfg.class;
    }



    /**
     * {@inheritDoc}
     */
    public DN dn() {
      // The DN is taken from the managed object on each call rather than from the snapshot.
      return impl.getDN();
    }

  }

}
