/*
 * Looks up accounting periods of the bd_period entity and moves between them. getNextPeriod and
 * getPrevPeriod load a period by id, shift its year and number with a twelve-period wrap, and then
 * resolve the result through getPeriodByYearAndNumberNoT. The accrual methods jump to quarter,
 * half-year or year boundaries under the same period type. Every neighbour lookup here excludes
 * adjustment periods. afterEquals orders two periods by year and number, while compare2period
 * orders them by begin and end dates, which the reconciliation checks rely on.
 */
package kd.fi.tac.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算期间帮助类
 */
public class PeriodHelper {

    /**
     * Field list loaded by getPeriodById. The navigation methods read periodyear, periodnumber and
     * periodtype.id from it, and compare2period needs begindate and enddate, so dropping any of
     * these breaks those callers.
     */
    private static final String SELETOR = "id,number,name,periodyear,periodnumber,isadjustperiod,periodtype,begindate,enddate";


    /**
     * 根据期间id获取期间信息
     */
    public static DynamicObject getPeriodById(long id) {
        // Loads through the platform cache with only the SELETOR fields populated, so the returned
        // object should not be read for fields outside that list.
        return BusinessDataServiceHelper.loadSingleFromCache(id, "bd_period", SELETOR);
    }

    /**
     * 获取当前期间的下一个期间
     */
    public static DynamicObject getNextPeriod(long id) {
        DynamicObject period = getPeriodById(id);
        int periodYear = period.getInt("periodyear");
        int periodNumber = period.getInt("periodnumber");
        // Assumes twelve regular periods per year. Period 12 of year Y wraps to period 1 of year
        // Y+1, and any lower number just adds one, e.g. period 4 becomes period 5.
        if(periodNumber < 12){
            periodNumber++;
        }else{
            periodYear++;
            periodNumber = 1;
        }
        // Looks up the neighbour under the same period type with isAdjustPeriod false, so an
        // adjustment period is never returned.
        DynamicObject nextPeriod = getPeriodByYearAndNumberNoT(period.getLong("periodtype.id"), periodYear, periodNumber, false);
        return nextPeriod;
    }

    /**
     * 获取当前期间的上一个期间
     */
    public static DynamicObject getPrevPeriod(long id) {
        DynamicObject period = getPeriodById(id);
        int periodYear = period.getInt("periodyear");
        int periodNumber = period.getInt("periodnumber");
        // Mirror of getNextPeriod. Period 1 of year Y steps back to period 12 of year Y-1, and
        // period 7 becomes period 6.
        if(periodNumber > 1){
            periodNumber--;
        }else{
            periodYear--;
            periodNumber = 12;
        }
        DynamicObject nextPeriod = getPeriodByYearAndNumberNoT(period.getLong("periodtype.id"), periodYear, periodNumber, false);
        return nextPeriod;
    }

    /**
     * 根据期间类型、会计年度、会计期间数查询期间信息
     */
    public static DynamicObject getPeriodByYearAndNumberNoT(long periodtypeId, int periodyear, int periodnumber, boolean isAdjustPeriod){
        // All four conditions must match. The caller decides whether it wants the adjustment row
        // or the regular row for that year and number.
        QFilter[] filters = {new QFilter("periodtype", "=", periodtypeId), new QFilter("periodyear", "=", periodyear),
                new QFilter("periodnumber", "=", periodnumber), new QFilter("isadjustperiod", "=", isAdjustPeriod)};
        return BusinessDataServiceHelper.loadSingleFromCache("bd_period", filters);
    }

    /**
     * 比较两个期间的大小
     */
    public static boolean afterEquals(DynamicObject period1, DynamicObject period2) {
        // A missing period on either side gives false rather than an exception.
        if (period1 == null || period2 == null ) {
            return false;
        }
        // True when period1 is in a later year, or in the same year with an equal or higher
        // number. For example, year Y period 5 against year Y period 5 is true, while year Y
        // period 12 against year Y+1 period 1 is false.
        return period1.getInt("periodyear") > period2.getInt("periodyear") || (period1.getInt("periodyear") == period2.getInt("periodyear")
                && period1.getInt("periodnumber") >= period2.getInt("periodnumber"));
    }

