/*
 * Checks business records before save and adds an error message for each failing rule, so one
 * record can collect several messages instead of stopping at the first. validate first gathers
 * every record's organization and loads, in one batch, the matching books keyed "orgId_bookTypeId"
 * and the allowed account ids keyed "orgId_accountTableId". Each record then goes through the
 * required-field checks in mustInputValidator and the amount and currency consistency checks. Only
 * a record with a book type goes on to the book lookup, the date-range checks in
 * periodRangeValidator and the account-membership check. Both lookup maps are built before the
 * per-record loop, which only reads them.
 */
package kd.fi.tac.opplugin.validator;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.tac.common.enums.SrcTypeEnum;
import kd.fi.tac.common.helper.BookHelper;
import kd.fi.tac.common.helper.TacBaseDataHelper;
import kd.fi.tac.common.utils.CommonUtils;

/**
 * 新增、修改 检验校验器
 *
 */
public class BizRecordSaveValidator extends AbstractValidator {

    /**
     * Runs two passes over the same batch. The first pass collects the inputs for the bulk
     * lookups, and the second applies the rules to each record.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] datas = getDataEntities();
        // A set, so records that share an organization produce a single id in the bulk book
        // lookup.
        Set<Long> orgIds = new HashSet<>(datas.length);
        for (ExtendedDataEntity data : datas) {
            DynamicObject bill = data.getDataEntity();
            orgIds.add(bill.getLong("org.id"));
        }

        // 组织ID_账簿类型ID：往来账簿
        Map<String, DynamicObject> tacBooks = BookHelper.getTacBooks(orgIds, false);
        // Account table ids from all books go into one set, without their organization. The
        // pairing is restored later by building the key from the record's own organization and its
        // book's account table.
        Set<Long> accountTableIds = new HashSet<>(tacBooks.size());
        for (DynamicObject tacBook : tacBooks.values()) {
            accountTableIds.add(tacBook.getLong("accounttable.id"));
        }
        // 组织ID_科目表ID：往来科目ID集合
        Map<String, Set<Long>> tacAccountByOrgAndAccTable = TacBaseDataHelper.getAccountByOrgAndAccTable(orgIds,
            accountTableIds);

        for (ExtendedDataEntity data : datas) {
            // 保存时必填校验
            mustInputValidator(data);
            DynamicObject bill = data.getDataEntity();
            // Read before any early continue, because periodRangeValidator needs it once a book is
            // found.
            boolean isPeriod = bill.getBoolean("isperiod");

            // 原币与记账原币一致时，校验金额与科目发生额绝对值是否一致
            long currencyId = bill.getLong("currency.id");
            long accCurrencyId = bill.getLong("acccurrency.id");
            BigDecimal amount = bill.getBigDecimal("amount");
            BigDecimal accountOccAmt = bill.getBigDecimal("accountoccamt");
            // Only absolute values are compared, and compareTo ignores scale. With the same
            // currency, an amount of -100.00 against an account amount of 100 passes, while 100
            // against 99.5 adds an error.
            if (currencyId == accCurrencyId && (amount.abs().compareTo(accountOccAmt.abs()) != 0)) {
                this.addErrorMessage(data, ResManager.loadKDString(
                    "原币与记账原币一致时，金额绝对值需与科目发生额绝对值一致，请检查。",
                    "BizRecordSaveValidator_0", "fi-tac", new Object[0]));
            }

            // 本位币与记账本位币一致时，校验金额（本位币）与科目发生额（本位币）绝对值是否一致
            long baseCurrencyId = bill.getLong("basecurrency.id");
            long accBaseCurId = bill.getLong("accbasecur.id");
            BigDecimal amountBase = bill.getBigDecimal("amountbase");
            BigDecimal accountOccAmtBase = bill.getBigDecimal("accountoccamtbase");
            // Independent of the original-currency check above, so a record can fail both and get
            // two messages.
            if (baseCurrencyId == accBaseCurId && (amountBase.abs().compareTo(accountOccAmtBase.abs()) != 0)) {
                this.addErrorMessage(data, ResManager.loadKDString(
                    "本位币与记账本位币一致时，金额（本位币）绝对值需与科目发生额（本位币）绝对值一致，请检查。",
                    "BizRecordSaveValidator_1", "fi-tac", new Object[0]));
            }

            // 校验特殊业务分类为其他（不挂往来）时科目相关字段不能录入
            String adjustClassify = bill.getString("adjustclassify");
            // Under OTHER, every account-side field must be unset: ids must be 0 and amounts and
            // rate must compare equal to zero. The currency ids and account amounts read above are
            // reused here.
            if ("OTHER".equals(adjustClassify)) {
                long accountId = bill.getLong("account.id");
                BigDecimal voucherRate = bill.getBigDecimal("voucherrate");
                if (accountId != 0 || accCurrencyId != 0 || accBaseCurId != 0
                    || accountOccAmt.compareTo(BigDecimal.ZERO) != 0
                    || accountOccAmtBase.compareTo(BigDecimal.ZERO) != 0
                    || voucherRate.compareTo(BigDecimal.ZERO) != 0) {
                    this.addErrorMessage(data, ResManager.loadKDString(
                        "特殊业务分类为\u201C其他（不挂往来）\u201D，无需维护科目相关信息（科目、借贷方、记账原币、科目发生额、记账本位币、科目发生额（本位币）、凭证汇率），请修改。",
                        "BizRecordSaveValidator_2", "fi-tac", new Object[0]));
                }
            }

            // 账簿类型有值才需要校验后面的内容
            DynamicObject bookType = bill.getDynamicObject("booktype");
            DynamicObject org = bill.getDynamicObject("org");
            // A record without a book type is finished after the checks above. The book,
            // date-range and account checks all depend on it.
            if (CommonUtils.isEmpty(bookType)) {
                continue;
            }

            Long bookTypeId = bookType.getLong("id");
            Long orgId = org.getLong("id");
            String bookTypeName = bookType.getString("name");
            String orgName = org.getString("name");

            // 校验往来账簿不能为空
            String uniqueKey = orgId + "_" + bookTypeId;
            // Key format must match the map from BookHelper. For example, organization 1001 and
            // book type 7 give "1001_7". A miss means no book exists for that pair.
            DynamicObject tacBook = tacBooks.get(uniqueKey);
            if (tacBook == null) {
                this.addErrorMessage(data, String.format(ResManager.loadKDString(
                    "核算组织\u201C%1$s\u201D、账簿类型\u201C%2$s\u201D：找不到往来账簿，请先创建往来账簿。",
                    "BizRecordSaveValidator_3", "fi-tac", new Object[0]), orgName, bookTypeName));
                // Without a book there is no start period and no account table, so the remaining
                // checks for this record are skipped.
                continue;
            }

            // 校验记账日期是否在往来账簿允许的期间范围内
            this.periodRangeValidator(data, bill, isPeriod, bookTypeName, orgName, tacBook);

            // 如果科目没有录入，则不需要校验
            String billNo = bill.getString("billno");
            DynamicObject account = bill.getDynamicObject("account");
            // An empty account skips the membership check. Whether an account is required at all
            // is decided earlier, in mustInputValidator.
            if (CommonUtils.isEmpty(account)) {
                continue;
            }
            long accountId = account.getLong("id");
            // 获取往来账簿绑定的科目表id
            long accountTableId = tacBook.getLong("accounttable.id");
            String accountNumber = account.getString("number");
            String accountName = account.getString("fullname");

            // 组织ID_科目表ID -> 往来科目ID集合
            String key = orgId + "_" + accountTableId;
            // The fallback empty set means a missing map entry makes any account fail. With
            // organization 1001 and account table 55, an account id absent from the set stored
            // under "1001_55" adds an error.
            Set<Long> tacAccountIds = tacAccountByOrgAndAccTable.getOrDefault(key, new HashSet<>(8));
            if (!tacAccountIds.contains(accountId)) {
                this.addErrorMessage(data, String.format(ResManager.loadKDString(
                    "单据编号%1$s、科目%2$s；%3$s：科目不在往来科目范围内，请检查。",
                    "BizRecordSaveValidator_10", "fi-tac", new Object[0]), billNo, accountNumber,
                    accountName));
            }

        }
    }

    /**
     * The rule applied depends on isPeriod and on whether the book has finished initialization. An
     * opening record needs an unfinished book and a book date strictly before the start period's
     * begin date. A regular record in a finished book needs a date on or after the current
     * period's begin date. Otherwise it needs a date on or after the start period's begin date.
     */
    private void periodRangeValidator(ExtendedDataEntity data, DynamicObject bill, boolean isPeriod, String bookTypeName,
        String orgName, DynamicObject tacBook) {
        Date bookDate = bill.getDate("bookdate");

        // 往来账簿是否已结束初始化
        boolean finish = tacBook.getBoolean("finish");
        // 启用期间
        DynamicObject startperiod = tacBook.getDynamicObject("startperiod");

        if (ObjectUtils.isEmpty(startperiod)) {
            this.addErrorMessage(data, String.format(ResManager.loadKDString(
                "核算组织\u201C%1$s\u201D、账簿类型\u201C%2$s\u201D：请设置往来账簿的启用期间。",
                "BizRecordSaveValidator_11", "fi-tac", new Object[0]), orgName, bookTypeName));
            // Every branch below compares against the start period, so without it no date rule can
            // run.
            return;
        }

        // 启用期间开始日期
        Date beginDate = startperiod.getDate("begindate");

        // 如果是期初业务记录
        if (isPeriod) {
            // Not exclusive with the date check below, so an opening record can get both messages.
            if (finish) {
                this.addErrorMessage(data, String.format(ResManager.loadKDString(
                    "核算组织\u201C%1$s\u201D、账簿类型\u201C%2$s\u201D：已结束初始化，不允许新增期初业务记录。",
                    "BizRecordSaveValidator_4", "fi-tac", new Object[0]), orgName, bookTypeName));
            }
            // A book date equal to the begin date also fails, because an opening record must fall
            // strictly before the start day.
            if (bookDate.compareTo(beginDate) >= 0) {
                this.addErrorMessage(data, String.format(ResManager.loadKDString(
                    "核算组织\u201C%1$s\u201D、账簿类型\u201C%2$s\u201D：期初业务记录的记账日期应小于启用日期，请修改。",
                    "BizRecordSaveValidator_5", "fi-tac", new Object[0]), orgName, bookTypeName));
            }
        } else {
            // 非期初业务记录做以下校验
            if (finish) {
                // Once the book is finished, the current period's begin date is the lower bound
                // instead of the start period's. Earlier dates belong to periods this check treats
                // as closed.
                Date curPeriodBeginDate = tacBook.getDate("curperiod.begindate");
                if (bookDate.compareTo(curPeriodBeginDate) < 0) {
                    this.addErrorMessage(data, String.format(ResManager.loadKDString(
                        "核算组织\u201C%1$s\u201D、账簿类型\u201C%2$s\u201D：不允许新增已关账期间的业务记录。",
                        "BizRecordSaveValidator_6", "fi-tac", new Object[0]), orgName, bookTypeName));
                }
            } else {
                // A date equal to the start period's begin date passes, because only strictly
                // earlier dates are rejected.
                if (bookDate.compareTo(beginDate) < 0) {
                    this.addErrorMessage(data, String.format(ResManager.loadKDString(
                        "核算组织\u201C%1$s\u201D、账簿类型\u201C%2$s\u201D：非期初业务记录的记账日期应大于等于启用期间的开始日期，请修改。",
                        "BizRecordSaveValidator_12", "fi-tac", new Object[0]), orgName, bookTypeName));
                }
            }
        }
    }

