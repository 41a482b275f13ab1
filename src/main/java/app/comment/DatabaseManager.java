package app.comment;

import android.content.Context;

import com.callevex.moyu.bean.DaoMaster;
import com.callevex.moyu.bean.DaoSession;
import com.callevex.moyu.bean.DraftRecord;
import com.callevex.moyu.bean.FindHistory;
import com.callevex.moyu.bean.FindHistoryDao;
import com.callevex.moyu.bean.FoundData;
import com.callevex.moyu.bean.FoundDataDao;

import h.a.a.l.f_2;

import java.util.List;

/**
 * init must run before any other method. daoSession is static and null until then.
 */
public class DatabaseManager {

    public static final DatabaseManager instance = new DatabaseManager();
    public static DaoSession daoSession;
    public String databaseName = "moyu.db";

    public static DatabaseManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        // greenDAO's DevOpenHelper drops and recreates all tables when the schema version changes,
        // so stored history, found data and drafts are lost on upgrade.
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

    public void deleteFoundData(long mFoundId) {
        f_2<FoundData> builder = daoSession.getFoundDataDao().queryBuilder();
        builder.n(FoundDataDao.Properties.MFoundId.a(mFoundId));
        List<FoundData> listCurrent = builder.k();
        // Skips the delete call when no row matches.
        if (listCurrent.size() > 0) {
            daoSession.getFoundDataDao().deleteInTx(listCurrent);
        }
    }

    /**
     * Keeps one draft only: all drafts are deleted, then the new one is inserted. The two steps
     * are not in one transaction, so a failed insert leaves no draft.
     */
    public void saveDraft(DraftRecord draftRecord) {
        deleteAllDrafts();
        daoSession.getDraftRecordDao().insert(draftRecord);
    }

    public DraftRecord getDraft() {
        f_2<DraftRecord> builder = daoSession.getDraftRecordDao().queryBuilder();
        builder.j(1);
        List<DraftRecord> drafts = builder.k();
        // Returns null when no draft is stored.
        if (drafts.size() == 0) {
            return null;
        }
        return drafts.get(0);
    }

    public List<FindHistory> getFindHistory(int limit) {
        f_2<FindHistory> builder = daoSession.getFindHistoryDao().queryBuilder();
        builder.j(limit);
        builder.m(FindHistoryDao.Properties.LocalTime);
        return builder.k();
    }

    public List<FoundData> getSystemOpenFoundData(int limit) {
        f_2<FoundData> builder = daoSession.getFoundDataDao().queryBuilder();
        builder.n(FoundDataDao.Properties.MSystemOpen.b(2));
        builder.m(FoundDataDao.Properties.MFoundId);
        builder.j(limit);
        return builder.k();
    }

    public FoundData getFoundData(long mFoundId) {
        f_2<FoundData> builder = daoSession.getFoundDataDao().queryBuilder();
        builder.n(FoundDataDao.Properties.MFoundId.a(mFoundId));
        List<FoundData> listCurrent = builder.k();
        // Returns null when the id is not stored. If several rows match, the first is returned.
        if (listCurrent.size() == 0) {
            return null;
        }
        return listCurrent.get(0);
    }

    public void updateFoundData(List<FoundData> list) {
        // Returns early on an empty list.
        if (list.size() == 0) {
            return;
        }
        daoSession.getFoundDataDao().updateInTx(list);
    }

    public void setHitLoveId(long foundId, long loveId) {
        f_2<FoundData> builder = daoSession.getFoundDataDao().queryBuilder();
        builder.n(FoundDataDao.Properties.MFoundId.a(foundId));
        List<FoundData> listCurrent = builder.k();
        // An unknown id is ignored silently. Only the first matching row is changed.
        if (listCurrent.size() == 0) {
            return;
        }
        FoundData foundData = listCurrent.get(0);
        foundData.setMHitLoveId(loveId);
        daoSession.getFoundDataDao().update(foundData);
    }

    public void setSystemOpen(long foundId, int systemOpen) {
        f_2<FoundData> builder = daoSession.getFoundDataDao().queryBuilder();
        builder.n(FoundDataDao.Properties.MFoundId.a(foundId));
        List<FoundData> listCurrent = builder.k();
        // An unknown id is ignored silently. Only the first matching row is changed.
        if (listCurrent.size() == 0) {
            return;
        }
        FoundData foundData = listCurrent.get(0);
        foundData.setMSystemOpen(systemOpen);
        daoSession.getFoundDataDao().update(foundData);
    }
}
