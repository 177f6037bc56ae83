package com.zalvotor.ui.util;

import com.zalvotor.model.dto.DTOType;

/**
 * A menu entry: the text shown and the type of the view it opens.
 */
public class LinkItem {

    private final String name;
    private final DTOType type;

    public LinkItem(String name, DTOType type) {
        this.name = name;
        this.type = type;
    }

    public DTOType getType() {
        return type;
    }

    /**
     * Tree cells show this as the label. Equality stays by identity, which MainView's link map
     * relies on.
     */
    @Override
    public String toString() {
        return name;
    }
}
