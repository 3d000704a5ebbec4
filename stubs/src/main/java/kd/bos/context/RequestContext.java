// Stand-in for the host platform (kd.bos API): the context of the running request - current user, org,
// trace id, account and language. Each thread sees its own context once one is set; a thread that has none
// sees the process default, which is the context last set by a thread outside the stand-in's pools (the host
// sets one at boot). ThreadPools and JobClient run their work under a copy of the submitting context.
package kd.bos.context;

import java.io.Serializable;
import java.util.UUID;
import java.util.concurrent.Callable;

import kd.bos.lang.Lang;

public class RequestContext implements Serializable {

    private static final long serialVersionUID = 1L;

    /** the account (data centre) of the stand-in: its one in-memory database */
    public static final String DEFAULT_ACCOUNT_ID = "tac";

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> CARRIED = new ThreadLocal<>();
    private static volatile RequestContext processDefault;

    private long currUserId;
    private long orgId;
    private String traceId;
    private String accountId = DEFAULT_ACCOUNT_ID;
    private Lang lang = Lang.zh_CN;

    /** a new context with a fresh trace id and no user or org yet */
    public RequestContext() {
        this.traceId = newTraceId();
    }

    /** the current thread's context, else the process default; fails when the host has set none */
    public static RequestContext get() {
        RequestContext ctx = peek();
        if (ctx == null) {
            throw new IllegalStateException("no request context: the host has not been booted (Host.boot())");
        }
        return ctx;
    }

    /** like get(), but null when no context has been set at all */
    public static RequestContext peek() {
        RequestContext ctx = CURRENT.get();
        return ctx != null ? ctx : processDefault;
    }

    /**
     * Makes the context current on this thread (null clears it). Outside the stand-in's pool work it also
     * becomes the process default, so that threads without their own context act for the same user.
     */
    public static void set(RequestContext ctx) {
        if (ctx == null) {
            CURRENT.remove();
            return;
        }
        CURRENT.set(ctx);
        if (!Boolean.TRUE.equals(CARRIED.get())) {
            processDefault = ctx;
        }
    }

    /**
     * Runs the work with the context current on this thread and restores the thread's previous context
     * afterwards; the process default is left alone. Used by the pools and the scheduler.
     */
    public static <T> T callWith(RequestContext ctx, Callable<T> work) throws Exception {
        RequestContext previous = CURRENT.get();
        Boolean previousCarried = CARRIED.get();
        CARRIED.set(Boolean.TRUE);
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
        try {
            return work.call();
        } finally {
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
            if (previousCarried == null) {
                CARRIED.remove();
            } else {
                CARRIED.set(previousCarried);
            }
        }
    }

    /** a new trace id, as the host gives each request */
    public static String newTraceId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** a copy with the same user, org, trace id, account and language */
    public RequestContext copy() {
        RequestContext copy = new RequestContext();
        copy.currUserId = currUserId;
        copy.orgId = orgId;
        copy.traceId = traceId;
        copy.accountId = accountId;
        copy.lang = lang;
        return copy;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getAccountId() {
        return accountId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    @Override
    public String toString() {
        return "RequestContext{user=" + currUserId + ", org=" + orgId + ", trace=" + traceId + ", account="
                + accountId + ", lang=" + lang + "}";
    }
}
