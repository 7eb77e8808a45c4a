/*
 * Maps each Metadata API type that can be created or updated to its entity class and a
 * human-readable label with spaces between words. The enum only holds these pairs and exposes them
 * through two getters.
 */
package org.mule.modules.salesforce;

import com.sforce.soap.metadata.ApexClass;
import com.sforce.soap.metadata.ApexComponent;
import com.sforce.soap.metadata.ApexPage;
import com.sforce.soap.metadata.ApexTrigger;
import com.sforce.soap.metadata.CustomField;
import com.sforce.soap.metadata.CustomLabels;
import com.sforce.soap.metadata.CustomObject;
import com.sforce.soap.metadata.CustomTab;
import com.sforce.soap.metadata.Layout;
import com.sforce.soap.metadata.PermissionSet;
import com.sforce.soap.metadata.Profile;
import com.sforce.soap.metadata.RemoteSiteSetting;
import com.sforce.soap.metadata.StaticResource;
import com.sforce.soap.metadata.Workflow;

/**
 * The metadata types that can be created and updated. The constant name is the type's name in the
 * Metadata API, and its entity class is the Metadata API's class of that name.
 */
public enum MetadataType {

    ApexClass(ApexClass.class, "Apex Class"),
    ApexComponent(ApexComponent.class, "Apex Component"),
    ApexPage(ApexPage.class, "Apex Page"),
    ApexTrigger(ApexTrigger.class, "Apex Trigger"),
    CustomField(CustomField.class, "Custom Field"),
    CustomLabels(CustomLabels.class, "Custom Labels"),
    CustomObject(CustomObject.class, "Custom Object"),
    CustomTab(CustomTab.class, "Custom Tab"),
    Layout(Layout.class, "Layout"),
    PermissionSet(PermissionSet.class, "Permission Set"),
    Profile(Profile.class, "Profile"),
    RemoteSiteSetting(RemoteSiteSetting.class, "Remote Site Setting"),
    StaticResource(StaticResource.class, "Static Resource"),
    Workflow(Workflow.class, "Workflow");

    /**
     * The Metadata API class used for values of this type.
     */
    private final Class<?> metadataEntityClass;
    /**
     * Label for display, for example "Custom Field" for CustomField.
     */
    private final String displayName;

    MetadataType(Class<?> metadataEntityClass, String displayName) {
        this.metadataEntityClass = metadataEntityClass;
        this.displayName = displayName;
    }

    public Class<?> getMetadataEntityClass() {
        return metadataEntityClass;
    }

    public String getDisplayName() {
        return displayName;
    }
}
