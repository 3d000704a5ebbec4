// Stand-in for the host platform (kd.bos API): collects the validators an operation plug-in adds.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs {
    private final List<AbstractValidator> validators = new ArrayList<>();
    /** the rows are handed to the validators by the host, not through these arguments */
    public AddValidatorsEventArgs(DynamicObject[] dataEntities) {
    }

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }

    /** the live list: what the plug-ins add here runs after the operation's own checks */
    public List<AbstractValidator> getValidators() {
        return validators;
    }
}
