/* Stand-in for the host platform: the context of the current request (its user). */
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();
    private long currUserId;
    private long orgId;

    /** The data centre of the request; the stand-in has one. */
    public String getAccountId() {
        return "standin";
    }

    /** The org the user works in. */
    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public static RequestContext get() {
        return CONTEXT;
    }

    public static RequestContext getOrCreate() {
        return CONTEXT;
    }

    /** The user's language: the stand-in has one. */
    public kd.bos.lang.Lang getLang() {
        return kd.bos.lang.Lang.zh_CN;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    /** The current user's name (bos_user). */
    public String getUserName() {
        kd.bos.dataentity.entity.DynamicObject user = kd.bos.servicehelper.QueryServiceHelper.queryOne("bos_user", "name",
                new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("id", "=", currUserId) });
        return user == null ? null : user.getString("name");
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
