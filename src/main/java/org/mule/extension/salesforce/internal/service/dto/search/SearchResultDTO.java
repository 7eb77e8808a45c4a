/*
 * Mutable bean tree for a search reply: a query id, a list of matched records, and metadata
 * describing the entities and fields involved. Each matched record pairs a field map with an
 * optional snippet of text and whole-field name/value pairs; the metadata side reuses the same
 * name/value type for field labels. Every class is plain getters and setters with no defaults, so
 * unset lists and objects read as null.
 */
package org.mule.extension.salesforce.internal.service.dto.search;

import java.util.List;
import java.util.Map;

public class SearchResultDTO {

  private String queryId;
  /**
   * Null until set; the getter returns the stored list, not a copy.
   */
  private List<SearchRecordDTO> searchRecords;
  private SearchResultsMetadataDTO searchResultsMetadata;

  public String getQueryId() {
    return queryId;
  }

  public void setQueryId(String queryId) {
    this.queryId = queryId;
  }

  public List<SearchRecordDTO> getSearchRecords() {
    return searchRecords;
  }

  public void setSearchRecords(List<SearchRecordDTO> searchRecords) {
    this.searchRecords = searchRecords;
  }

  public SearchResultsMetadataDTO getSearchResultsMetadata() {
    return searchResultsMetadata;
  }

  public void setSearchResultsMetadata(SearchResultsMetadataDTO searchResultsMetadata) {
    this.searchResultsMetadata = searchResultsMetadata;
  }

  /**
   * One hit: the record's fields keyed by name with values of any type, plus a snippet.
   */
  public static class SearchRecordDTO {

    /**
     * Field values keep their own object types, so callers must cast them.
     */
    private Map<String, Object> record;
    private SearchSnippetDTO snippet;

    public Map<String, Object> getRecord() {
      return record;
    }

    public void setRecord(Map<String, Object> record) {
      this.record = record;
    }

    public SearchSnippetDTO getSnippet() {
      return snippet;
    }

    public void setSnippet(SearchSnippetDTO snippet) {
      this.snippet = snippet;
    }

    /**
     * Snippet text for a hit and a list of name/value string pairs for whole fields.
     */
    public static class SearchSnippetDTO {

      private String text;
      private List<NameValuePairDTO> wholeFields;

      public String getText() {
        return text;
      }

      public void setText(String text) {
        this.text = text;
      }

      public List<NameValuePairDTO> getWholeFields() {
        return wholeFields;
      }

      public void setWholeFields(List<NameValuePairDTO> wholeFields) {
        this.wholeFields = wholeFields;
      }

      /**
       * Simple string pair; also the element type for entity field labels in the metadata below.
       */
      public static class NameValuePairDTO {

        private String name;
        private String value;

        public String getName() {
          return name;
        }

        public void setName(String name) {
          this.name = name;
        }

        public String getValue() {
          return value;
        }

        public void setValue(String value) {
          this.value = value;
        }
      }
    }
  }

  /**
   * Describes the entities in the reply two ways: label lists per entity and field-level metadata
   * per entity; its nested types are declared before its own fields.
   */
  public static class SearchResultsMetadataDTO {

    public static class LabelsSearchMetadataDTO {

      /**
       * Label pairs for this entity's fields, using the name/value pair type from the snippet
       * classes.
       */
      private List<SearchRecordDTO.SearchSnippetDTO.NameValuePairDTO> entityFieldLabels;
      private String entityName;

      public List<SearchRecordDTO.SearchSnippetDTO.NameValuePairDTO> getEntityFieldLabels() {
        return entityFieldLabels;
      }

      public void setEntityFieldLabels(List<SearchRecordDTO.SearchSnippetDTO.NameValuePairDTO> entityFieldLabels) {
        this.entityFieldLabels = entityFieldLabels;
      }

      public String getEntityName() {
        return entityName;
      }

      public void setEntityName(String entityName) {
        this.entityName = entityName;
      }
    }

    /**
     * Per-entity field descriptions, each with a label, name and type string.
     */
    public static class EntitySearchMetadataDTO {

      private String entityName;
      private List<FieldLevelSearchMetadataDTO> fieldMetadata;

      public String getEntityName() {
        return entityName;
      }

      public void setEntityName(String entityName) {
        this.entityName = entityName;
      }

      public List<FieldLevelSearchMetadataDTO> getFieldMetadata() {
        return fieldMetadata;
      }

      public void setFieldMetadata(List<FieldLevelSearchMetadataDTO> fieldMetadata) {
        this.fieldMetadata = fieldMetadata;
      }

      public static class FieldLevelSearchMetadataDTO {

        private String label;
        private String name;
        private String type;

        public String getLabel() {
          return label;
        }

        public void setLabel(String label) {
          this.label = label;
        }

        public String getName() {
          return name;
        }

        public void setName(String name) {
          this.name = name;
        }

        public String getType() {
          return type;
        }

        public void setType(String type) {
          this.type = type;
        }
      }
    }

    /**
     * Both lists are null until set; the getters return the stored lists themselves.
     */
    private List<LabelsSearchMetadataDTO> entityLabelMetadata;
    private List<EntitySearchMetadataDTO> entityMetadata;

    public List<LabelsSearchMetadataDTO> getEntityLabelMetadata() {
      return entityLabelMetadata;
    }

    public void setEntityLabelMetadata(List<LabelsSearchMetadataDTO> entityLabelMetadata) {
      this.entityLabelMetadata = entityLabelMetadata;
    }

    public List<EntitySearchMetadataDTO> getEntityMetadata() {
      return entityMetadata;
    }

    public void setEntityMetadata(List<EntitySearchMetadataDTO> entityMetadata) {
      this.entityMetadata = entityMetadata;
    }
  }
}
