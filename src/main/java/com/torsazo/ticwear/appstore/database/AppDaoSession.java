/*
 * Holds one working session over both tables. It copies each registered DaoConfig, gives the copy
 * the requested identity scope and builds the two DAOs on it. Registering each DAO by entity class
 * lets the session's generic methods send LocalApp and AppRecord objects to the right table. Each
 * session also owns a single-thread executor, so tasks submitted through getExecutor run one at a
 * time in submission order.
 */
package com.torsazo.ticwear.appstore.database;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AppDaoSession extends de.greenrobot.dao.AbstractDaoSession {

    private final DaoConfig localAppConfig;
    private final DaoConfig recentUpdatedAppConfig;

    private final LocalAppDao localAppDao;

    private final RecentUpdatedAppDao recentUpdatedAppDao;

    private final Executor executor = Executors.newSingleThreadExecutor();

    public AppDaoSession(SQLiteDatabase db, IdentityScopeType type,
                         Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // The clone keeps this session's identity scope separate from the master's shared config
        // and from other sessions built from it.
        localAppConfig = daoConfigMap.get(LocalAppDao.class).clone();
        localAppConfig.initIdentityScope(type);

        recentUpdatedAppConfig = daoConfigMap.get(RecentUpdatedAppDao.class).clone();
        recentUpdatedAppConfig.initIdentityScope(type);

        localAppDao = new LocalAppDao(localAppConfig, this);
        recentUpdatedAppDao = new RecentUpdatedAppDao(recentUpdatedAppConfig, this);

        registerDao(LocalApp.class, localAppDao);
        registerDao(AppRecord.class, recentUpdatedAppDao);
    }

    public LocalAppDao getLocalAppDao() {
        return localAppDao;
    }

    public RecentUpdatedAppDao getRecentUpdatedAppDao() {
        return recentUpdatedAppDao;
    }

    public Executor getExecutor() {
        return executor;
    }

}
