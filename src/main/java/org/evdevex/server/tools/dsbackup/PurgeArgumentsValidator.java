/*
 * Checks how the purge selection arguments may be combined, whether they come from the command
 * line or from a task entry. Each field has two fluent setters. One accepts an argument object
 * that has already been parsed. The other builds a fresh argument named after an entry attribute
 * and copies the attribute's values into it. validate applies conflict, at-least-one,
 * force-needs-olderThan and keep-count range checks. It reads all five fields, so each must be set
 * by one of its setters before validate is called.
 */
package org.evdevex.server.tools.dsbackup;

import static org.evdevex.messages.ServerMessages.*;

import com.braledex.opendj.cli.Argument;
import com.braledex.opendj.cli.ArgumentException;
import com.braledex.opendj.cli.BooleanArgument;
import com.braledex.opendj.cli.DurationArgument;
import com.braledex.opendj.cli.IntegerArgument;
import com.braledex.opendj.cli.StringArgument;
import com.braledex.opendj.cli.Utils;
import com.braledex.opendj.util.DurationUnit;

import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.opendj.ldap.Entry;

public final class PurgeArgumentsValidator
{
  /**
   * These fields stay null until a setter assigns them, and the entry-based setters replace
   * whatever was assigned before.
   */
  private StringArgument backupIds;
  private IntegerArgument keepCount;
  private DurationArgument olderThan;
  private BooleanArgument forceOlderThan;
  private StringArgument backendNames;

  public PurgeArgumentsValidator backendNames(final StringArgument backendNames)
  {
    this.backendNames = backendNames;
    return this;
  }

  /**
   * The built argument is marked present only when the entry has at least one value. An entry
   * without the attribute therefore counts as "not given" in the conflict checks.
   */
  public PurgeArgumentsValidator backendNames(final Entry entry, final String attributeBackendNames)
  {
    backendNames = StringArgument.builder(attributeBackendNames)
        .valuePlaceholder(DSBACKUP_PURGE_BACKEND_NAME_PLACEHOLDER.get())
        .buildArgument();
    final Set<String> backends = entry.parseAttribute(attributeBackendNames).asSetOfString();
    if (!backends.isEmpty())
    {
      backendNames.setPresent(true);
      backends.forEach(backendNames::addValue);
    }
    return this;
  }

  public PurgeArgumentsValidator backupIds(final StringArgument backupIds)
  {
    this.backupIds = backupIds;
    return this;
  }

  public PurgeArgumentsValidator backupIds(final Entry entry, final String attributeDescription)
  {
    backupIds = StringArgument.builder(attributeDescription)
        .valuePlaceholder(DSBACKUP_BACKUP_ID_PLACEHOLDER.get())
        .buildArgument();
    // This local set shadows the field of the same name, which is why the field is reached through
    // this.
    final Set<String> backupIds = entry.parseAttribute(attributeDescription).asSetOfString();
    if (!backupIds.isEmpty())
    {
      this.backupIds.setPresent(true);
      backupIds.forEach(this.backupIds::addValue);
    }
    return this;
  }

  public PurgeArgumentsValidator keepCount(final IntegerArgument keepCount)
  {
    this.keepCount = keepCount;
    return this;
  }

  public PurgeArgumentsValidator keepCount(final Entry entry, final String attributeDescription)
  {
    keepCount = IntegerArgument.builder(attributeDescription)
            .valuePlaceholder(DSBACKUP_PURGE_KEEP_COUNT_PLACEHOLDER.get())
            .buildArgument();
    // A missing attribute gives null and leaves the argument absent. A present value is turned
    // back into its decimal string so that getIntValue can parse it later.
    final Integer keepCount = entry.parseAttribute(attributeDescription).asInteger();
    if (keepCount != null)
    {
      this.keepCount.setPresent(true);
      this.keepCount.addValue(keepCount.toString());
    }
    return this;
  }
  public PurgeArgumentsValidator olderThan(final DurationArgument olderThan)
  {
    this.olderThan = olderThan;
    return this;
  }

