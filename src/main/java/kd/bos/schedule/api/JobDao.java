package kd.bos.schedule.api;

public interface JobDao {
    /**
     * 作业不存在时返回id为null的JobInfo
     */
    JobInfo get(String jobId);
}
