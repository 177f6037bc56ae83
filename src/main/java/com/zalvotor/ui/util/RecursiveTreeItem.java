/*
 * Each item turns the values its children factory returns into child items and keeps them in
 * sourceChildren. Its visible TreeItem children mirror a FilteredList over those items, so
 * filtering hides items without discarding them. A listener on the value list adds and removes
 * child items as values come and go. Setting the predicate re-filters the list, and each child is
 * handed the predicate before it is tested.
 */
package com.zalvotor.ui.util;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.scene.Node;
import javafx.scene.control.TreeItem;
import javafx.util.Callback;

import java.util.function.Predicate;

/**
 * A tree item that builds its children, and theirs, from an observable child list per value and
 * follows that list's changes. With a predicate set, an item shows when it passes or when a
 * descendant shows; the predicate carries down to every level.
 */
public class RecursiveTreeItem<T> extends TreeItem<T> {

    private final Callback<T, Node> graphicFactory;
    private final Callback<T, ObservableList<T>> childrenFactory;
    private final ObjectProperty<Predicate<T>> predicate = new SimpleObjectProperty<>();
    private final ObservableList<RecursiveTreeItem<T>> sourceChildren = FXCollections.observableArrayList();
    private final FilteredList<RecursiveTreeItem<T>> shownChildren = new FilteredList<>(sourceChildren);

    public RecursiveTreeItem(T value, Callback<T, ObservableList<T>> childrenFactory) {
        this(value, item -> null, childrenFactory);
    }

    public RecursiveTreeItem(T value, Callback<T, Node> graphicFactory, Callback<T, ObservableList<T>> childrenFactory) {
        super(value, graphicFactory.call(value));
        this.graphicFactory = graphicFactory;
        this.childrenFactory = childrenFactory;

        // A new filter is built whenever predicate changes. Each child receives the predicate
        // first, so its own children are filtered before its emptiness is checked. An item that
        // fails the test therefore stays visible while any of its descendants are shown.
        shownChildren.predicateProperty().bind(Bindings.createObjectBinding(() -> child -> {
            child.predicate.set(predicate.get());
            return predicate.get() == null || !child.getChildren().isEmpty() || predicate.get().test(child.getValue());
        }, predicate));
        Bindings.bindContent(getChildren(), shownChildren);

        ObservableList<T> values = childrenFactory.call(value);
        if (values != null) {
            values.forEach(this::addChild);
            values.addListener((ListChangeListener<T>) change -> {
                while (change.next()) {
                    // Removed values are matched by identity (==), so an equal but distinct object
                    // leaves its item in place.
                    change.getRemoved().forEach(removed -> sourceChildren.removeIf(item -> item.getValue() == removed));
                    change.getAddedSubList().forEach(this::addChild);
                }
            });
        }
    }

    private void addChild(T value) {
        RecursiveTreeItem<T> child = new RecursiveTreeItem<>(value, graphicFactory, childrenFactory);
        // The current predicate is set before the child joins the list, so its own children are
        // already filtered when it is tested.
        child.predicate.set(predicate.get());
        sourceChildren.add(child);
    }

    public ObjectProperty<Predicate<T>> predicateProperty() {
        return predicate;
    }
}
