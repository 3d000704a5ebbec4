/*
 * Adds BookDeleteValidator to the delete operation on account books and loads org, booktype and
 * finish onto the entities being deleted.
 */
package kd.fi.tac.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.tac.opplugin.validator.BookDeleteValidator;

public class BookDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new BookDeleteValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> props = e.getFieldKeys();
        props.add("org");
        props.add("booktype");
        props.add("finish");
    }

}
