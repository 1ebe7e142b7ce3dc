package io.v.nutz.todoTask;

/**
 * 待办推送；实现类为 bean todoTaskInterface
 */
public interface TodoTaskInterface {

    /**
     * 由随机串生成本系统的待办 id
     */
    static String createTaskId(String seed) {
        return "proposal_" + seed;
    }

    /** 保存并推送新待办 */
    void pushTask(TodoTask task);

    /** 保存并推送待办的变化（如办结） */
    void updateTask(TodoTask task);
}
