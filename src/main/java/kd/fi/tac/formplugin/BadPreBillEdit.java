/*
 * Handles edits on the bad-debt provision bill and keeps its amounts in step. propertyChanged
 * recalculates three layers of amounts: sub-entries, the entry row and, for base-currency edits,
 * the header totals. It does this from the accrual rate or from a typed accrued amount.
 * beforeFieldPostBack rejects a typed entry amount before it reaches the model, and uses
 * recoverOldValue to put the previous value back. Amounts are rounded half-up, each to the
 * amtprecision of its own currency, and base-currency amounts use the header base currency's
 * precision.
 */
package kd.fi.tac.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.fi.tac.common.helper.TacHelper;
import kd.fi.tac.formplugin.common.TacBillCommonEdit;

/**
 *坏账计提单编辑插件
 */
public class BadPreBillEdit extends TacBillCommonEdit{
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        IDataModel model = this.getModel();
        // All lookups below use the row of the first change only; the entry row for entry fields,
        // and for "accrualrate" the entry whose sub-entries are rewritten.
        int iRow = changeData[0].getRowIndex();
        DynamicObject baseCurrency = (DynamicObject) model.getValue("basecurrency");
        // Read for every changed field, so the header base currency has to be set before any
        // handled edit.
        int basePrecision = baseCurrency.getInt("amtprecision");
        DynamicObjectCollection entrys = model.getEntryEntity("entry");
        switch (key) {
            case "accrualrate": // 若修改了计提比例，将比例带入所有子分录顺带更新其计提金额
                DynamicObject currency = (DynamicObject) model.getValue("currency", iRow);
                int precision = currency.getInt("amtprecision");
                // The rate is entered as a percentage, e.g. 5 becomes 0.05; dividing by 100 always
                // terminates, so no scale or rounding mode is needed here.
                BigDecimal accrualRate = ((BigDecimal) newValue).divide(new BigDecimal(100));
                DynamicObjectCollection subEntrys = entrys.get(iRow).getDynamicObjectCollection("subentry");
                for (int i = 0; i < subEntrys.size(); i++) {
                    DynamicObject subEntry = subEntrys.get(i);
                    subEntry.set("accrualrate_sub", newValue);
                    BigDecimal accrualRate_sub = ((BigDecimal) newValue).divide(new BigDecimal(100));
                    DynamicObject currency_sub = subEntry.getDynamicObject("currency_sub");
                    int precision_sub = currency_sub.getInt("amtprecision");
                    BigDecimal standardAmt_sub = (BigDecimal) subEntry.get("standardamt_sub");
                    // Example: standard amount 1234.56 at rate 0.05 gives 61.728, which rounds to
                    // 61.73 with a currency precision of 2.
                    BigDecimal curAccruedAmt_sub = standardAmt_sub.multiply(accrualRate_sub).setScale(precision_sub, RoundingMode.HALF_UP);
                    subEntry.set("curaccruedamt_sub", curAccruedAmt_sub);
                    BigDecimal standardAmtBase_sub = (BigDecimal) subEntry.get("standardamtbase_sub");
                    BigDecimal curAccruedAmtBase_sub = standardAmtBase_sub.multiply(accrualRate_sub).setScale(basePrecision, RoundingMode.HALF_UP);
                    subEntry.set("curaccruedamtbase_sub", curAccruedAmtBase_sub);
                }
                // Sub-entries were changed on the data objects directly, not through the model, so
                // the grid must be redrawn to show them.
                this.getView().updateView("subentry");
                BigDecimal standardAmt_e = (BigDecimal) model.getValue("standardamt_e", iRow);
                BigDecimal standardAmtBase_e = (BigDecimal) model.getValue("standardamtbase_e", iRow);
                // The entry row uses its own currency's precision, while the base amount on the
                // next line uses the header base currency's precision; both setValue calls
                // re-enter propertyChanged under the matching cases below.
                model.setValue("curaccruedamt_e", standardAmt_e.multiply(accrualRate).setScale(precision, RoundingMode.HALF_UP), iRow);
                model.setValue("curaccruedamtbase_e", standardAmtBase_e.multiply(accrualRate).setScale(basePrecision, RoundingMode.HALF_UP), iRow);
                // 此处子分录不用再更新，修改curaccruedamt_e和curaccruedamtbase_e时会联动更新子分录
                break;
            case "curaccruedamt_e": // 若修改的是分录本次计提金额，保持计提金额与计提差异差额保持变动
                BigDecimal curAccruedAmt_e = (BigDecimal) newValue;
                BigDecimal lastAccruedAmt_e = (BigDecimal) model.getValue("lastaccruedamt_e", iRow);
                // Example: accrued 80 against 50 accrued last time gives a current provision of
                // 30; a negative result means a reversal.
                BigDecimal curAccrualAmt_e = curAccruedAmt_e.subtract(lastAccruedAmt_e);
                model.setValue("curaccrualamt_e", curAccrualAmt_e, iRow);
                // Runs before the loop so that the per-sub-entry differences are taken from the
                // sub-entry amounts the helper leaves.
                TacHelper.repairSubEntryAmtDiff(entrys.get(iRow), curAccruedAmt_e, "standardamt_sub", "curaccruedamt_sub");
                for (DynamicObject subEntry : entrys.get(iRow).getDynamicObjectCollection("subentry")) {
                    BigDecimal curAccruedAmt_sub = subEntry.getBigDecimal("curaccruedamt_sub");
                    BigDecimal lastAccruedAmt_sub = subEntry.getBigDecimal("lastaccruedamt_sub");
                    subEntry.set("curaccrualamt_sub", curAccruedAmt_sub.subtract(lastAccruedAmt_sub));
                }
                this.getView().updateView("subentry");
                break;
            case "curaccruedamtbase_e": // 若修改的是分录本次计提金额（本位币），保持计提金额与计提差异差额保持变动,更新分录及子分录
                BigDecimal oldCurAccruedAmtBase_e = (BigDecimal) oldValue;
                BigDecimal newCurAccruedAmtBase_e = (BigDecimal) newValue;
                BigDecimal lastAccruedAmtBase_e = (BigDecimal) model.getValue("lastaccruedamtbase_e",iRow);
                // Read before the setValue below overwrites it, because the header total needs the
                // row's old difference.
                BigDecimal oldCurAccrualAmtBase_e = (BigDecimal) model.getValue("curaccrualamtbase_e",iRow);
                BigDecimal newCurAccrualAmtBase_e = newCurAccruedAmtBase_e.subtract(lastAccruedAmtBase_e);
                model.setValue("curaccrualamtbase_e", newCurAccrualAmtBase_e, iRow);
                TacHelper.repairSubEntryAmtDiff(entrys.get(iRow), newCurAccruedAmtBase_e, "standardamtbase_sub", "curaccruedamtbase_sub");
                for (DynamicObject subEntry : entrys.get(iRow).getDynamicObjectCollection("subentry")) {
                    BigDecimal curAccruedBaseAmt_sub = subEntry.getBigDecimal("curaccruedamtbase_sub");
                    BigDecimal lastAccruedBaseAmt_sub = subEntry.getBigDecimal("lastaccruedamtbase_sub");
                    subEntry.set("curaccrualamtbase_sub", curAccruedBaseAmt_sub.subtract(lastAccruedBaseAmt_sub));
                }
                this.getView().updateView("subentry");
                BigDecimal curAccruedAmtBase = (BigDecimal) model.getValue("curaccruedamtbase");
                BigDecimal curAccrualAmtAase = (BigDecimal) model.getValue("curaccrualamtbase");
                // The header total is adjusted by the row's change rather than summed again, e.g.
                // 1000 - 200 + 250 = 1050 when the row goes from 200 to 250.
                model.setValue("curaccruedamtbase", curAccruedAmtBase.subtract(oldCurAccruedAmtBase_e).add(newCurAccruedAmtBase_e));
                model.setValue("curaccrualamtbase", curAccrualAmtAase.subtract(oldCurAccrualAmtBase_e).add(newCurAccrualAmtBase_e));
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeFieldPostBack(final BeforeFieldPostBackEvent e) {
        this.getModel().getDataEntity();
        Control source = (Control) e.getSource();
        String key = source.getKey();
        Object value = e.getValue();
        int rowIndex = e.getRowIndex();
        IDataModel m = this.getModel();
        if ("curaccruedamt_e".equals(key)) {
            BigDecimal newValue = ObjectUtils.isEmpty(value) ? BigDecimal.ZERO : new BigDecimal(value.toString());
            BigDecimal standardAmt_e = (BigDecimal) this.getModel().getValue("standardamt_e", rowIndex);
            // Rejected when the product is zero or negative, meaning a zero or empty input or a
            // sign opposite to the base; also rejected when larger in size than the base. Example:
            // base 500 accepts 1 to 500; base -500 accepts -1 to -500.
            if (standardAmt_e.multiply(newValue).compareTo(BigDecimal.ZERO) <= 0
                    || standardAmt_e.abs().compareTo(newValue.abs()) < 0) {
                Object oldValue = m.getValue(key, rowIndex);
                recoverOldValue(getView(), key, oldValue, rowIndex);
                // Cancelling keeps the rejected input out of the model, so propertyChanged does
                // not recalculate anything.
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("输入金额需大于0且不超过计提基数。", "RevCfmBillEdit_5", "fi-ar-formplugin", new Object[0]));
                return;
            }
        } else if ("curaccruedamtbase_e".equals(key)) {
            BigDecimal newValue = ObjectUtils.isEmpty(value) ? BigDecimal.ZERO : new BigDecimal(value.toString());
            BigDecimal standardAmtBase_e = (BigDecimal) this.getModel().getValue("standardamtbase_e", rowIndex);
            if (standardAmtBase_e.multiply(newValue).compareTo(BigDecimal.ZERO) <= 0
                    || standardAmtBase_e.abs().compareTo(newValue.abs()) < 0) {
                Object oldValue = m.getValue(key, rowIndex);
                recoverOldValue(getView(), key, oldValue, rowIndex);
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("输入金额需大于0且不超过计提基数（本位币）。", "RevCfmBillEdit_5", "fi-ar-formplugin", new Object[0]));
                return;
            }
        }
    }

    public static void recoverOldValue(IFormView view,String property, Object oldValue, int rowIndex) {
        IDataModel model = view.getModel();
        // The restore is wrapped in beginInit/endInit so that it counts as initialization rather
        // than a user edit, then the single cell is redrawn.
        model.beginInit();
        model.setValue(property, oldValue,rowIndex);
        model.endInit();
        view.updateView(property,rowIndex);
    }

}
