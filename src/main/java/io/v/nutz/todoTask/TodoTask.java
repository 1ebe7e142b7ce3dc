package io.v.nutz.todoTask;

import lombok.Data;
import org.nutz.dao.entity.annotation.*;

import java.io.Serializable;
import java.util.List;

/**
 * 推送到待办网关的待办，本地同时保存一份（按 taskId 读回后更新状态）
 */
@Data
@Table("todo_task")
public class TodoTask implements Serializable {
    @Name
    private String taskId;
    /**
     * A width of 255 lets longer subjects and view URLs fit in their columns.
     */
    @ColDefine(width = 255)
    private String subject;
    /** 发起人登录名 */
    private String initiatorId;
    @ColDefine(width = 255)
    private String pcViewUrl;
    @ColDefine(width = 255)
    private String h5ViewUrl;
    private String bizId;
    private String bizType;
    /** TodoTaskEnum.TaskStatus 的名称 */
    private String status;
    /** yyyy-MM-dd HH:mm:ss */
    private String createTime;
    /** 办理人登录名 */
    private String processorId;

    @Readonly
    private List<Processor> processors;

    /**
     * 待办的处理人
     */
    @Data
    public static class Processor implements Serializable {
        /** 登录名 */
        private String processorId;
    }
}
