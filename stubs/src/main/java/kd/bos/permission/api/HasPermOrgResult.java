// Stand-in for the host platform (kd.bos API): the organisations a user holds a permission on - all of
// them, or the listed ones.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

public class HasPermOrgResult {
    private final boolean allOrgs;
    private final List<Long> orgIds;

    public HasPermOrgResult(boolean allOrgs, List<Long> orgIds) {
        this.allOrgs = allOrgs;
        this.orgIds = orgIds == null ? new ArrayList<>() : new ArrayList<>(orgIds);
    }

    public boolean hasAllOrgPerm() {
        return allOrgs;
    }

    /** the permitted organisations when not all are (empty when hasAllOrgPerm) */
    public List<Long> getHasPermOrgs() {
        return orgIds;
    }
}
