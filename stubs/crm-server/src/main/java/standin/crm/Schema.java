// Stand-in of the CRM web service: the sObject types it knows and their typed fields.
package standin.crm;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small fixed schema. Each type has a key prefix (the first three characters of its record ids)
 * and fields typed as the describe calls name them: id, string, textarea, email, picklist, boolean,
 * int, double, currency, date, datetime, reference, address. Names are looked up ignoring case.
 */
public final class Schema {

    /** One line a type: "Name prefix", then "; Field type[!] [picklist values a|b, or referenced types a|b]" (! = required). */
    private static final String[] TYPES = {
        "Account 001; Id id; Name string!; AccountNumber string; External_Id__c string; Type picklist Prospect|Customer|Partner;"
            + " AnnualRevenue currency; NumberOfEmployees int; Active__c boolean; BillingCity string; BillingAddress address;"
            + " ParentId reference Account; OwnerId reference User; CreatedDate datetime; LastModifiedDate datetime",
        "Contact 003; Id id; FirstName string; LastName string!; Email email; Birthdate date; AccountId reference Account;"
            + " OwnerId reference User; CreatedDate datetime; LastModifiedDate datetime",
        "Lead 00Q; Id id; FirstName string; LastName string!; Company string!; Email email;"
            + " Status picklist Open - Not Contacted|Working - Contacted|Closed - Converted; IsConverted boolean;"
            + " ConvertedAccountId reference Account; ConvertedContactId reference Contact;"
            + " ConvertedOpportunityId reference Opportunity; OwnerId reference User; CreatedDate datetime; LastModifiedDate datetime",
        "Opportunity 006; Id id; Name string!; StageName picklist! Prospecting|Closed Won|Closed Lost; Amount currency;"
            + " Probability double; CloseDate date!; AccountId reference Account; OwnerId reference User; CreatedDate datetime;"
            + " LastModifiedDate datetime",
        "User 005; Id id; Username string!; LastName string; Email email; IsActive boolean; CreatedDate datetime",
        "ApexClass 01p; Id id; Name string!; Body textarea; ApiVersion double; CreatedDate datetime; LastModifiedDate datetime",
        "PushTopic 0IF; Id id; Name string!; Query textarea!; ApiVersion double!; Description string;"
            + " NotifyForFields picklist All|Referenced|Select|Where; NotifyForOperationCreate boolean;"
            + " NotifyForOperationUpdate boolean; IsActive boolean; CreatedDate datetime",
        "StreamingChannel 0M6; Id id; Name string!; Description string; OwnerId reference User; CreatedDate datetime",
    };

    private static final Map<String, SObjectType> BY_NAME = new LinkedHashMap<>();

    static {
        for (String line : TYPES) {
            String[] parts = line.split("; ");
            String[] head = parts[0].split(" ");
            SObjectType type = new SObjectType(head[0], head[1]);
            for (int i = 1; i < parts.length; i++) {
                String[] f = parts[i].split(" ", 3);
                List<String> values = f.length > 2 ? Arrays.asList(f[2].split("\\|")) : Collections.emptyList();
                String kind = f[1].replace("!", "");
                type.fields.put(f[0].toLowerCase(), new Field(f[0], kind, f[1].endsWith("!"), values));
            }
            BY_NAME.put(type.name.toLowerCase(), type);
        }
    }

    private Schema() {
    }

    /** The type of that name, or null. */
    public static SObjectType type(String name) {
        return name == null ? null : BY_NAME.get(name.toLowerCase());
    }

    /** The type whose key prefix starts the id, or null. */
    public static SObjectType typeOfId(String id) {
        for (SObjectType type : BY_NAME.values()) {
            if (id != null && id.startsWith(type.keyPrefix)) {
                return type;
            }
        }
        return null;
    }

    public static Collection<SObjectType> types() {
        return BY_NAME.values();
    }

    public static final class SObjectType {
        public final String name;
        public final String keyPrefix;
        private final Map<String, Field> fields = new LinkedHashMap<>();

        SObjectType(String name, String keyPrefix) {
            this.name = name;
            this.keyPrefix = keyPrefix;
        }

        /** The field of that name, or null. */
        public Field field(String name) {
            return name == null ? null : fields.get(name.toLowerCase());
        }

        public Collection<Field> fields() {
            return fields.values();
        }
    }

    public static final class Field {
        public final String name;
        public final String type;
        public final boolean required;
        /** The picklist values of a picklist; the types referenced by a reference. */
        public final List<String> values;

        Field(String name, String type, boolean required, List<String> values) {
            this.name = name;
            this.type = type;
            this.required = required;
            this.values = values;
        }

        public boolean custom() {
            return name.endsWith("__c");
        }

        /** The name of the related record of a reference (OwnerId: Owner, Parent__c: Parent__r), or null. */
        public String relationshipName() {
            if (!type.equals("reference")) {
                return null;
            }
            return custom() ? name.replace("__c", "__r") : name.substring(0, name.length() - 2);
        }
    }
}
