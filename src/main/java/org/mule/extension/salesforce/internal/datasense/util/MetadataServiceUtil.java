/*
 * Turns component maps into Metadata API objects with Jackson and sends them in one create or
 * update call, or sends a zip for deployment and polls its status. Both paths hand a
 * ConnectionException to translate, which turns a SOAP fault code into a request-data or session
 * exception and any other failure into a send exception. The methods are static and stateless; the
 * one shared object is the ObjectMapper, built once.
 */
package org.mule.extension.salesforce.internal.datasense.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sforce.soap.metadata.AsyncResult;
import com.sforce.soap.metadata.DeployOptions;
import com.sforce.soap.metadata.DeployResult;
import com.sforce.soap.metadata.Metadata;
import com.sforce.soap.metadata.MetadataConnection;
import com.sforce.soap.metadata.SaveResult;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.SoapFaultException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.mule.extension.salesforce.internal.datasense.util.enums.MetadataOperationType;
import org.mule.extension.salesforce.internal.service.exception.AsyncRequestSentButNotFinished;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSessionException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;
import org.mule.modules.salesforce.MetadataType;

/**
 * The Metadata API calls: create or update components given as maps, and deploy a zip, polling
 * until the deployment is done.
 */
public class MetadataServiceUtil {

  /**
   * The first poll does not sleep, so sixty polls wait at most fifty-nine seconds plus the time of
   * the calls themselves.
   */
  private static final int DEPLOY_POLLS = 60;
  private static final long DEPLOY_POLL_INTERVAL_MILLIS = 1000;

  /**
   * Keys with no matching property in the target class are skipped instead of failing the
   * conversion.
   */
  private static final ObjectMapper OBJECT_MAPPER =
      new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  /**
   * Each map becomes the Metadata API class of the type (e.g. ApexClass); one result per map.
   */
  public static List<SaveResult> callCreateUpdateService(MetadataConnection metadataConnection, String type,
                                                         List<Map<String, Object>> request,
                                                         MetadataOperationType operationType) {
    // An empty request gives an empty array, which is still sent.
    Metadata[] metadata = new Metadata[request.size()];
    try {
      // An unknown type name makes valueOf throw IllegalArgumentException, as does convertValue
      // for a map it cannot convert; both end in the catch below with the code INVALID_TYPE.
      Class<?> entityClass = MetadataType.valueOf(type).getMetadataEntityClass();
      for (int i = 0; i < metadata.length; i++) {
        metadata[i] = (Metadata) OBJECT_MAPPER.convertValue(request.get(i), entityClass);
      }
    } catch (IllegalArgumentException e) {
      throw new InvalidRequestDataException("Invalid metadata of type " + type + ": " + e.getMessage(), "INVALID_TYPE", e);
    }
    SaveResult[] saveResults;
    try {
      // Only CREATE selects createMetadata; any other value, including null, selects
      // updateMetadata.
      saveResults = operationType == MetadataOperationType.CREATE ? metadataConnection.createMetadata(metadata)
          : metadataConnection.updateMetadata(metadata);
    } catch (ConnectionException e) {
      throw translate(e);
    }
    if (saveResults == null) {
      throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
    }
    // The list is backed by the array and has a fixed size, so callers cannot add or remove
    // results.
    return Arrays.asList(saveResults);
  }

  /**
   * Deploys the zip and polls its status; a deployment that has not succeeded when polling stops
   * ends in AsyncRequestSentButNotFinished.
   */
  public static void callDeployService(MetadataConnection metadataConnection, InputStream zip, boolean ignoreWarnings,
                                       boolean purgeOnDelete, boolean rollbackOnError) {
    DeployOptions options = new DeployOptions();
    options.setIgnoreWarnings(ignoreWarnings);
    options.setPurgeOnDelete(purgeOnDelete);
    options.setRollbackOnError(rollbackOnError);
    try {
      // The whole zip is read into memory first; a read failure becomes
      // UnableToSendRequestException.
      AsyncResult asyncResult = metadataConnection.deploy(IOUtils.toByteArray(zip), options);
      if (asyncResult == null) {
        throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
      }
      DeployResult deployResult = null;
      // Example: a deployment that reports done on the third check runs polls 0, 1 and 2 with two
      // sleeps between them, then the loop stops.
      for (int poll = 0; poll < DEPLOY_POLLS && (deployResult == null || !deployResult.isDone()); poll++) {
        if (poll > 0) {
          Thread.sleep(DEPLOY_POLL_INTERVAL_MILLIS);
        }
        // The second argument asks the service to include deployment details in the result.
        deployResult = metadataConnection.checkDeployStatus(asyncResult.getId(), true);
        if (deployResult == null) {
          throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
        }
      }
      // Running out of polls and finishing without success raise the same exception; the message
      // tells them apart and adds the error message when one is present.
      if (!deployResult.isDone() || !deployResult.isSuccess()) {
        throw new AsyncRequestSentButNotFinished("Deployment " + asyncResult.getId() + (deployResult.isDone() ? " failed" : " is not done")
            + ", status " + deployResult.getStatus() + (deployResult.getErrorMessage() == null ? "" : ": " + deployResult.getErrorMessage()));
      }
    } catch (ConnectionException e) {
      throw translate(e);
    } catch (IOException e) {
      throw new UnableToSendRequestException("Unable to read the deployment zip.", e);
    } catch (InterruptedException e) {
      // Restores the interrupt flag, which catching InterruptedException clears, so callers can
      // still see it.
      Thread.currentThread().interrupt();
      throw new AsyncRequestSentButNotFinished("Interrupted while waiting for the deployment.");
    }
  }

  /**
   * Only a SOAP fault that carries a code becomes a request-data or session exception; a fault
   * without a code falls through to the send exception.
   */
  private static RuntimeException translate(ConnectionException e) {
    if (e instanceof SoapFaultException && ((SoapFaultException) e).getFaultCode() != null) {
      String code = ((SoapFaultException) e).getFaultCode().getLocalPart();
      if (code.equals("INVALID_SESSION_ID")) {
        return new InvalidSessionException("Current session has expired or got invalidated.", e);
      }
      // The fault code becomes the exception's error code.
      return new InvalidRequestDataException(e.getMessage(), code, e);
    }
    return new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
  }
}
