/*
 * Opens a Hibernate session factory over an H2 file database and runs every store operation
 * through inTransaction. Each operation opens a session, commits, and on failure logs, rolls back
 * and returns a caller-given fallback. The factory field is null before a successful initialize
 * and after shutdown. While it is null, every DAO and every method here returns its fallback
 * without touching the database. The DAOs share this module and reach the database only through
 * inTransaction, and sign-in data is kept as a single row.
 */
package com.zalvotor.core.module.storage;

import com.zalvotor.core.ApplicationContext;
import com.zalvotor.core.model.AbstractEntity;
import com.zalvotor.core.model.AuthDataEntity;
import com.zalvotor.core.model.BundleEntity;
import com.zalvotor.core.model.CountryEntity;
import com.zalvotor.core.model.CurrencyEntity;
import com.zalvotor.core.model.DeliverableTypeEntity;
import com.zalvotor.core.model.DeliverableTypeMappingEntity;
import com.zalvotor.core.model.MemberEntity;
import com.zalvotor.core.model.MembershipEntity;
import com.zalvotor.core.model.UserEntity;
import com.zalvotor.logging.Log;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;

/**
 * The local store: Hibernate over an H2 file database at the {@code storage.path} setting (under
 * the user's home unless absolute). If the store cannot be opened the application runs without
 * it: reads give nothing and writes are dropped, each failure logged.
 */
public class StorageModule {

    /**
     * Tag for every log entry written by this class.
     */
    private static final String TAG = StorageModule.class.getSimpleName();
    /**
     * Relative, so databasePath resolves it under the user's home directory.
     */
    private static final String DEFAULT_PATH = "Zalvotor/data/zalvotor";

    /**
     * Held so the level set on it is not lost when the logger is collected.
     */
    private static final Logger HIBERNATE_LOGGER = Logger.getLogger("org.hibernate");

    /**
     * Read only for the storage.path setting.
     */
    private final ApplicationContext ctx;
    /**
     * Volatile, so shutdown's clearing is seen by other threads. inTransaction reads it once into
     * a local variable.
     */
    private volatile SessionFactory sessionFactory;

    /**
     * Created eagerly. They can be called before initialize but return empty results until the
     * factory exists.
     */
    private final Dao<BundleEntity> bundleDAO = new Dao<>(this, BundleEntity.class);
    private final Dao<MemberEntity> memberDAO = new Dao<>(this, MemberEntity.class);
    private final Dao<MembershipEntity> membershipDAO = new Dao<>(this, MembershipEntity.class);
    private final Dao<DeliverableTypeEntity> deliverableTypeDAO = new Dao<>(this, DeliverableTypeEntity.class);
    private final Dao<DeliverableTypeMappingEntity> deliverableTypeMappingDAO = new Dao<>(this, DeliverableTypeMappingEntity.class);
    private final Dao<CountryEntity> countryDAO = new Dao<>(this, CountryEntity.class);
    private final Dao<CurrencyEntity> currencyDAO = new Dao<>(this, CurrencyEntity.class);

    public StorageModule(final ApplicationContext theCtx) {
        this.ctx = theCtx;
    }

