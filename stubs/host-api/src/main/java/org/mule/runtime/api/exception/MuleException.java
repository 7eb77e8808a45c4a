// Stand-in for the host runtime's API: only the members this connector calls.
package org.mule.runtime.api.exception;

public class MuleException extends Exception {
}
