// Stand-in for the host platform (kd.bos API): questions about lock holders. The stand-in runs as one
// instance, so only this process's instance id is alive.
package kd.bos.dlock;

import kd.bos.instance.Instance;

public class DLockUtil {

    private DLockUtil() {
    }

    public static boolean isInstanceAlive(String instanceId) {
        return instanceId != null && instanceId.equals(Instance.getInstanceId());
    }
}
