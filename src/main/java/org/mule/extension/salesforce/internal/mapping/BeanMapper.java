package org.mule.extension.salesforce.internal.mapping;

/**
 * Maps a bean onto a new instance of another class.
 */
public interface BeanMapper {

  <T> T map(Object source, Class<T> destinationClass);
}
