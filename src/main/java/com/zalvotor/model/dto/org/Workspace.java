/*
 * Describes a workspace with a name, a parent menu id, an optional sort order, an optional type
 * and two lists of component ids, and encodes it after the inherited part. Optional values go out
 * as a presence flag followed by the value. The type goes out as its enum ordinal in 8 bits. Each
 * list goes out as a varint count followed by one varint per element. parse reads everything back
 * in the same order and clears each list first. Equality and hashing compare both lists by
 * content.
 */
package com.zalvotor.model.dto.org;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.util.ByteBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Workspace extends OrganizationObject {

  /**
   * The stream carries the ordinal, so reordering or inserting constants changes the meaning of
   * stored data; appending a constant at the end keeps existing values stable.
   */
  public enum WorkspaceType {
    CATALOGUE,
    POINT_OF_SALE
  }

  private String name;
  private String parentMenuId;
  private Integer sortOrder;
  private WorkspaceType workspaceType;
  /**
   * Final and never replaced: callers change its contents through the getter, and parse refills it
   * in place.
   */
  private final List<Integer> appendableComponentList = new ArrayList<>();
  private final List<Integer> filterComponentList = new ArrayList<>();

  public Workspace() {
  }

  @Override
  public DTOType getType() {
    return DTOType.WORKSPACE;
  }

  @Override
  public void serialize(ByteBuffer buffer) throws Exception {
    super.serialize(buffer);
    dataLength += buffer.putString(name);
    dataLength += buffer.putString(parentMenuId);
    dataLength += buffer.putBoolean(sortOrder != null);
    if (sortOrder != null) {
      dataLength += buffer.putVarInt(sortOrder);
    }
    dataLength += buffer.putBoolean(workspaceType != null);
    if (workspaceType != null) {
      // CATALOGUE is written as the byte 0 and POINT_OF_SALE as 1.
      dataLength += buffer.put8bits((short) workspaceType.ordinal());
    }
    // The size comes first so that parse knows how many varints belong to this list; an empty list
    // is just a count of 0.
    dataLength += buffer.putVarInt(appendableComponentList.size());
    for (Integer value : appendableComponentList) {
      dataLength += buffer.putVarInt(value);
    }
    dataLength += buffer.putVarInt(filterComponentList.size());
    for (Integer value : filterComponentList) {
      dataLength += buffer.putVarInt(value);
    }
    commitSerialization(buffer);
  }

  @Override
  public void parse(ByteBuffer buffer) throws Exception {
    super.parse(buffer);
    name = buffer.getString();
    parentMenuId = buffer.getString();
    // The varint is narrowed to int, so a value outside the int range would wrap.
    sortOrder = buffer.getBoolean() ? (int) buffer.getVarInt() : null;
    // An ordinal read from the stream that has no matching constant makes the array index throw.
    workspaceType = buffer.getBoolean() ? WorkspaceType.values()[buffer.get8bits()] : null;
    // Clearing first means that parsing into a reused object replaces the list instead of
    // appending to the old entries.
    appendableComponentList.clear();
    long appendableComponentListSize = buffer.getVarInt();
    for (long j = 0; j < appendableComponentListSize; j++) {
      appendableComponentList.add((int) buffer.getVarInt());
    }
    filterComponentList.clear();
    long filterComponentListSize = buffer.getVarInt();
    for (long j = 0; j < filterComponentListSize; j++) {
      filterComponentList.add((int) buffer.getVarInt());
    }
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * The id of the DeliverableType under which the workspace appears in the menu.
   */
  public String getParentMenuId() {
    return parentMenuId;
  }

  public void setParentMenuId(String parentMenuId) {
    this.parentMenuId = parentMenuId;
  }

  public Integer getSortOrder() {
    return sortOrder;
  }

  public void setSortOrder(Integer sortOrder) {
    this.sortOrder = sortOrder;
  }

  public WorkspaceType getWorkspaceType() {
    return workspaceType;
  }

  public void setWorkspaceType(WorkspaceType workspaceType) {
    this.workspaceType = workspaceType;
  }

  /**
   * AppendableComponent ids; the list is mutable.
   */
  public List<Integer> getAppendableComponentList() {
    return appendableComponentList;
  }

  /**
   * FilterComponent ids; the list is mutable.
   */
  public List<Integer> getFilterComponentList() {
    return filterComponentList;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Workspace that = (Workspace) o;
    return Objects.equals(getId(), that.getId()) &&
        Objects.equals(name, that.name) &&
        Objects.equals(parentMenuId, that.parentMenuId) &&
        Objects.equals(sortOrder, that.sortOrder) &&
        workspaceType == that.workspaceType &&
        Objects.equals(appendableComponentList, that.appendableComponentList) &&
        Objects.equals(filterComponentList, that.filterComponentList);
  }

  @Override
  public int hashCode() {
    return Objects.hash(getId(), name, parentMenuId, sortOrder, workspaceType, appendableComponentList, filterComponentList);
  }
}
