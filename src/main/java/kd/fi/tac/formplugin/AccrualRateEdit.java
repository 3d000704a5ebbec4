/*
 * Dialog plugin that lists the sections of one aging scheme and collects a percentage for each. It
 * builds rows from the scheme named by agingGroupId and prefills percentages from a JSON
 * section-to-percent map. On OK it serialises the grid back into the same map shape, returns it to
 * the parent and closes.
 */
package kd.fi.tac.formplugin;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.control.Button;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AccrualRateEdit extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        Button btnok = (Button) this.getView().getControl("btnok");
        btnok.addClickListener(this);
        Button btncancel = (Button) this.getView().getControl("btncancel");
        btncancel.addClickListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {


        // Without an aging group id the grid stays empty and no caption is set.
        Long agingGroupId = (Long) this.getView().getFormShowParameter().getCustomParam("agingGroupId");
        if (agingGroupId == null){
            return;
        }

        // The cached scheme supplies both the group basis for the caption and the section rows.
        DynamicObject aging = BusinessDataServiceHelper.loadSingleFromCache(agingGroupId,"tac_accrualaging");

        String sectionToPercentJson = (String) this.getView().getFormShowParameter().getCustomParam("sectionToPercentJson");
        Map<String, BigDecimal> sectionToPercentMap = new HashMap<>(4);
        // A missing or empty JSON string leaves an empty map, so every percent starts as null.
        if (!ObjectUtils.isEmpty(sectionToPercentJson)){
            sectionToPercentMap = (Map<String, BigDecimal>) SerializationUtils.fromJsonString(sectionToPercentJson,Map.class);
        }

        settingSectionCaption(aging);

        DynamicObjectCollection agingentrys = aging.getDynamicObjectCollection("entry");
        for (DynamicObject agingentry : agingentrys){
            int newrow = this.getModel().createNewEntryRow("entry");
            String section = agingentry.getString("section");
            // Rows follow the scheme's entry order, and sections are matched by exact text, so a
            // section absent from the map gets a null percent.
            BigDecimal percent = sectionToPercentMap.getOrDefault(section, null);

            this.getModel().setValue("section",section,newrow);
            this.getModel().setValue("percent",percent, newrow);
        }

    }

    private void settingSectionCaption(DynamicObject aging){

        TextEdit section = this.getView().getControl("section");

        String groupBasis = aging.getString("groupbasis");
        if ("1".equals(groupBasis)){
            section.setCaption(new LocaleString(ResManager.loadKDString("区间（年）", "AccrualAgingEdit_6", "fi-tac", new Object[0])));
        }else {
            section.setCaption(new LocaleString(ResManager.loadKDString("区间（天）", "AccrualAgingEdit_7", "fi-tac", new Object[0])));
        }

    }

    @Override
    public void click(EventObject evt) {

        Button btn = (Button)evt.getSource();
        if(btn.getKey().equalsIgnoreCase("btnok")){
            // section、percent，完全映射，区间和比例
            Map<String, BigDecimal> sectionToPercentMap = new HashMap<>();

            DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
            // Sections are map keys, so when two rows share the same section text, the later row's
            // percent overwrites the earlier one.
            for (DynamicObject entry : entrys){
                sectionToPercentMap.put(entry.getString("section"),entry.getBigDecimal("percent"));
            }

            String returnData = SerializationUtils.toJsonString(sectionToPercentMap);
            this.getView().returnDataToParent(returnData);
            // The operateType marker is set on the show parameter before closing, alongside the
            // returned JSON.
            this.getView().getFormShowParameter().setCustomParam("operateType","btnok");
            this.getView().close();
        }
    }


}
