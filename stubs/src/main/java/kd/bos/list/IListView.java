// Stand-in for the host platform (kd.bos API): an opened list as its plug-ins see it.
package kd.bos.list;

import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    ControlFilters getControlFilters();
}