    /**
     * Call once, before any DAO is used. On any failure the factory stays null and the application
     * continues without storage.
     */
    public void initialize() {
        // Set first, so it already applies while the factory is being built.
        HIBERNATE_LOGGER.setLevel(Level.WARNING);
        try {
            Path path = databasePath();
            // createDirectories makes missing parents and does not fail when they exist. A path
            // without a parent needs nothing created.
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }

            // "update" makes Hibernate create or extend tables to match the annotated classes at
            // start-up, keeping existing rows.
            Configuration configuration = new Configuration()
                    .setProperty(AvailableSettings.DRIVER, "org.h2.Driver")
                    .setProperty(AvailableSettings.URL, "jdbc:h2:file:" + path)
                    .setProperty(AvailableSettings.USER, "sa")
                    .setProperty(AvailableSettings.PASS, "")
                    .setProperty(AvailableSettings.DIALECT, "org.hibernate.dialect.H2Dialect")
                    .setProperty(AvailableSettings.HBM2DDL_AUTO, "update")
                    // Instants are stored in UTC, so a change of the local zone or DST cannot
                    // shift them.
                    .setProperty(AvailableSettings.JDBC_TIME_ZONE, "UTC")
                    .setProperty(AvailableSettings.SHOW_SQL, "false");
            // Every entity queried through a Dao or this class must be registered here. A query on
            // an unregistered class fails and yields the fallback.
            configuration.addAnnotatedClass(UserEntity.class);
            configuration.addAnnotatedClass(AuthDataEntity.class);
            configuration.addAnnotatedClass(CountryEntity.class);
            configuration.addAnnotatedClass(CurrencyEntity.class);
            configuration.addAnnotatedClass(DeliverableTypeEntity.class);
            configuration.addAnnotatedClass(DeliverableTypeMappingEntity.class);
            configuration.addAnnotatedClass(BundleEntity.class);
            configuration.addAnnotatedClass(MemberEntity.class);
            configuration.addAnnotatedClass(MembershipEntity.class);

            // Assigned only when building succeeds, so a failed build leaves storage off.
            sessionFactory = configuration.buildSessionFactory();
        } catch (Exception e) {
            Log.e(TAG, "Local storage could not be opened; running without it", e);
        }
    }

    /**
     * Closes the store; later calls read nothing and write nothing.
     */
    public void shutdown() {
        // Cleared before closing, so new calls see null and return their fallback at once. A call
        // already holding the factory may fail, and that failure is logged.
        SessionFactory factory = sessionFactory;
        sessionFactory = null;
        if (factory != null && !factory.isClosed()) {
            try {
                factory.close();
            } catch (Exception e) {
                Log.e(TAG, "Closing local storage", e);
            }
        }
    }

    public Dao<BundleEntity> getBundleDAO() {
        return bundleDAO;
    }

    public Dao<MemberEntity> getMemberDAO() {
        return memberDAO;
    }

    public Dao<MembershipEntity> getMembershipDAO() {
        return membershipDAO;
    }

    public Dao<DeliverableTypeEntity> getDeliverableTypeDAO() {
        return deliverableTypeDAO;
    }

    public Dao<DeliverableTypeMappingEntity> getDeliverableTypeMappingDAO() {
        return deliverableTypeMappingDAO;
    }

    public Dao<CountryEntity> getCountryDAO() {
        return countryDAO;
    }

    public Dao<CurrencyEntity> getCurrencyDAO() {
        return currencyDAO;
    }

    /**
     * Persists the entity when isNew, else merges it. Returns the stored instance (null on
     * failure); the given entity gets its numeric id.
     */
    public <E extends AbstractEntity> E addOrUpdate(final E entity, final boolean isNew) {
        // merge returns a separate managed copy. Copying its id back keeps the caller's object in
        // step with the stored row. On failure nothing is copied and null is returned.
        return inTransaction(session -> {
            E stored = store(session, entity, isNew);
            entity.setId(stored.getId());
            return stored;
        }, null);
    }

    /**
     * The stored sign-in data with its user, or null when there is none.
     */
    public AuthDataEntity loadAuthData() {
        // Picks the row with the highest id even when several exist.
        return inTransaction(session -> {
            List<AuthDataEntity> list = session
                    .createQuery("from " + AuthDataEntity.class.getName() + " order by id desc", AuthDataEntity.class)
                    .setMaxResults(1)
                    .getResultList();
            return list.isEmpty() ? null : list.get(0);
        }, null);
    }

    /**
     * Stores the sign-in data as the only row, its user first (there is no cascade). Both
     * entities get their numeric ids.
     */
    public void saveAuthData(final AuthDataEntity authData) {
        // The user is stored first so the auth data can refer to its stored id. For example, with
        // stored rows 3 and 5 and authData id 5, row 3 is deleted and 5 is merged. With a null id,
        // every row is deleted and the new one persisted.
        inTransaction(session -> {
            UserEntity user = authData.getUser();
            if (user != null) {
                // A user without an id is persisted, otherwise merged. The resulting id is written
                // back onto the same user object.
                user.setId(store(session, user, user.getId() == null).getId());
            }
            if (authData.getId() == null) {
                session.createQuery("delete from " + AuthDataEntity.class.getName()).executeUpdate();
            } else {
                session.createQuery("delete from " + AuthDataEntity.class.getName() + " where id <> :id")
                        .setParameter("id", authData.getId())
                        .executeUpdate();
            }
            authData.setId(store(session, authData, authData.getId() == null).getId());
            return null;
        }, null);
    }

    /**
     * Removes the stored sign-in data and its users.
     */
    public void deleteAuthData() {
        inTransaction(session -> {
            // Auth rows, which point at users, are deleted before the users.
            session.createQuery("delete from " + AuthDataEntity.class.getName()).executeUpdate();
            session.createQuery("delete from " + UserEntity.class.getName()).executeUpdate();
            return null;
        }, null);
    }

    /**
     * Runs the work in one transaction and returns its result, or the fallback when the store is
     * closed or the work fails (the transaction is then rolled back).
     */
    <R> R inTransaction(final Function<Session, R> work, final R fallback) {
        // A local copy, so a concurrent shutdown cannot null the factory between the check and
        // openSession.
        SessionFactory factory = sessionFactory;
        if (factory == null || factory.isClosed()) {
            return fallback;
        }
        Session session = null;
        Transaction transaction = null;
        try {
            session = factory.openSession();
            transaction = session.beginTransaction();
            // Commit runs only when the work returns normally. An exception from the work or from
            // commit leads to rollback.
            R result = work.apply(session);
            transaction.commit();
            return result;
        } catch (Exception e) {
            Log.e(TAG, "Storage operation failed", e);
            try {
                // Rollback is attempted only on an active transaction. A failing rollback is
                // logged so the fallback is still returned.
                if (transaction != null && transaction.isActive()) {
                    transaction.rollback();
                }
            } catch (Exception rollbackError) {
                Log.e(TAG, "Rollback failed", rollbackError);
            }
            return fallback;
        } finally {
            // The session is closed on success as well as on failure.
            if (session != null) {
                try {
                    session.close();
                } catch (Exception e) {
                    Log.e(TAG, "Closing session failed", e);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends AbstractEntity> E store(final Session session, final E entity, final boolean isNew) {
        if (isNew) {
            session.persist(entity);
            return entity;
        }
        return (E) session.merge(entity);
    }

    /**
     * Example: with the setting blank and user.home "/home/u", the result is
     * "/home/u/Zalvotor/data/zalvotor". An absolute setting is kept, and normalize removes "." and
     * ".." parts.
     */
    private Path databasePath() {
        // A missing configuration or setting falls back to DEFAULT_PATH.
        String setting = ctx.getConfiguration() != null ? ctx.getConfiguration().getProperty("storage.path") : null;
        Path path = Paths.get(setting == null || setting.isBlank() ? DEFAULT_PATH : setting.trim());
        if (!path.isAbsolute()) {
            path = Paths.get(System.getProperty("user.home")).resolve(path);
        }
        return path.toAbsolutePath().normalize();
    }
}
