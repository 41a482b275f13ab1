/*
 * Wraps a greenDAO session over the local SQLite database moyu.db, which holds search history,
 * found items, sports records and a saved draft. init must run before any other method, because
 * each of them goes through the static daoSession that init creates. Lookups of found items filter
 * on MFoundId and then update or delete the rows they get back. List writes use the DAO's
 * transaction variants, so each batch is applied in one transaction.
 */
package app.comment;

import android.content.Context;

import com.callevex.moyu.bean.DaoMaster;
import com.callevex.moyu.bean.DaoSession;
import com.callevex.moyu.bean.DraftRecord;
import com.callevex.moyu.bean.FindHistory;
import com.callevex.moyu.bean.FindHistoryDao;
import com.callevex.moyu.bean.FoundData;
import com.callevex.moyu.bean.FoundDataDao;

import org.greenrobot.greendao.query.QueryBuilder;

import java.util.List;

public class DatabaseManager {

    public static final DatabaseManager instance = new DatabaseManager();
    /**
     * Static and shared by all callers; null until init has run.
     */
    public static DaoSession daoSession;
    public String databaseName = "moyu.db";

    public static DatabaseManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        // greenDAO's DevOpenHelper drops and recreates all tables when the schema version rises,
        // so stored rows do not survive such an upgrade.
        DaoMaster.DevOpenHelper openHelper = new DaoMaster.DevOpenHelper(context, databaseName);
        DaoMaster daoMaster = new DaoMaster(openHelper.getWritableDatabase());
        daoSession = daoMaster.newSession();
    }

    public void addFindHistory(FindHistory findHistory) {
        daoSession.getFindHistoryDao().insert(findHistory);
    }

    public void addFoundData(List<FoundData> listFound) {
        daoSession.getFoundDataDao().insertInTx(listFound);
    }

    public void deleteAllFindHistory() {
        daoSession.getFindHistoryDao().deleteAll();
    }

    public void deleteAllFoundData() {
        daoSession.getFoundDataDao().deleteAll();
    }

    public void deleteAllSports() {
        daoSession.getMySportsDao().deleteAll();
    }

    public void deleteAllDrafts() {
        daoSession.getDraftRecordDao().deleteAll();
    }

    /**
     * Deletes every row with this MFoundId in one transaction. When no row matches, nothing is
     * done.
     */
    public void deleteFoundData(long mFoundId) {
        QueryBuilder<FoundData> builder = daoSession.getFoundDataDao().queryBuilder();
        builder.where(FoundDataDao.Properties.MFoundId.eq(mFoundId));
        List<FoundData> listCurrent = builder.list();
        if (listCurrent.size() > 0) {
            daoSession.getFoundDataDao().deleteInTx(listCurrent);
        }
    }

    /**
     * Clearing first keeps at most one draft row, and getDraft relies on that when it reads only
     * the first row.
     */
    public void saveDraft(DraftRecord draftRecord) {
        deleteAllDrafts();
        daoSession.getDraftRecordDao().insert(draftRecord);
    }

    public DraftRecord getDraft() {
        QueryBuilder<DraftRecord> builder = daoSession.getDraftRecordDao().queryBuilder();
        builder.limit(1);
        List<DraftRecord> drafts = builder.list();
        if (drafts.size() == 0) {
            return null;
        }
        return drafts.get(0);
    }

    /**
     * Returns at most limit rows, newest LocalTime first.
     */
    public List<FindHistory> getFindHistory(int limit) {
        QueryBuilder<FindHistory> builder = daoSession.getFindHistoryDao().queryBuilder();
        builder.limit(limit);
        builder.orderDesc(FindHistoryDao.Properties.LocalTime);
        return builder.list();
    }

    public List<FoundData> getSystemOpenFoundData(int limit) {
        QueryBuilder<FoundData> builder = daoSession.getFoundDataDao().queryBuilder();
        // Rows whose MSystemOpen is 2 are left out. For example, with limit 10 the result holds up
        // to 10 rows, highest MFoundId first, none of them with MSystemOpen equal to 2.
        builder.where(FoundDataDao.Properties.MSystemOpen.notEq(2));
        builder.orderDesc(FoundDataDao.Properties.MFoundId);
        builder.limit(limit);
        return builder.list();
    }

    public FoundData getFoundData(long mFoundId) {
        QueryBuilder<FoundData> builder = daoSession.getFoundDataDao().queryBuilder();
        builder.where(FoundDataDao.Properties.MFoundId.eq(mFoundId));
        List<FoundData> listCurrent = builder.list();
        if (listCurrent.size() == 0) {
            return null;
        }
        return listCurrent.get(0);
    }

    /**
     * An empty list returns before the DAO is touched.
     */
    public void updateFoundData(List<FoundData> list) {
        if (list.size() == 0) {
            return;
        }
        daoSession.getFoundDataDao().updateInTx(list);
    }

    /**
     * Only the first matching row is changed and written back, and if no row has foundId the call
     * does nothing. setSystemOpen below follows the same pattern for MSystemOpen.
     */
    public void setHitLoveId(long foundId, long loveId) {
        QueryBuilder<FoundData> builder = daoSession.getFoundDataDao().queryBuilder();
        builder.where(FoundDataDao.Properties.MFoundId.eq(foundId));
        List<FoundData> listCurrent = builder.list();
        if (listCurrent.size() == 0) {
            return;
        }
        FoundData foundData = listCurrent.get(0);
        foundData.setMHitLoveId(loveId);
        daoSession.getFoundDataDao().update(foundData);
    }

    public void setSystemOpen(long foundId, int systemOpen) {
        QueryBuilder<FoundData> builder = daoSession.getFoundDataDao().queryBuilder();
        builder.where(FoundDataDao.Properties.MFoundId.eq(foundId));
        List<FoundData> listCurrent = builder.list();
        if (listCurrent.size() == 0) {
            return;
        }
        FoundData foundData = listCurrent.get(0);
        foundData.setMSystemOpen(systemOpen);
        daoSession.getFoundDataDao().update(foundData);
    }
}
