/* Stand-in for the host platform: a message of the message centre. */
package kd.bos.workflow.engine.msg.info;

import java.util.Date;
import java.util.List;

/**
 * Holds a message's fields; MessageCenterServiceHelper saves the receivers, sender, title,
 * content, entity number, business data id and both content addresses, but never stores type, send
 * time, tag or pubaccNumber.
 */
public class MessageInfo {
    private String type;
    private String title;
    private String content;
    private List<Long> userIds;
    private Long senderId;
    private Date sendTime;
    private String entityNumber;
    private Long bizDataId;
    private String tag;
    private String contentUrl;
    private String mobContentUrl;
    private String pubaccNumber;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public List<Long> getUserIds() { return userIds; }
    public void setUserIds(List<Long> userIds) { this.userIds = userIds; }
    public Long getSenderId() { return senderId; }
    public void setSenderId(Long senderId) { this.senderId = senderId; }
    public Date getSendTime() { return sendTime; }
    public void setSendTime(Date sendTime) { this.sendTime = sendTime; }
    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public Long getBizDataId() { return bizDataId; }
    public void setBizDataId(Long bizDataId) { this.bizDataId = bizDataId; }
    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }
    public String getContentUrl() { return contentUrl; }
    public void setContentUrl(String contentUrl) { this.contentUrl = contentUrl; }
    public String getMobContentUrl() { return mobContentUrl; }
    public void setMobContentUrl(String mobContentUrl) { this.mobContentUrl = mobContentUrl; }
    public String getPubaccNumber() { return pubaccNumber; }
    public void setPubaccNumber(String pubaccNumber) { this.pubaccNumber = pubaccNumber; }
}
