// Stand-in for the host platform (kd.bos API): the host's clock, which filters read for "today" and the like.
package kd.bos.service;

import java.util.Date;

public interface ITimeService {

    Date getCurrentSystemTime();
}