    /**
     * 比较两个小期间
     *
     * @return 小于0代表小， 大于0代表大，等于0代表相等
     */
    public static int compare2period(DynamicObject period1, DynamicObject period2){
        // Dates decide the order, not year and number. Identical begin and end dates give 0,
        // period1 starting on or after period2's end gives 1, and period1 ending on or before
        // period2's begin gives -1. Ranges that partly overlap match no branch and keep the
        // initial 1.
        int result = 1;
        if (period1.getDate("begindate").compareTo(period2.getDate("begindate")) == 0 && period1.getDate("enddate").compareTo(period2.getDate("enddate")) == 0){
            result = 0;
        }else if (period1.getDate("begindate").after(period2.getDate("enddate")) || period1.getDate("begindate").compareTo(period2.getDate("enddate")) == 0){
            result = 1;
        }else if(period1.getDate("enddate").before(period2.getDate("begindate")) || period1.getDate("enddate").compareTo(period2.getDate("begindate")) == 0){
            result = -1;
        }
        return result;
    }


    /**
     *
     * 函数功能：根据期间id获取前一期间，注：不包括调整期间
     * 参数：
     *	curPeriodId 当前期间id
     */
    public static DynamicObject getPreviousPeriod(Object curPeriodId){
        // A null id returns null before anything is loaded.
        if(curPeriodId == null){
            return null;
        }
        String entityName = "bd_period";
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        // Loads the full entity rather than the cached SELETOR subset, and the earlier period
        // found below is loaded the same way.
        DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, type);
        Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue();
        QFilter filterType = new QFilter("periodtype.id", "=",periodtypeid);
        QFilter filterYear = new QFilter("periodyear", "=",currPeriod.getInt("periodyear"));
        QFilter filterNum = new QFilter("periodnumber", "<",currPeriod.getInt("periodnumber"));
        // Matches an earlier number in the same year. pYear is then OR-ed in so that any period of
        // an earlier year also qualifies.
        QFilter pfilter = filterYear.and(filterNum);
        QFilter pYear = new QFilter("periodyear", "<",currPeriod.getInt("periodyear"));
        pfilter.or(pYear);
        QFilter q =  new QFilter("isadjustperiod", "=", '0');
        // Sorted by year and then number, both descending, so the first row is the closest earlier
        // regular period. From year Y period 1 it is year Y-1 period 12, if that row exists. Only
        // ids are queried here, and the winning row is then loaded in full.
        DynamicObjectCollection cols = QueryServiceHelper.query(entityName, "id",
                new QFilter[] { filterType, pfilter, q },"periodyear desc, periodnumber desc");
        // Returns null when no earlier regular period exists under this type.
        if(cols.size()>0){
            return BusinessDataServiceHelper.loadSingle(cols.get(0).getLong("id"), type);
        }
        return null;
    }

    /**
     * Derives the period before curPeriod at the given accrual frequency, landing on the last
     * period of the previous quarter, half-year or year. Any other frequency steps back one
     * period. frequency must not be null, because a switch on a null String throws.
     */
    public static DynamicObject getPreAccrualPeriod(DynamicObject curPeriod, String frequency) {
        int periodYear = curPeriod.getInt("periodyear");
        int periodNumber = curPeriod.getInt("periodnumber");
        Long typePk = (Long) curPeriod.getDynamicObject("periodtype").getPkValue();
        QFilter periodTypeFilter = new QFilter("periodtype", "=", typePk);
        // Adjustment periods are left out of the lookup.
        periodTypeFilter.and("isadjustperiod", "=", Boolean.FALSE);
        switch (frequency) {
            case "quarter":
                //如果当前期间为1或2或3期则取上一年第12期，为4、5或6期则取当年第3期，以此类推
                if (periodNumber <= 3) {
                    periodYear--;
                    periodNumber = 12;
                } else if (periodNumber <= 6) {
                    periodNumber = 3;
                } else if (periodNumber <= 9) {
                    periodNumber = 6;
                } else {
                    periodNumber = 9;
                }
                break;
            case "semiannual":
                //如果当前期间为1-6期则取上一年第12期，为7、8、9、10、11或12期则取当前年度第6期
                if (periodNumber <= 6) {
                    periodYear--;
                    periodNumber = 12;
                } else {
                    periodNumber = 6;
                }
                break;
            case "year":
                //如果当前期间为1-12期则取上一年度第12期
                periodYear--;
                periodNumber = 12;
                break;
            default:
                if (periodNumber > 1) {
                    periodNumber--;
                } else {
                    periodYear--;
                    periodNumber = 12;
                }
                break;
        }
        // Together with the type filter, this picks one regular period by year and number. For
        // example, quarter from period 5 of year Y looks up period 3 of year Y, and quarter from
        // period 2 looks up period 12 of year Y-1.
        QFilter dateFilter = new QFilter("periodyear", "=", periodYear);
        dateFilter.and(new QFilter("periodnumber", "=", periodNumber));
        DynamicObject prePeriod = BusinessDataServiceHelper.loadSingleFromCache("bd_period",
            new QFilter[]{periodTypeFilter, dateFilter});
        return prePeriod;
    }

    /**
     * Counterpart of getPreAccrualPeriod that moves forward to the next quarter, half-year or year
     * end. A period already on a boundary moves to the following boundary, so quarter from period
     * 3 gives period 6, and from period 12 it gives period 3 of the next year.
     */
    public static DynamicObject getNextAccrualPeriod(DynamicObject curPeriod, String frequency) {
        int periodYear = curPeriod.getInt("periodyear");
        int periodNumber = curPeriod.getInt("periodnumber");
        Long typePk = (Long) curPeriod.getDynamicObject("periodtype").getPkValue();
        QFilter periodTypeFilter = new QFilter("periodtype", "=", typePk);
        periodTypeFilter.and("isadjustperiod", "=", Boolean.FALSE);
        switch (frequency) {
            case "quarter":
                //如果当前期间为1或2期则取当前年度第3期，为3、4或5期则取该年度第6期，以此类推，直到12期则取下一年第3期
                if (periodNumber < 3) {
                    periodNumber = 3;
                } else if (periodNumber < 6) {
                    periodNumber = 6;
                } else if (periodNumber < 9) {
                    periodNumber = 9;
                } else if (periodNumber < 12) {
                    periodNumber = 12;
                } else {
                    periodNumber = 3;
                    periodYear++;
                }
                break;
            case "semiannual":
                //如果当前期间为1-5期则取当前年度第6期，为6-11期则取当前年度第12期，为12期则取下一年第6期
                if (periodNumber < 6) {
                    periodNumber = 6;
                } else if (periodNumber < 12) {
                    periodNumber = 12;
                } else {
                    periodYear++;
                    periodNumber = 6;
                }
                break;
            case "year":
                //如果当前期间为1-11期则取当前年第12期，12期则取下一年第12期
                if (periodNumber < 12) {
                    periodNumber = 12;
                } else {
                    periodYear++;
                    periodNumber = 12;
                }
                break;
            default:
                if (periodNumber < 12) {
                    periodNumber++;
                } else {
                    periodYear++;
                    periodNumber = 1;
                }
                break;
        }
        QFilter dateFilter = new QFilter("periodyear", "=", periodYear);
        dateFilter.and(new QFilter("periodnumber", "=", periodNumber));
        DynamicObject nextPeriod = BusinessDataServiceHelper.loadSingleFromCache("bd_period",
            new QFilter[]{periodTypeFilter, dateFilter});
        return nextPeriod;
    }
}
