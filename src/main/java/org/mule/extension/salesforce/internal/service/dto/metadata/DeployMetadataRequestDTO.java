/*
 * Carries a deploy's zip as a stream plus three deploy flags; the bean only holds the stream and
 * never reads or closes it.
 */
package org.mule.extension.salesforce.internal.service.dto.metadata;

import java.io.InputStream;

/**
 * A zip of metadata components to deploy, with the deploy options.
 */
public class DeployMetadataRequestDTO {

  private InputStream stream;
  /**
   * All three flags start false until their setters are called.
   */
  private boolean ignoreWarnings;
  private boolean purgeOnDelete;
  /**
   * When set, asks the deploy to undo all changes if any component fails.
   */
  private boolean rollbackOnError;

  public InputStream getStream() {
    return stream;
  }

  public void setStream(InputStream stream) {
    this.stream = stream;
  }

  public boolean isIgnoreWarnings() {
    return ignoreWarnings;
  }

  public void setIgnoreWarnings(boolean ignoreWarnings) {
    this.ignoreWarnings = ignoreWarnings;
  }

  public boolean isPurgeOnDelete() {
    return purgeOnDelete;
  }

  public void setPurgeOnDelete(boolean purgeOnDelete) {
    this.purgeOnDelete = purgeOnDelete;
  }

  public boolean isRollbackOnError() {
    return rollbackOnError;
  }

  public void setRollbackOnError(boolean rollbackOnError) {
    this.rollbackOnError = rollbackOnError;
  }
}
