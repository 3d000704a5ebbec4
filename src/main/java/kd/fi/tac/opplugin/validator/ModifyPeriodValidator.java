/*
 * Checks a new start period chosen on a page against each selected business scheme. The first
 * record's entity name picks the business enum, and the enum's current execution node supplies the
 * book field that holds that business's start period. The chosen period id comes from an option
 * variable. Lookups are batched: org and book type ids load the books that already have start
 * periods, and source scheme ids load the upstream schemes, which are then mapped to each scheme.
 * A record fails if the chosen period lies before the book's business start period; otherwise it
 * is checked against its upstream scheme.
 */
package kd.fi.tac.opplugin.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.tac.common.enums.TacBizEnum;
import kd.fi.tac.common.helper.BizExecOrderHelper;
import kd.fi.tac.common.helper.BizValidateHelper;
import kd.fi.tac.common.helper.BookHelper;
import kd.fi.tac.common.helper.PeriodHelper;
import kd.fi.tac.common.helper.TacHelper;
import kd.fi.tac.common.utils.CommonUtils;

/** 修改初始化期间(起始期间)校验 */
public class ModifyPeriodValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();

        // Needs at least one record and takes the entity type of the first, so every record in the
        // batch must be of the same scheme entity.
        String entityName = dataEntities[0].getDataEntity().getDataEntityType().getName();
        TacBizEnum tacBizEnum = TacHelper.getTacBizEnum(entityName);
        Map<String, Object> currentNode = BizExecOrderHelper.getCurrentNode(tacBizEnum.getValue());

        // String.valueOf turns a missing key into the text "null" rather than throwing.
        String startPeriodKey = String.valueOf(currentNode.get("startPeriodKey"));
        // The value must parse as a long in the query below; a missing or non-numeric value throws
        // there.
        String periodId = getOption().getVariableValue("periodId");

        // 页面选择期间
        DynamicObject modifyPeriod = BusinessDataServiceHelper.loadSingleFromCache("bd_period", new QFilter[] {
                new QFilter("id", "=", Long.parseLong(periodId))
        });

        Set<Long> orgIds = new HashSet<>(dataEntities.length);
        Set<Long> bookTypeIds = new HashSet<>(dataEntities.length);
        Map<Long, Long> idToSrcSchemeIdMap = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject scheme = entity.getDataEntity();

            orgIds.add(scheme.getLong("org.id"));
            bookTypeIds.add(scheme.getLong("booktype.id"));

            long srcSchemeId = scheme.getLong("srcschemeid");
            // A source id of 0 counts as empty, so that scheme has no upstream entry and is later
            // checked with a null source scheme.
            if (!CommonUtils.isEmpty(srcSchemeId)) {
                // The scheme id is the map key, so schemes that share a source id each keep their
                // own entry.
                idToSrcSchemeIdMap.put(scheme.getLong("id"), srcSchemeId);
            }
        }

        // Only id, period and isperiod are loaded, so the upstream check can rely on nothing else
        // from the source scheme.
        Map<Object, DynamicObject> preSchemeMap = BusinessDataServiceHelper.loadFromCache(entityName, "id,period,isperiod", new QFilter[] {
                new QFilter("id", "in", new HashSet<>(idToSrcSchemeIdMap.values()))
        });

        // 源头方案id --> 方案
        Map<Long, DynamicObject> srcSchemeIdToSchemeMap = new HashMap<>(preSchemeMap.size());
        for (DynamicObject preScheme : preSchemeMap.values()) {
            // The key is the loaded scheme's own id, which is the source id that the selected
            // schemes point to.
            srcSchemeIdToSchemeMap.put(preScheme.getLong("id"), preScheme);
        }

        // 当前方案id --> 源头方案
        Map<Long, DynamicObject> schemeIdToSrcSchemeMap = new HashMap<>(srcSchemeIdToSchemeMap.size());
        for (Map.Entry<Long, Long> entrySet : idToSrcSchemeIdMap.entrySet()) {
            long srcSchemeId = entrySet.getValue();
            long schemeId = entrySet.getKey();

            // The value is null when the source scheme was not found by the batch query.
            schemeIdToSrcSchemeMap.put(schemeId, srcSchemeIdToSchemeMap.get(srcSchemeId));
        }

        // 已设置启用期间的账簿, key: 组织id_账簿类型id, 查询字段含业务起始期间
        Map<String, DynamicObject> tacBooks = BookHelper.getHadSetPeriodBook(orgIds, bookTypeIds, startPeriodKey + ",org,booktype");
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject data = entity.getDataEntity();
            // 当前方案id
            long id = data.getLong("id");
            // Same key shape as the book map, such as "100_7" for org 100 and book type 7.
            String uniqueKey = data.getLong("org.id") + "_" + data.getLong("booktype.id");

            DynamicObject tacBook = tacBooks.get(uniqueKey);
            DynamicObject bizStartPeriod = tacBook.getDynamicObject(startPeriodKey);

            int compare2period = PeriodHelper.compare2period(modifyPeriod, bizStartPeriod);
            // A negative comparison is taken as the chosen period lying before the book's business
            // start period.
            if (compare2period < 0) {
                // 所选期间必须大于等于账簿中的业务启用期间
                this.addErrorMessage(entity,
                        String.format(ResManager.loadKDString("核算组织“%1$s”、账簿类型“%2$s”：所选%3$s期间应大于等于往来账簿中的%4$s启用期间，请修改。",
                                                              "ModifyPeriodValidator_0", "fi-tac", new Object[0]),
                                                data.getString("org.name"),
                                                data.getString("booktype.name"),
                                                tacBizEnum.getName(),
                                                tacBizEnum.getName()));
            } else {
                // 上游业务方案
                DynamicObject srcScheme = schemeIdToSrcSchemeMap.get(id);

                // 结合上游方案校验所选期间
                String errMsg = BizValidateHelper.validateLastScheme(srcScheme, data, tacBizEnum, modifyPeriod);
                // A non-empty message from the upstream check is added unchanged; an empty one
                // passes the record.
                if (!ObjectUtils.isEmpty(errMsg)) {
                    this.addErrorMessage(entity, errMsg);
                }
            }
        }
    }
}
