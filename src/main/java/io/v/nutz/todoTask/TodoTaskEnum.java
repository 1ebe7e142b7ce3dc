package io.v.nutz.todoTask;

public class TodoTaskEnum {

    /** 待办状态 */
    public enum TaskStatus {
        ACTIVE, COMPLETE
    }
}
