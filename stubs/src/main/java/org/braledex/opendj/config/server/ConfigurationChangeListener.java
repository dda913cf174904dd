/*
 * Stand-in for the maker's configuration framework (org.braledex.opendj.config.server), which
 * cannot be had: what is told of changes to a configuration entry.
 */
package org.braledex.opendj.config.server;

import java.util.List;

import org.braledex.i18n.LocalizableMessage;

/** Checks and applies the changes of a configuration. */
public interface ConfigurationChangeListener<T> {
    /** Returns whether the changed configuration can be applied, adding the reasons why not. */
    boolean isConfigurationChangeAcceptable(T configuration, List<LocalizableMessage> unacceptableReasons);

    ConfigChangeResult applyConfigurationChange(T configuration);
}
