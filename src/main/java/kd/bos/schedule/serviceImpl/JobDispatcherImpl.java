/*
 * Submits scheduled jobs and manages plans, tasks and schedule queries by delegating each call to
 * a new JobDispatcherProxy, keeping no state between calls. Only single-job dispatch does work of
 * its own. It stamps the job with a newly generated global task id and the current request's
 * tenant, fills in a job id from the T_SCH_JOB sequence when none is set, and then forwards the
 * job. The id-based dispatch first loads the job through the schedule service's JobDao and then
 * takes the same path, so both return the task id for that run.
 */
package kd.bos.schedule.serviceImpl;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.JobDispatchBatchResult;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.schedule.server.ScheduleService;
import kd.bos.schedule.zk.ActiveKeyValueStore;

/**
 * 任务分发实现类
 */
public class JobDispatcherImpl implements JobDispatcher {
    /**
     * 日志
     */
    private static final Log log = LogFactory.getLog(JobDispatcherImpl.class);

    /**
     * 分发作业
     */
    @Override
    public String dispatch(JobInfo jobInfo) throws KDException {
        // A new global id is generated on every call, so dispatching the same JobInfo twice yields
        // two different task ids. The JobInfo passed in is changed in place before it is
        // forwarded.
        String taskId = String.valueOf(DB.genGlobalLongId());
        jobInfo.setTaskId(taskId);
        // The tenant is taken from RequestContext.get() at call time and replaces any tenant
        // already set on the job.
        jobInfo.setTenantId(RequestContext.get().getTenantId());
        // An existing job id is kept. Only a blank or null id gets a fresh value from the
        // T_SCH_JOB sequence, so the proxy always receives a job with an id.
        if (StringUtils.isBlank(jobInfo.getId())) {
            long jobId = DB.genLongId("T_SCH_JOB");
            jobInfo.setId(String.valueOf(jobId));
        }
        log.info("Schedule***job-dispatcher-微服务分发消息：" + jobInfo.getTaskId());
        JobDispatcher jobDispatcher = new JobDispatcherProxy();
        jobDispatcher.dispatch(jobInfo);
        // The returned value is the task id generated above. Whatever the proxy's dispatch returns
        // is discarded.
        return taskId;
    }

    /**
     * 根据作业ID加载作业并分发，作业不存在时返回null
     */
    public String dispatch(String jobId) throws KDException {
        // Looks the job up through the JobDao supplied by the schedule service's object factory.
        ObjectFactory of = ScheduleService.getInstance().getObjectFactory();
        JobDao jobDao = of.getJobDao();
        JobInfo jobInfo = jobDao.get(jobId);
        // A loaded JobInfo without an id is taken to mean no job exists for jobId. In that case
        // null is returned, and no task id is generated and nothing is dispatched.
        if (jobInfo.getId() == null) return null;
        return dispatch(jobInfo);
    }

    /**
     * This and the remaining methods forward their arguments unchanged to a new JobDispatcherProxy
     * per call, so results and exceptions come straight from the proxy.
     */
    public void stopTask(String taskId) {
        JobDispatcherProxy proxy = new JobDispatcherProxy();
        proxy.stopTask(taskId);
    }

    public String createJob(JobInfo jobInfo) {
        JobDispatcherProxy proxy = new JobDispatcherProxy();
        return proxy.createJob(jobInfo);
    }

    public boolean isExistPlan(String scheduleId) {
        JobDispatcherProxy proxy = new JobDispatcherProxy();
        return proxy.isExistPlan(scheduleId);
    }

    public boolean isExistJob(String jobId) {
        JobDispatcherProxy proxy = new JobDispatcherProxy();
        return proxy.isExistJob(jobId);
    }

    public String createPlan(PlanInfo planInfo) {
        JobDispatcherProxy proxy = new JobDispatcherProxy();
        return proxy.createPlan(planInfo);
    }

    private ActiveKeyValueStore getZkStore() {
        return ActiveKeyValueStore.create();
    }

    public TaskInfo queryTask(String taskId) {
        JobDispatcherProxy proxy = new JobDispatcherProxy();
        return proxy.queryTask(taskId);
    }

    public int[] countNumOfExecute(String[] scheduleArray, Date endDate) {
        JobDispatcherProxy proxy = new JobDispatcherProxy();
        return proxy.countNumOfExecute(scheduleArray, endDate);
    }

    public List<ZonedDateTime[]> timelistOfExecute(String[] scheduleArray, Date endDate) {
        JobDispatcherProxy proxy = new JobDispatcherProxy();
        return proxy.timelistOfExecute(scheduleArray, endDate);
    }

    public ZonedDateTime[] nextExecuteTime(String[] scheduleArray) {
        JobDispatcherProxy proxy = new JobDispatcherProxy();
        return proxy.nextExecuteTime(scheduleArray);
    }

    public boolean deletePlan(String scheduleId) {
        JobDispatcherProxy proxy = new JobDispatcherProxy();
        return proxy.deletePlan(scheduleId);
    }

    public boolean deleteJob(String jobId) {
        JobDispatcherProxy proxy = new JobDispatcherProxy();
        return proxy.deleteJob(jobId);
    }

    public List<TaskInfo> queryTask(List<String> taskIds) {
        JobDispatcherProxy proxy = new JobDispatcherProxy();
        return proxy.queryTask(taskIds);
    }

    public void resetReadyTask(String taskId) {
        JobDispatcherProxy proxy = new JobDispatcherProxy();
        proxy.resetReadyTask(taskId);
    }

    public void reScheduledTask(String taskId) {
        JobDispatcherProxy proxy = new JobDispatcherProxy();
        proxy.reScheduledTask(taskId);
    }

    /**
     * Batch dispatch goes straight to the proxy, so unlike the single-job path, no task id, tenant
     * or job id is filled in here.
     */
    public JobDispatchBatchResult dispatchBatch(JobInfo[] jobArray) throws KDException {
        JobDispatcherProxy proxy = new JobDispatcherProxy();
        return proxy.dispatchBatch(jobArray);
    }

    public Set<String> getScheduleIdByJob(String jobId) {
        JobDispatcherProxy proxy = new JobDispatcherProxy();
        return proxy.getScheduleIdByJob(jobId);
    }

    public String genPlanDesc(String cron, Date oriStartTime, Date endTime, long timeZoneId, int numTimes) {
        JobDispatcherProxy proxy = new JobDispatcherProxy();
        return proxy.genPlanDesc(cron, oriStartTime, endTime, timeZoneId, numTimes);
    }

    public String genPlanDescByWorkDay(String cron, Date oriStartTime, Date endTime, long timeZoneId, int numTimes, Long workdayschId) {
        JobDispatcherProxy proxy = new JobDispatcherProxy();
        return proxy.genPlanDescByWorkDay(cron, oriStartTime, endTime, timeZoneId, numTimes, workdayschId);
    }

    public ZoneId getTimeZoneId(Long timeZoneId) {
        JobDispatcherProxy proxy = new JobDispatcherProxy();
        return proxy.getTimeZoneId(timeZoneId);
    }
}
