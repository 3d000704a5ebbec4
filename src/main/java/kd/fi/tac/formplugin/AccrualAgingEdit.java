/*
 * Form plugin for an aging-band setup, where header fields (group basis, days per year) drive an
 * entry grid whose rows chain start day, end day and end year so each row begins where the
 * previous one ended. Every edit runs through propertyChanged: it applies the header rules, then,
 * for grid edits only, repairs the edited row and its next row and rebuilds that row's section
 * text via settingSection. Adding and deleting rows are guarded, and each is followed by
 * entryCellEnable, which decides which cells stay editable.
 */
package kd.fi.tac.formplugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;

public class AccrualAgingEdit extends AbstractBasePlugIn {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		settingSectionCaption();
		entryCellEnable();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only the first change-set entry is read, so one field in one row is assumed per event;
		// oldValue is kept to roll back a rejected end year.
		String key = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();

		Object newValue = changeData[0].getNewValue();
		Object oldValue = changeData[0].getOldValue();

		// 表头的逻辑
		switch (key){
			case "grouptype":
				String grouptype = (String) this.getModel().getValue("grouptype");
				if (StringUtils.isNotBlank(grouptype)){
					String[] grouptypes = grouptype.split(",");
					// The group type is a comma-separated list: any token equal to "1" sets the
					// basis to "0", otherwise "1", e.g. "2,1" gives "0" and "2,3" gives "1"; a
					// blank value leaves the basis alone.
					if (Arrays.stream(grouptypes).collect(Collectors.toSet()).contains("1")){
						this.getModel().setValue("groupbasis","0");
					}else {
						this.getModel().setValue("groupbasis","1");
					}
				}
				break;
			case "groupbasis":
				// 切换分组依据时，清空表体并刷新列标题
				this.getModel().deleteEntryData("entry");
				settingSectionCaption();
				break;
			case "daysofyear":
				// 计算表体的结束天数：endday
				DynamicObjectCollection colls = this.getModel().getEntryEntity("entry");
				for (int i = 0; i < colls.size(); i++) {
					int endYear = (int) this.getModel().getValue("endyear",i);
					// End day is days per year times end year, e.g. 365 and 2 give 730; newValue
					// is cast straight to int.
					this.getModel().setValue("endday",(int) newValue * endYear,i);
				}
				break;
		}

