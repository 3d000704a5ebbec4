// Stand-in for the host platform (kd.bos API): the identity of this running instance (one per process).
package kd.bos.instance;

import java.util.UUID;

public class Instance {

    private static final String INSTANCE_ID = "instance-" + ProcessHandle.current().pid() + "-"
            + UUID.randomUUID().toString().substring(0, 8);

    private Instance() {
    }

    public static String getInstanceId() {
        return INSTANCE_ID;
    }
}
