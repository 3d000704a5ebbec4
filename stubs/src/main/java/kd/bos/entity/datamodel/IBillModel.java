// Stand-in for the host platform (kd.bos API): the data model of a bill or basedata form.
package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;

public interface IBillModel extends IDataModel {
    MainEntityType getDataEntityType();
}