		// 表体的逻辑
		int currentIndex = changeData[0].getRowIndex();
		// Header fields report row index -1, so header edits stop here and never reach the row
		// rules or settingSection.
		if (currentIndex == -1){
			return;
		}
		boolean isdaymore = (boolean) this.getModel().getValue("isdaymore",currentIndex);
		int startday = (int) this.getModel().getValue("startday", currentIndex);
		int endday = (int) this.getModel().getValue("endday", currentIndex);
		int endYear = (int) this.getModel().getValue("endyear",currentIndex);
		int daysOfYear = (int) this.getModel().getValue("daysofyear");
		String groupBasis = (String) this.getModel().getValue("groupbasis");
		// 总行数及下一行的rowIndex
		int entryCount = this.getModel().getEntryRowCount("entry");
		int nextRowIndex = currentIndex + 1;
		switch (key){
			case "startday":
				// 第一行不处理
				if (currentIndex == 0){
					break;
				}
				// 当修改了起始天数时，如果新值大于等于当前行的结束天数，当前行的结束天数置为 0
				if (startday >= endday){
					// On rows after the first, a start at or past the end clears the end instead
					// of rejecting the start, e.g. start 31 with end 30 sets end to 0.
					this.getModel().setValue("endday",0,currentIndex);
				}
				break;
			case "endday":
				// 非（天以上）时，结束天数不为 0 且不大于起始天数时，结束天数置空，并给出提示信息
				if (!isdaymore && endday != 0 && endday <= startday){
					this.getModel().setValue("endday",0,currentIndex);
					this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行，截止天数应大于起始天数。", "AccrualAgingEdit_0", "fi-tac", new Object[0]), currentIndex + 1));
					break;
				}
				// 处理下一行的 startday
				if (nextRowIndex < entryCount){
					// Chains only the next row: end 30 here makes the next start 31, while a
					// cleared end of 0 also sets the next start to 0.
					this.getModel().setValue("startday",endday == 0 ? 0 : endday + 1 ,nextRowIndex);
				}
				break;
			case "endyear":
				// 结束年数为 0 时只计算截止天数
				if (endYear == 0){
					this.getModel().setValue("endday",daysOfYear * endYear,currentIndex);
					break;
				}
				// 按年分组时，首行起始天数为 0
				if (currentIndex == 0 && "1".equals(this.getModel().getValue("groupbasis"))){
					this.getModel().setValue("startday",0,currentIndex);
				}
				// 首行之外的处理
				if (currentIndex != 0){
					// The previous row's end year serves as this row's start year; if it is still
					// 0, this row is forced back to 0, so end years must be filled top-down.
					int startYear = (int) this.getModel().getValue("endyear",currentIndex - 1);
					// 当前行的结束年数不等于“0”（前面已处理），并且上一行的结束年数等于“0”，则当前行的结束年数置0，并给出提示
					if (startYear == 0){
						this.getModel().setValue("endyear",0,currentIndex);
						this.getView().showTipNotification(ResManager.loadKDString("请依次填写截止年数。", "AccrualAgingEdit_1", "fi-tac", new Object[0]));
						break;
					}
					// 非（年以上）且当前截止年数不大于上一行的截止年数时，恢复原值并给出提示
					if (!isdaymore && endYear <= startYear){
						// Unless open-ended, end years must rise strictly: previous 2 and new 2
						// restores oldValue, and the break skips the end-day update.
						this.getModel().setValue("endyear",oldValue,currentIndex);
						this.getView().showTipNotification(ResManager.loadKDString("输入的截止年数应大于上一行截止年数。", "AccrualAgingEdit_2", "fi-tac", new Object[0]));
						break;
					}
				}
				// 下一行非（年以上）且截止年数不大于当前行时，下一行截止年数设为当前行加一
				if (nextRowIndex < entryCount){
					int nextYear = (int) this.getModel().getValue("endyear", nextRowIndex);
					boolean nextIsdaymore = (boolean) this.getModel().getValue("isdaymore", nextRowIndex);
					// Keeps the next row ahead: if this row becomes 4 and the next holds 3, the
					// next becomes 5; an open-ended next row is left as is.
					if (!nextIsdaymore && endYear >= nextYear){
						this.getModel().setValue("endyear",endYear + 1,nextRowIndex);
					}
				}
				// 截止年数不为 0，处理截止天数
				this.getModel().setValue("endday", daysOfYear * endYear, currentIndex);
				break;
			default:
				break;
		}

