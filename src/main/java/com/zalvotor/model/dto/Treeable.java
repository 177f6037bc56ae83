package com.zalvotor.model.dto;

/**
 * A DTO that hangs in a tree under the item whose id is its parent id; roots have none.
 */
public interface Treeable {

    /**
     * Null for a root item; otherwise the id of the item this one hangs under.
     */
    String getParentId();

    void setParentId(String parentId);
}
