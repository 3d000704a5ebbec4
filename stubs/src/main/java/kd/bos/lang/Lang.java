// Stand-in for the host platform (kd.bos API): the languages a request can run in.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN,
    en_US;

    /** the language of the current request (the stand-in's texts are those the plug-ins carry: zh_CN) */
    public static Lang get() {
        RequestContext ctx = RequestContext.peek();
        return ctx == null || ctx.getLang() == null ? zh_CN : ctx.getLang();
    }
}