  public PurgeArgumentsValidator olderThan(final Entry entry, final String attributeDescription)
  {
    olderThan = DurationArgument.builder(attributeDescription)
            .valuePlaceholder(DSBACKUP_PURGE_OLDER_THAN_PLACEHOLDER.get())
            .buildArgument();
    // The duration is rewritten as whole seconds followed by the text of DurationUnit.SECONDS. For
    // example, two hours becomes 7200 followed by that unit text, which the DurationArgument can
    // parse again.
    final Duration removeOlderThan = entry.parseAttribute(attributeDescription).asDuration(null);
    if (removeOlderThan != null)
    {
      olderThan.setPresent(true);
      olderThan.addValue(removeOlderThan.getSeconds() + DurationUnit.SECONDS.toString());
    }
    return this;
  }

  public PurgeArgumentsValidator forceOlderThan(final BooleanArgument forceOlderThan)
  {
    this.forceOlderThan = forceOlderThan;
    return this;
  }

  public PurgeArgumentsValidator forceOlderThan(final Entry entry, final String attributeDescription)
  {
    forceOlderThan = BooleanArgument.builder(attributeDescription).buildArgument();
    // A missing attribute counts as false. The value is always recorded, but the argument is
    // marked present only when it is true, so only a true flag takes part in the force check.
    final boolean force = entry.parseAttribute(attributeDescription).asBoolean(false);
    if (force)
    {
      forceOlderThan.setPresent(true);
    }
    forceOlderThan.addValue(String.valueOf(force));
    return this;
  }

  /**
   * Validate arguments.
   *
   * @throws ArgumentException with the exit code and message to throw.
   */
  public void validate() throws ArgumentException
  {
    // Applies the library's conflict check to backupIds, keepCount and olderThan together, then to
    // backupIds and backendNames, so IDs cannot be mixed with other selection criteria.
    Utils.throwIfArgumentsConflict(backupIds, keepCount, olderThan);
    Utils.throwIfArgumentsConflict(backupIds, backendNames);
    // At least one of backupIds, keepCount or olderThan must be present. backendNames or force
    // alone does not select anything to purge.
    throwIfAllArgumentsMissing(backupIds, keepCount, olderThan);
    throwIfForceIsPresentAndOlderThanMissing();
    try
    {
      // The keep count is range-checked only when it was given, using PurgeRunner's own rule so
      // that the validator and the runner agree on what is allowed.
      if (keepCount.isPresent())
      {
        PurgeRunner.KeepCount.checkValue(keepCount.getIntValue());
      }
    }
    catch (LocalizedIllegalArgumentException e)
    {
      // The runner's message is wrapped together with the argument's long identifier, so the error
      // names the option or attribute that carries the bad value.
      throw new ArgumentException(
          DSBACKUP_PURGE_KEEPCOUNT_ARG_EXCEPTION.get(keepCount.getLongIdentifier(), e));
    }
  }

  private void throwIfForceIsPresentAndOlderThanMissing() throws ArgumentException
  {
    if (forceOlderThan.isPresent() && !olderThan.isPresent())
    {
      // force without olderThan is rejected because it only changes how olderThan is applied.
      throw new ArgumentException(DSBACKUP_PURGE_ARG_CAN_ONLY_BE_USED_WITH_OTHER_ARG
          .get(forceOlderThan.getLongIdentifier(), olderThan.getLongIdentifier()));
    }
  }

  private static void throwIfAllArgumentsMissing(final Argument... args) throws ArgumentException
  {
    if (!Utils.atLeastOneArgPresent(args))
    {
      // The message lists each long identifier with a "--" prefix, joined by ", ". For the
      // command-line arguments this gives "--backupId, --keepCount, --olderThan".
      throw new ArgumentException(DSBACKUP_PURGE_AT_LEAST_ONE_ARG_PRESENT
          .get(Arrays.stream(args).map(arg -> "--" + arg.getLongIdentifier())
              .collect(Collectors.joining(", "))));
    }
  }
}
