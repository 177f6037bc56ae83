package com.zalvotor.ui.util;

import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.Treeable;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds tree DTOs by id, with one observable child list per parent id; items without a parent
 * hang under the root item, a placeholder that is never stored. Tree items built on
 * getChildren follow every add, update and delete.
 */
public class TreeItemRegistry<T extends DTOWithId & Treeable> {

    private final T rootItem;
    private final Map<String, T> items = new HashMap<>();
    private final Map<String, ObservableList<T>> children = new HashMap<>();
    private final ObservableList<T> rootChildren = FXCollections.observableArrayList();
    private long queryTimestamp;

    public TreeItemRegistry(T rootItem) {
        this.rootItem = rootItem;
    }

    public T getRootItem() {
        return rootItem;
    }

    /**
     * The children of an item; for null or the root item, the items without a parent.
     */
    public ObservableList<T> getChildren(T parent) {
        return parent == null || parent == rootItem ? rootChildren : childrenOf(parent.getId());
    }

    public void add(T item) {
        // An id seen before is treated as an update, so adding twice never duplicates an item in a
        // child list.
        if (items.containsKey(item.getId())) {
            update(item);
            return;
        }
        items.put(item.getId(), item);
        childrenOf(item.getParentId()).add(item);
        // Only ever grows; delete does not lower it.
        queryTimestamp = Math.max(queryTimestamp, item.getUpdatedAt());
    }

    /**
     * Replaces the item with the same id in place, or moves it when its parent changed.
     */
    public void update(T item) {
        T old = items.put(item.getId(), item);
        if (old == null) {
            childrenOf(item.getParentId()).add(item);
        } else {
            ObservableList<T> siblings = childrenOf(old.getParentId());
            int index = siblings.indexOf(old);
            // If the parent is unchanged, the item is replaced at its index and keeps its
            // position. Otherwise it is removed and appended at the end of the new parent's
            // children.
            if (index >= 0 && siblings == childrenOf(item.getParentId())) {
                siblings.set(index, item);
            } else {
                siblings.remove(old);
                childrenOf(item.getParentId()).add(item);
            }
        }
        queryTimestamp = Math.max(queryTimestamp, item.getUpdatedAt());
    }

    public void delete(String id) {
        T old = items.remove(id);
        if (old != null) {
            // The deleted item's children stay stored under its id and show again if an item with
            // that id is added back.
            childrenOf(old.getParentId()).remove(old);
        }
    }

    public T get(String id) {
        return id == null ? null : items.get(id);
    }

    public int size() {
        return items.size();
    }

    /**
     * The newest update time held, from which a refresh asks for changes.
     */
    public long getQueryTimestamp() {
        return queryTimestamp;
    }

    /**
     * The item's ancestors, nearest first.
     */
    public Iterable<T> getParents(T item) {
        List<T> parents = new ArrayList<>();
        T parent = get(item.getParentId());
        // The contains check stops on a parent cycle instead of looping forever.
        while (parent != null && !parents.contains(parent)) {
            parents.add(parent);
            parent = get(parent.getParentId());
        }
        return parents;
    }

    public Collection<T> getAll() {
        // A copy, so callers may change it without touching the registry.
        return new ArrayList<>(items.values());
    }

    private ObservableList<T> childrenOf(String parentId) {
        // A null or empty parent id both mean the top level.
        if (parentId == null || parentId.isEmpty()) {
            return rootChildren;
        }
        // A list is kept per parent id once created, even when empty, so tree items listening to
        // it keep following it.
        return children.computeIfAbsent(parentId, id -> FXCollections.observableArrayList());
    }
}
