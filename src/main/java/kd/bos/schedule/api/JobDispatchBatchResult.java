package kd.bos.schedule.api;

import java.util.List;

/**
 * 批量分发结果：按作业顺序的任务ID
 */
public class JobDispatchBatchResult {
    private final List<String> taskIds;

    public JobDispatchBatchResult(List<String> taskIds) {
        this.taskIds = taskIds;
    }

    public List<String> getTaskIds() {
        return taskIds;
    }
}
