package org.mule.extension.salesforce.internal.mapping.dozer;

import org.dozer.DozerBeanMapper;
import org.mule.extension.salesforce.internal.mapping.BeanMapper;

/**
 * Maps beans by property name through Dozer, with the mapping files MapperFactory loaded.
 */
public class DozerMapper implements BeanMapper {

  private final DozerBeanMapper dozerBeanMapper;

  public DozerMapper(DozerBeanMapper dozerBeanMapper) {
    this.dozerBeanMapper = dozerBeanMapper;
  }

  @Override
  public <T> T map(Object source, Class<T> destinationClass) {
    return dozerBeanMapper.map(source, destinationClass);
  }
}
