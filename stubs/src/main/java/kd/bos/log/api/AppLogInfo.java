/* Stand-in for the host platform: one entry of the application log. */
package kd.bos.log.api;

import java.util.Date;

/**
 * Holds the fields of one log entry with plain getters and setters, and nothing is checked or
 * filled in.
 */
public class AppLogInfo {
    private String bizObjID;
    private Long orgID;
    private String opName;
    private String opDescription;
    private Long userID;
    private Date opTime;

    public String getBizObjID() {
        return bizObjID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public Long getOrgID() {
        return orgID;
    }

    public void setOrgID(Long orgID) {
        this.orgID = orgID;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getOpDescription() {
        return opDescription;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    public Long getUserID() {
        return userID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public Date getOpTime() {
        return opTime;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }
}