		// The breaks above only leave the switch, so the section text is rebuilt after every grid
		// edit.
		settingSection(currentIndex);

	}

	/**
	 * 设置区间列的值
	 * 按年分组：首行为 0-截止年数，其余行为 上一行截止年数-截止年数，年以上时为 ≥上一行截止年数
	 * 按天分组：起始天数-截止天数，天以上时为 ≥起始天数
	 *
	 * @param currentIndex 当前行号
	 */
	private void settingSection(int currentIndex) {

		int daysOfYear = (int) this.getModel().getValue("daysofyear");
		String groupBasis = (String) this.getModel().getValue("groupbasis");
		boolean isdaymore = (boolean) this.getModel().getValue("isdaymore",currentIndex);
		int startday = (int) this.getModel().getValue("startday", currentIndex);
		int endday = (int) this.getModel().getValue("endday", currentIndex);
		int endYear = (int) this.getModel().getValue("endyear",currentIndex);

		// 设置区间的值
		String section = "";
		// Year basis: row 0 shows "0-N" only once its end day is non-zero, later rows stay blank
		// while the previous end year is 0, e.g. previous 1 and current 3 give "1-3", or "≥1" when
		// open-ended.
		if ("1".equals(groupBasis)){
			if (currentIndex == 0){
				// 截止天数不为 0 时
				if (endday != 0){
					section = "0-" + endYear;
				}
			}else {
				int lastEndYear = (int) this.getModel().getValue("endyear",currentIndex - 1);
				if (lastEndYear != 0){
					if (isdaymore){
						section = "≥" + lastEndYear;
					}else if (endYear != 0){
						section = (lastEndYear + "-" + endYear);
					}
				}
			}
		}else {
			// Day basis: start 31 and end 60 give "31-60"; open-ended with start 61 gives "≥61"; a
			// zero start or end leaves the text empty.
			if (isdaymore){
				if (startday != 0){
					section = "≥" + startday;
				}
			}else {
				if (endday != 0){
					section = (startday + "-" + endday);
				}
			}
		}
		this.getModel().setValue("section", section,currentIndex);

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		String key = op.getOperateKey();
		if ("newentry".equals(key)){
			// 最后一行已打开（天以上/年以上）开关时，不允许再新增行
			int entryCount = this.getModel().getEntryRowCount("entry");
			if (entryCount == 0){
				return;
			}
			boolean isDaymore = (boolean) this.getModel().getValue("isdaymore",entryCount - 1);
			if (isDaymore){
				String isdaymoreCaption = "1".equals(this.getModel().getValue("groupbasis")) ?
						ResManager.loadKDString("年以上", "AccrualAgingEdit_3", "fi-tac", new Object[0]) :
						ResManager.loadKDString("天以上", "AccrualAgingEdit_4", "fi-tac", new Object[0]);
				// Throwing aborts the add, so an open-ended row can only be the last one; the
				// wording in the message follows the group basis.
				throw new KDBizException(String.format(ResManager.loadKDString("打开%s开关的行必须是最后一行。", "AccrualAgingEdit_5", "fi-tac", new Object[0]),isdaymoreCaption));
			}
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

		String key = args.getOperateKey();
		args.getOperationResult();

		if ("newentry".equals(key)){

			int entryCount = this.getModel().getEntryRowCount("entry");
			// The new row is read as the last one and continues from the row above, e.g. previous
			// end 90 gives start 91; with a single row or a previous end of 0 its start is left
			// unchanged.
			if (entryCount != 1){
				int lastRowEndday = (int) this.getModel().getValue("endday", entryCount - 2);
				if (lastRowEndday != 0){
					this.getModel().setValue("startday",lastRowEndday + 1,entryCount - 1);
				}
			}

			entryCellEnable();

		}

		if ("deleteentry".equals(key)){
			entryCellEnable();
		}

	}

	/**
	 * 调整（天以上）、起始天数单元格是否可编辑，避免出错
	 * 1、表体只有一行时，按年分组则（天以上）和起始天数不可编辑，否则可编辑
	 * 2、表体有两行以上时，首行起始天数可编辑，其余行起始天数不可编辑
	 * 3、（天以上）列，只有最后一行可以选择天以上，其它行不可选择
	 */
	private void entryCellEnable(){

		int entryCount = this.getModel().getEntryRowCount("entry");
		if (entryCount == 0){
			return;
		}

		// A lone row under year grouping has its start and open-ended switch locked; under any
		// other basis both stay editable.
		if (entryCount == 1){
			// 按年分组时，第一行天以上和起始天数不可编辑
			boolean groupByYear = "1".equals(this.getModel().getValue("groupbasis"));
			this.getView().setEnable(!groupByYear,0,"isdaymore","startday");
		}else {
			// 表体第一行（天以上）列不可编辑，起始天数可编辑
			this.getView().setEnable(false,0,"isdaymore");
			this.getView().setEnable(true,0,"startday");

			// 中间行（天以上）和起始天数都不可编辑
			for (int i = 1; i < entryCount - 1; i++) {
				// Middle rows take their start from the row above, and only the last row may be
				// open-ended, which matches the check in beforeDoOperation.
				this.getView().setEnable(false,i,"isdaymore","startday");
			}

			// 最后一行（天以上）可编辑，起始天数不可编辑
			this.getView().setEnable(true,entryCount - 1,"isdaymore");
			this.getView().setEnable(false,entryCount - 1,"startday");
		}

	}

	/**
	 * 设置“区间”、“天以上”列的标题，按年或按天分组显示不同标题
	 */
	private void settingSectionCaption(){

		TextEdit section = this.getView().getControl("section");
		FieldEdit isdaymore = this.getView().getControl("isdaymore");

		String groupBasis = (String) this.getModel().getValue("groupbasis");
		// Basis "1" gives year wording for both captions; any other value, null included, gives
		// day wording.
		if ("1".equals(groupBasis)){
			section.setCaption(new LocaleString(ResManager.loadKDString("区间（年）", "AccrualAgingEdit_6", "fi-tac", new Object[0])));
			isdaymore.setCaption(new LocaleString(ResManager.loadKDString("年以上", "AccrualAgingEdit_3", "fi-tac", new Object[0])));
		}else {
			section.setCaption(new LocaleString(ResManager.loadKDString("区间（天）", "AccrualAgingEdit_7", "fi-tac", new Object[0])));
			isdaymore.setCaption(new LocaleString(ResManager.loadKDString("天以上", "AccrualAgingEdit_4", "fi-tac", new Object[0])));
		}

	}


}
