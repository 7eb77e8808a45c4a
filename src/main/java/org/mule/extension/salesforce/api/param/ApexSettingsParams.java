package org.mule.extension.salesforce.api.param;

import java.util.List;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

/**
 * Both fetch-all flags default to false. apexClassNames has no default, so it is null unless
 * configured. Per its description, the list applies when not fetching all metadata.
 */
public class ApexSettingsParams {

    /**
     * Choose whether to fetch all the Apex SOAP metadata
     */
    @Parameter
    @Optional(defaultValue = "false")
    @DisplayName(value = "Fetch All Apex SOAP Metadata")
    private boolean fetchAllApexSoapMetadata;

    /**
     * Choose whether to fetch all the Apex REST metadata
     */
    @Parameter
    @Optional(defaultValue = "false")
    @DisplayName(value = "Fetch All Apex REST Metadata")
    private boolean fetchAllApexRestMetadata;

    /**
     * If you don't want to fetch all the Apex metadata, specify a list of Apex class names
     */
    @Parameter
    @Optional
    private List<String> apexClassNames;

    public boolean isFetchAllApexSoapMetadata() {
		return fetchAllApexSoapMetadata;
	}

	public void setFetchAllApexSoapMetadata(boolean fetchAllApexSoapMetadata) {
		this.fetchAllApexSoapMetadata = fetchAllApexSoapMetadata;
	}

	public boolean isFetchAllApexRestMetadata() {
		return fetchAllApexRestMetadata;
	}

	public void setFetchAllApexRestMetadata(boolean fetchAllApexRestMetadata) {
		this.fetchAllApexRestMetadata = fetchAllApexRestMetadata;
	}

	/**
	 * Returns the stored list itself, not a copy, or null when unset. Callers must handle null and
	 * must not assume it is non-empty.
	 */
	public List<String> getApexClassNames() {
		return apexClassNames;
	}

	public void setApexClassNames(List<String> apexClassNames) {
		this.apexClassNames = apexClassNames;
	}
}
