// Stand-in for the host platform (kd.bos API): permission checks. Sign-in and permission are not rebuilt
// in the stand-in: every user holds every permission on every organisation.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    /** 1 when the user holds the permission item on the entity for the dimension (here always), 0 otherwise */
    public static int checkPermission(Long userId, String dimType, Long dimId, String appId, String entityNum,
                                      String permItemId) {
        return 1;
    }

    /** the organisations where the user holds the permission item: all of them */
    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityNum, String permItemId) {
        return new HasPermOrgResult(true, new ArrayList<>());
    }
}