    /**
     * 保存时必填校验
     */
    private void mustInputValidator(ExtendedDataEntity data) {
        // Called first for each record inside validate's loop. Its messages add to those of the
        // later checks and never stop them.
        DynamicObject bill = data.getDataEntity();
        // 获取单据实体
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("tac_bizrecord");
        // The bill's srctype string is compared with the value of each SrcTypeEnum constant. Any
        // other source type gets only the checks below that are not tied to VP, EPMVP or BILL.
        String srcType = bill.getString("srctype");
        String tacfunds = bill.getString("tacfunds");

        // 数据源类型为凭证、EPM凭证池时账簿类型必填
        if ((SrcTypeEnum.VP.getValue().equals(srcType) || SrcTypeEnum.EPMVP.getValue().equals(srcType))
            && CommonUtils.isEmpty(bill.getDynamicObject("booktype"))) {
            // The field's display name comes from the "tac_bizrecord" metadata in the current
            // locale and goes into the message in place of %s.
            String fieldName = entityType.findProperty("booktype").getDisplayName().getLocaleValue();
            this.addErrorMessage(data, ResManager.loadKDString(
                "数据源类型为凭证、EPM凭证池时，%s不允许为空，请修改。", "BizRecordSaveValidator_7",
                "fi-tac", new Object[] {fieldName}));
        }

        // 数据源类型为业务单据、凭证、EPM凭证池时来源单据实体必填
        if ((SrcTypeEnum.BILL.getValue().equals(srcType) || SrcTypeEnum.VP.getValue().equals(srcType)
            || SrcTypeEnum.EPMVP.getValue().equals(srcType))
            && ObjectUtils.isEmpty(bill.getDynamicObject("srcbillentity"))) {
            // BILL is included here but not in the book type rule above, so a BILL record needs
            // srcbillentity but not a book type.
            String fieldName = entityType.findProperty("srcbillentity").getDisplayName().getLocaleValue();
            this.addErrorMessage(data, ResManager.loadKDString(
                "数据源类型为业务单据、凭证、EPM凭证池时，%s不允许为空，请修改。", "BizRecordSaveValidator_8",
                "fi-tac", new Object[] {fieldName}));
        }
        // OTHER exempts the record from tacfunds and from all account-side fields below, which
        // matches validate's rule that those fields stay unset under OTHER.
        String adjustClassify = bill.getString("adjustclassify");

        // 特殊业务分类不为\u201C其他\u201D时必录往来款项
        if (!"OTHER".equals(adjustClassify) && CommonUtils.isEmpty(tacfunds)) {
            this.addErrorMessage(data, ResManager.loadKDString(
                "特殊业务分类不为\u201C其他（不挂往来）\u201D时，往来款项必录，请检查。", "BizRecordSaveValidator_13",
                "fi-tac", new Object[0]));
        }
        // 业务单据时非必填
        if (!SrcTypeEnum.BILL.getValue().equals(srcType) && !"OTHER".equals(adjustClassify)) {
            // 数据源类型为凭证、EPM凭证池、会计事件库、异构系统并且特殊业务分类不为其他（不挂往来）时科目必填
            if (CommonUtils.isEmpty(bill.getDynamicObject("account"))) {
                // Each missing field adds its own message under the same resource key, differing
                // only in the substituted display name. A record missing all eight fields gets
                // eight messages.
                String fieldName = entityType.findProperty("account").getDisplayName().getLocaleValue();
                this.addErrorMessage(data, ResManager.loadKDString(
                    "数据源类型为凭证、EPM凭证池、会计事件库、异构系统并且特殊业务分类不为其他（不挂往来）时，%s不允许为空，请修改。",
                    "BizRecordSaveValidator_9", "fi-tac", new Object[] {fieldName}));
            }

            // 数据源类型为凭证、EPM凭证池、会计事件库、异构系统并且特殊业务分类不为其他（不挂往来）时借贷方必填
            if (CommonUtils.isEmpty(bill.getString("dc"))) {
                String fieldName = entityType.findProperty("dc").getDisplayName().getLocaleValue();
                this.addErrorMessage(data, ResManager.loadKDString(
                    "数据源类型为凭证、EPM凭证池、会计事件库、异构系统并且特殊业务分类不为其他（不挂往来）时，%s不允许为空，请修改。",
                    "BizRecordSaveValidator_9", "fi-tac", new Object[] {fieldName}));
            }

            // 数据源类型为凭证、EPM凭证池、会计事件库、异构系统并且特殊业务分类不为其他（不挂往来）时记账原币必填
            if (CommonUtils.isEmpty(bill.getDynamicObject("acccurrency"))) {
                String fieldName = entityType.findProperty("acccurrency").getDisplayName().getLocaleValue();
                this.addErrorMessage(data, ResManager.loadKDString(
                    "数据源类型为凭证、EPM凭证池、会计事件库、异构系统并且特殊业务分类不为其他（不挂往来）时，%s不允许为空，请修改。",
                    "BizRecordSaveValidator_9", "fi-tac", new Object[] {fieldName}));
            }

            // 数据源类型为凭证、EPM凭证池、会计事件库、异构系统并且特殊业务分类不为其他（不挂往来）时记账本位币必填
            if (CommonUtils.isEmpty(bill.getDynamicObject("accbasecur"))) {
                String fieldName = entityType.findProperty("accbasecur").getDisplayName().getLocaleValue();
                this.addErrorMessage(data, ResManager.loadKDString(
                    "数据源类型为凭证、EPM凭证池、会计事件库、异构系统并且特殊业务分类不为其他（不挂往来）时，%s不允许为空，请修改。",
                    "BizRecordSaveValidator_9", "fi-tac", new Object[] {fieldName}));
            }

            // 数据源类型为凭证、EPM凭证池、会计事件库、异构系统并且特殊业务分类不为其他（不挂往来）时科目发生额原币必填
            if (CommonUtils.isEmpty(bill.getBigDecimal("accountoccamt"))) {
                // The two account amounts and the rate below use the same emptiness test as the
                // other fields. Under OTHER, validate instead requires them to compare equal to
                // zero.
                String fieldName = entityType.findProperty("accountoccamt").getDisplayName().getLocaleValue();
                this.addErrorMessage(data, ResManager.loadKDString(
                    "数据源类型为凭证、EPM凭证池、会计事件库、异构系统并且特殊业务分类不为其他（不挂往来）时，%s不允许为空，请修改。",
                    "BizRecordSaveValidator_9", "fi-tac", new Object[] {fieldName}));
            }

            // 数据源类型为凭证、EPM凭证池、会计事件库、异构系统并且特殊业务分类不为其他（不挂往来）时科目发生额本位币必填
            if (CommonUtils.isEmpty(bill.getBigDecimal("accountoccamtbase"))) {
                String fieldName = entityType.findProperty("accountoccamtbase").getDisplayName().getLocaleValue();
                this.addErrorMessage(data, ResManager.loadKDString(
                    "数据源类型为凭证、EPM凭证池、会计事件库、异构系统并且特殊业务分类不为其他（不挂往来）时，%s不允许为空，请修改。",
                    "BizRecordSaveValidator_9", "fi-tac", new Object[] {fieldName}));
            }

            // 数据源类型为凭证、EPM凭证池、会计事件库、异构系统并且特殊业务分类不为其他（不挂往来）时凭证汇率必填
            if (CommonUtils.isEmpty(bill.getBigDecimal("voucherrate"))) {
                String fieldName = entityType.findProperty("voucherrate").getDisplayName().getLocaleValue();
                this.addErrorMessage(data, ResManager.loadKDString(
                    "数据源类型为凭证、EPM凭证池、会计事件库、异构系统并且特殊业务分类不为其他（不挂往来）时，%s不允许为空，请修改。",
                    "BizRecordSaveValidator_9", "fi-tac", new Object[] {fieldName}));
            }

            // 数据源类型为凭证、EPM凭证池、会计事件库、异构系统并且特殊业务分类不为其他（不挂往来）时凭证行情非空
            if (CommonUtils.isEmpty(bill.getString("voucherquotation"))) {
                // Last of the eight fields in this block. A BILL record skips the whole block, so
                // these fields are optional for it.
                String fieldName = entityType.findProperty("voucherquotation").getDisplayName().getLocaleValue();
                this.addErrorMessage(data, ResManager.loadKDString(
                    "数据源类型为凭证、EPM凭证池、会计事件库、异构系统并且特殊业务分类不为其他（不挂往来）时，%s不允许为空，请修改。",
                    "BizRecordSaveValidator_9", "fi-tac", new Object[] {fieldName}));
            }
        }
    }
}
