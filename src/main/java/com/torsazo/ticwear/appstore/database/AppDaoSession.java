package com.torsazo.ticwear.appstore.database;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

public class AppDaoSession extends b.a.a.c_2 {

    private final b.a.a.c.a_2 localAppConfig;
    private final b.a.a.c.a_2 recentUpdatedAppConfig;

    private final LocalAppDao localAppDao;

    private final RecentUpdatedAppDao recentUpdatedAppDao;

    public AppDaoSession(SQLiteDatabase db, b.a.a.b.d_2 type,
                         Map<Class<? extends b.a.a.a_2<?, ?>>, b.a.a.c.a_2> daoConfigMap) {
        super(db);

        // The map must hold an entry for each DAO class. Otherwise get returns null and this line
        // throws a NullPointerException.
        localAppConfig = daoConfigMap.get(LocalAppDao.class).a();
        localAppConfig.a(type);

        recentUpdatedAppConfig = daoConfigMap.get(RecentUpdatedAppDao.class).a();
        recentUpdatedAppConfig.a(type);

        // Both DAOs are built from their own config objects and share this session.
        localAppDao = new LocalAppDao(localAppConfig, this);
        recentUpdatedAppDao = new RecentUpdatedAppDao(recentUpdatedAppConfig, this);

        a(LocalApp.class, localAppDao);
        a(AppRecord.class, recentUpdatedAppDao);
    }

    public LocalAppDao getLocalAppDao() {
        return localAppDao;
    }

    public RecentUpdatedAppDao getRecentUpdatedAppDao() {
        return recentUpdatedAppDao;
    }

}
