/*
 * Plain bean holding the service's application, group and namespace IDs. TagUtils maps it to and
 * from JSON through its getters and setters, so the property names applicationId, groupId and
 * namespaceId are the JSON field names.
 */
package org.springframework.tsf.core.entity;

/**
 * 服务自身的元数据，以 JSON 在 TSF-Metadata Header 中传递
 */
public class Metadata {

    private String applicationId;

    private String groupId;

    private String namespaceId;

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getNamespaceId() {
        return namespaceId;
    }

    public void setNamespaceId(String namespaceId) {
        this.namespaceId = namespaceId;
    }

    @Override
    public String toString() {
        // An unset field prints as null.
        return "Metadata{applicationId='" + applicationId + "', groupId='" + groupId + "', namespaceId='"
                + namespaceId + "'}";
    }
}
