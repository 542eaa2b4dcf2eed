/* Stand-in for the host platform: the message centre; a message sent is a row of wf_msg_message for each receiver. */
package kd.bos.servicehelper.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * Saves one wf_msg_message row for each receiver; returns the id of the last row saved, or null
 * when there are no receivers.
 */
public class MessageCenterServiceHelper {
    public static Long sendMessage(MessageInfo message) {
        Long id = null;
        for (Long receiver : message.getUserIds()) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("wf_msg_message");
            row.set("receiver", receiver);
            row.set("sender", message.getSenderId());
            row.set("title", message.getTitle());
            row.set("content", message.getContent());
            row.set("entitynumber", message.getEntityNumber());
            row.set("bizdataid", message.getBizDataId());
            row.set("contenturl", message.getContentUrl());
            row.set("mobcontenturl", message.getMobContentUrl());
            id = SaveServiceHelper.save(new DynamicObject[] { row })[0].getLong("id");
        }
        return id;
    }
}
