// Stand-in for the platform's message centre service, written for this project's callers; not the platform itself.
package kd.bos.servicehelper.workflow;

import java.util.Date;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * A sent message is kept as a row of wf_msg_message (its receivers as a JSON array of user ids).
 */
public class MessageCenterServiceHelper {

    /** Sends the message; returns its id. */
    public static Long sendMessage(MessageInfo message) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("wf_msg_message");
        row.set("type", message.getType());
        row.set("title", message.getTitle());
        row.set("content", message.getContent());
        row.set("receivers", JSON.toJSONString(message.getUserIds()));
        row.set("sender", message.getSenderId());
        row.set("entitynumber", message.getEntityNumber());
        row.set("bizdataid", message.getBizDataId());
        row.set("contenturl", message.getContentUrl());
        row.set("sendtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {row});
        return row.getLong("id");
    }
}
