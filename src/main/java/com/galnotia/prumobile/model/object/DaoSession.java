package com.galnotia.prumobile.model.object;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

// Written for this project in the shape greenDAO 3.3.0's generator gives a session; no annotation
// processing or code generation is involved.

/**
 * {@inheritDoc}
 * 
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig responseDataDaoConfig;

    private final ResponseDataDao responseDataDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        responseDataDaoConfig = daoConfigMap.get(ResponseDataDao.class).clone();
        responseDataDaoConfig.initIdentityScope(type);

        responseDataDao = new ResponseDataDao(responseDataDaoConfig, this);

        registerDao(ResponseData.class, responseDataDao);
    }

    public ResponseDataDao getResponseDataDao() {
        return responseDataDao;
    }

}
