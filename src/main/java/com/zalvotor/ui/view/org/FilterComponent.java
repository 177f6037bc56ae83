/*
 * Each constant pairs a numeric id with a DTO type and a view class. A static map, filled once
 * when the enum class initializes, lets reverse turn a kept id back into its constant.
 */
package com.zalvotor.ui.view.org;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.ui.view.org.filter.MemberFilterView;
import com.zalvotor.ui.view.org.filter.StatusTypeFilterView;

import de.saxsys.mvvmfx.JavaView;
import de.saxsys.mvvmfx.ViewModel;

import java.io.InvalidObjectException;
import java.util.HashMap;

/**
 * Maps numeric filter ids to the DTO type they filter by and their filter view; a workspace keeps
 * the ids.
 */
public enum FilterComponent {
    /**
     * Ids must stay unique and unchanged. A duplicate would overwrite its map entry, and reverse
     * would then return the later constant.
     */
    MEMBER      (1, DTOType.MEMBER,      MemberFilterView.class),
    STATUS_TYPE (2, DTOType.STATUS_TYPE, StatusTypeFilterView.class);

    private static final HashMap<Integer, FilterComponent> lookup = new HashMap<>();

    static {
        // Static blocks in an enum run after every constant is built, so values() is complete
        // here.
        for (FilterComponent component : FilterComponent.values()) {
            lookup.put(component.getId(), component);
        }
    }

    private final int id;
    private final DTOType dtoType;
    private final Class<? extends JavaView<? extends ViewModel>> viewClass;

    FilterComponent(int id, DTOType dtoType, Class<? extends JavaView<? extends ViewModel>> viewClass) {
        this.id = id;
        this.dtoType = dtoType;
        this.viewClass = viewClass;
    }

    /**
     * An unknown or null id throws InvalidObjectException with the id as its message; reverse(3)
     * throws with "3".
     */
    public static FilterComponent reverse(Integer id) throws InvalidObjectException {
        if (lookup.containsKey(id))
            return lookup.get(id);
        else
            throw new InvalidObjectException(String.valueOf(id));
    }

    /**
     * The stored int is boxed into an Integer here.
     */
    public Integer getId() {
        return id;
    }

    public DTOType getDtoType() {
        return dtoType;
    }

    public Class<? extends JavaView<? extends ViewModel>> getViewClass() {
        return viewClass;
    }
}
