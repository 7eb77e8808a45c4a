/*
 * Gives the OAuth process adapter Mule's registry and the object store manager found in it when
 * the context is injected.
 */
package org.mule.modules.salesforce.adapters;

import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;
import org.mule.api.store.ObjectStoreManager;

public class SalesforceOAuthConnectorInjectionAdapter extends SalesforceOAuthConnectorProcessAdapter implements MuleContextAware {

	public void setMuleContext(MuleContext context) {
		// A ClassCastException follows if the entry stored under this key has another type.
		super.setObjectStoreManager((ObjectStoreManager)context.getRegistry().get("_muleObjectStoreManager"));
		super.setRegistry(context.getRegistry());
	}

}
