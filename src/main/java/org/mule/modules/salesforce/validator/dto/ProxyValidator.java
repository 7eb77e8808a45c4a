package org.mule.modules.salesforce.validator.dto;

import org.apache.commons.lang3.StringUtils;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.modules.salesforce.dto.ProxyDTO;
import org.mule.modules.salesforce.validator.Validator;

/**
 * No proxy host means no proxy; a proxy host needs a port.
 */
public class ProxyValidator implements Validator<ProxyDTO> {

  @Override
  public void validate(ProxyDTO proxy) throws SalesforceException {
    if (StringUtils.isNotEmpty(proxy.getHost()) && proxy.getPort() == null) {
      throw new SalesforceException("Proxy port cannot be null");
    }
  }
}
