// Stand-in for the host platform (kd.bos API): parts of cache keys.
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {

    private CacheKeyUtil() {
    }

    /** the account of the current request (the stand-in's one database when no request is running) */
    public static String getAcctId() {
        RequestContext ctx = RequestContext.peek();
        if (ctx == null || ctx.getAccountId() == null) {
            return RequestContext.DEFAULT_ACCOUNT_ID;
        }
        return ctx.getAccountId();
    }
}
