/*
 * Builds one DAO per entity for a session. It clones each DAO's config from the master's map,
 * gives each clone the requested identity scope, constructs the DAO over it, and registers the DAO
 * under its entity class. AbstractDaoSession's generic entity methods then find the right DAO.
 */
package com.callevex.moyu.bean;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Holds one DAO per entity. With the default session identity scope, a row loaded twice is the
 * same object, so changes made to an entity on screen are seen by every later query.
 */
public class DaoSession extends AbstractDaoSession {

    public final DaoConfig foundDataDaoConfig;
    public final DaoConfig mySportsDaoConfig;
    public final DaoConfig findHistoryDaoConfig;
    public final DaoConfig draftRecordDaoConfig;

    /**
     * Public final fields that return the same objects as the getters below; both are set once in
     * the constructor.
     */
    public final FoundDataDao foundDataDao;
    public final MySportsDao mySportsDao;
    public final FindHistoryDao findHistoryDao;
    public final DraftRecordDao draftRecordDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps identity scopes per session: initIdentityScope acts on the copy, so the
        // master's map and other sessions built from it keep their own caches.
        foundDataDaoConfig = daoConfigMap.get(FoundDataDao.class).clone();
        foundDataDaoConfig.initIdentityScope(type);

        mySportsDaoConfig = daoConfigMap.get(MySportsDao.class).clone();
        mySportsDaoConfig.initIdentityScope(type);

        findHistoryDaoConfig = daoConfigMap.get(FindHistoryDao.class).clone();
        findHistoryDaoConfig.initIdentityScope(type);

        draftRecordDaoConfig = daoConfigMap.get(DraftRecordDao.class).clone();
        draftRecordDaoConfig.initIdentityScope(type);

        // The DAOs are built only after every config has its identity scope, because each DAO
        // takes its config at construction.
        foundDataDao = new FoundDataDao(foundDataDaoConfig, this);
        mySportsDao = new MySportsDao(mySportsDaoConfig, this);
        findHistoryDao = new FindHistoryDao(findHistoryDaoConfig, this);
        draftRecordDao = new DraftRecordDao(draftRecordDaoConfig, this);

        // Maps each entity class to its DAO, so the base session's methods that take just an
        // entity can route it; an entity class not registered here has no DAO to go to.
        registerDao(FoundData.class, foundDataDao);
        registerDao(MySports.class, mySportsDao);
        registerDao(FindHistory.class, findHistoryDao);
        registerDao(DraftRecord.class, draftRecordDao);
    }

    public FoundDataDao getFoundDataDao() {
        return foundDataDao;
    }

    public MySportsDao getMySportsDao() {
        return mySportsDao;
    }

    public FindHistoryDao getFindHistoryDao() {
        return findHistoryDao;
    }

    public DraftRecordDao getDraftRecordDao() {
        return draftRecordDao;
    }
}
