package com.zalvotor.core.module.storage;

import com.zalvotor.core.model.AbstractEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reads and writes the stored rows of one entity type. Every call runs in its own transaction; a
 * failure is logged and yields an empty result.
 */
public class Dao<E extends AbstractEntity> {

    private final StorageModule storage;
    private final Class<E> type;

    Dao(final StorageModule theStorage, final Class<E> theType) {
        this.storage = theStorage;
        this.type = theType;
    }

    /**
     * Replaces the stored set with the given entities: all rows of this type are deleted and the
     * entities inserted, in one transaction. Their numeric ids are assigned anew.
     */
    public void saveAll(final Collection<? extends E> entities) {
        storage.inTransaction(session -> {
            // The delete and the inserts share one transaction. If an insert fails, everything
            // rolls back and the old rows stay.
            session.createQuery("delete from " + type.getName()).executeUpdate();
            for (E entity : entities) {
                // Clearing the id makes persist insert a new row. Ids change on every save, so
                // nothing may keep them across saves.
                entity.setId(null);
                session.persist(entity);
            }
            return null;
        }, null);
    }

    public List<E> findAll() {
        // On failure the fallback is a new empty list, so callers always get a list they can
        // modify.
        return storage.inTransaction(session -> new ArrayList<>(
                session.createQuery("from " + type.getName() + " order by id", type).getResultList()),
                new ArrayList<>());
    }
}
