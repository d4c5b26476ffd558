package kd.bos.schedule.server;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.ObjectFactory;

/**
 * 调度服务，其JobDao读取JobDispatcherProxy存储的作业
 */
public class ScheduleService {
    private static final ScheduleService INSTANCE = new ScheduleService();

    private final ObjectFactory objectFactory = () -> jobId -> {
        JobInfo jobInfo = JobDispatcherProxy.load(JobDispatcherProxy.JOB_PATH, jobId, JobInfo.class);
        return jobInfo == null ? new JobInfo() : jobInfo;
    };

    public static ScheduleService getInstance() {
        return INSTANCE;
    }

    public ObjectFactory getObjectFactory() {
        return objectFactory;
    }
}
