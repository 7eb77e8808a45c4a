/*
 * Passes Mule's registry, and the object store manager found in it, to the inherited process
 * adapter once Mule injects its context.
 */
package org.mule.modules.salesforce.adapters;

import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;
import org.mule.api.store.ObjectStoreManager;

public class SalesforceConnectorInjectionAdapter extends SalesforceConnectorProcessAdapter implements MuleContextAware {

	public void setMuleContext(MuleContext context) {
		// The cast throws if the registry entry under this key is not an ObjectStoreManager.
		super.setObjectStoreManager((ObjectStoreManager)context.getRegistry().get("_muleObjectStoreManager"));
		super.setRegistry(context.getRegistry());
	}

}
