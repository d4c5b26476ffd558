package kd.bos.schedule.server;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.JobDispatchBatchResult;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.zk.ActiveKeyValueStore;

import com.cronutils.descriptor.CronDescriptor;
import com.cronutils.model.Cron;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

/**
 * 作业、计划和任务以JSON存于集群存储，计划的执行时间由cron计算
 */
public class JobDispatcherProxy implements JobDispatcher {
    static final String JOB_PATH = "/schedule/job";
    private static final String PLAN_PATH = "/schedule/plan";
    private static final String TASK_PATH = "/schedule/task";
    private static final String BUNDLE = "mservice-schedule";

    private static final CronParser PARSER = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss VV");
    private static final ResourceBundle TIME_ZONES = ResourceBundle.getBundle("schedule-timezone");

    static <T> T load(String path, String id, Class<T> type) {
        String json = ActiveKeyValueStore.create().read(path + "/" + id, null);
        return json == null ? null : SerializationUtils.fromJsonString(json, type);
    }

    private static void save(String path, String id, Object value) {
        ActiveKeyValueStore.create().write(path + "/" + id, SerializationUtils.toJsonString(value));
    }

    private static boolean remove(String path, String id) {
        ActiveKeyValueStore store = ActiveKeyValueStore.create();
        boolean existed = store.read(path + "/" + id, null) != null;
        if (existed) {
            store.delete(path + "/" + id);
        }
        return existed;
    }

    @Override
    public String dispatch(JobInfo jobInfo) throws KDException {
        if (StringUtils.isBlank(jobInfo.getTaskId())) {
            jobInfo.setTaskId(String.valueOf(DB.genGlobalLongId()));
        }
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setId(jobInfo.getTaskId());
        taskInfo.setJobId(jobInfo.getId());
        taskInfo.setTenantId(jobInfo.getTenantId());
        taskInfo.setStatus(TaskInfo.SCHEDULED);
        save(TASK_PATH, taskInfo.getId(), taskInfo);
        return taskInfo.getId();
    }

    public JobDispatchBatchResult dispatchBatch(JobInfo[] jobArray) throws KDException {
        return new JobDispatchBatchResult(Arrays.stream(jobArray).map(this::dispatch).collect(Collectors.toList()));
    }

    public String createJob(JobInfo jobInfo) {
        if (StringUtils.isBlank(jobInfo.getId())) {
            jobInfo.setId(String.valueOf(DB.genLongId("T_SCH_JOB")));
        }
        save(JOB_PATH, jobInfo.getId(), jobInfo);
        return jobInfo.getId();
    }

    public boolean isExistJob(String jobId) {
        return load(JOB_PATH, jobId, JobInfo.class) != null;
    }

    public boolean deleteJob(String jobId) {
        return remove(JOB_PATH, jobId);
    }

    public String createPlan(PlanInfo planInfo) {
        if (StringUtils.isBlank(planInfo.getId())) {
            planInfo.setId(String.valueOf(DB.genLongId("T_SCH_SCHEDULE")));
        }
        save(PLAN_PATH, planInfo.getId(), planInfo);
        return planInfo.getId();
    }

    public boolean isExistPlan(String scheduleId) {
        return load(PLAN_PATH, scheduleId, PlanInfo.class) != null;
    }

    public boolean deletePlan(String scheduleId) {
        return remove(PLAN_PATH, scheduleId);
    }

    public Set<String> getScheduleIdByJob(String jobId) {
        return ActiveKeyValueStore.create().getChildrenData(PLAN_PATH, null).values().stream()
                .map(json -> SerializationUtils.fromJsonString(json, PlanInfo.class))
                .filter(plan -> plan != null && jobId.equals(plan.getJobId()))
                .map(PlanInfo::getId).collect(Collectors.toSet());
    }

    public TaskInfo queryTask(String taskId) {
        return load(TASK_PATH, taskId, TaskInfo.class);
    }

    public List<TaskInfo> queryTask(List<String> taskIds) {
        return taskIds.stream().map(this::queryTask).filter(Objects::nonNull).collect(Collectors.toList());
    }

    private void setStatus(String taskId, String status) {
        TaskInfo taskInfo = queryTask(taskId);
        if (taskInfo == null) {
            throw new KDException(BosRes.get(BUNDLE, "JobDispatcherProxy_0", "任务不存在：") + taskId);
        }
        taskInfo.setStatus(status);
        save(TASK_PATH, taskId, taskInfo);
    }

    public void stopTask(String taskId) {
        setStatus(taskId, TaskInfo.STOPPED);
    }

    public void resetReadyTask(String taskId) {
        setStatus(taskId, TaskInfo.READY);
    }

    public void reScheduledTask(String taskId) {
        setStatus(taskId, TaskInfo.SCHEDULED);
    }

    private static Cron parse(String cron) {
        try {
            return PARSER.parse(cron);
        } catch (RuntimeException e) {
            throw new KDException(BosRes.get(BUNDLE, "JobDispatcherProxy_1", "cron表达式不正确：") + cron);
        }
    }

    /**
     * 计划从现在（或其开始时间）起、至endDate与其结束时间为止的执行时间，最多limit个
     */
    private List<ZonedDateTime> runs(String scheduleId, Date endDate, int limit) {
        List<ZonedDateTime> runs = new ArrayList<>();
        PlanInfo plan = load(PLAN_PATH, scheduleId, PlanInfo.class);
        if (plan == null) {
            return runs;
        }
        ZoneId zone = getTimeZoneId(plan.getTimeZoneId());
        Instant from = Instant.now();
        if (plan.getStartTime() != null && plan.getStartTime().toInstant().isAfter(from)) {
            from = plan.getStartTime().toInstant().minusNanos(1);
        }
        Instant end = plan.getEndTime() == null ? Instant.MAX : plan.getEndTime().toInstant();
        if (endDate != null && endDate.toInstant().isBefore(end)) {
            end = endDate.toInstant();
        }
        ExecutionTime executionTime = ExecutionTime.forCron(parse(plan.getCronExpression()));
        ZonedDateTime next = from.atZone(zone);
        while (runs.size() < limit && (next = executionTime.nextExecution(next).orElse(null)) != null
                && !next.toInstant().isAfter(end)) {
            runs.add(next);
        }
        return runs;
    }

    public ZonedDateTime[] nextExecuteTime(String[] scheduleArray) {
        return Arrays.stream(scheduleArray).map(id -> runs(id, null, 1).stream().findFirst().orElse(null))
                .toArray(ZonedDateTime[]::new);
    }

    public List<ZonedDateTime[]> timelistOfExecute(String[] scheduleArray, Date endDate) {
        return Arrays.stream(scheduleArray).map(id -> runs(id, endDate, Integer.MAX_VALUE).toArray(new ZonedDateTime[0]))
                .collect(Collectors.toList());
    }

    public int[] countNumOfExecute(String[] scheduleArray, Date endDate) {
        return Arrays.stream(scheduleArray).mapToInt(id -> runs(id, endDate, Integer.MAX_VALUE).size()).toArray();
    }

    public String genPlanDesc(String cron, Date oriStartTime, Date endTime, long timeZoneId, int numTimes) {
        ZoneId zone = getTimeZoneId(timeZoneId);
        StringBuilder desc = new StringBuilder(CronDescriptor.instance(Locale.CHINESE).describe(parse(cron)));
        desc.append(BosRes.get(BUNDLE, "JobDispatcherProxy_2", "，开始时间：")).append(TIME_FORMAT.format(oriStartTime.toInstant().atZone(zone)));
        if (endTime != null) {
            desc.append(BosRes.get(BUNDLE, "JobDispatcherProxy_3", "，结束时间：")).append(TIME_FORMAT.format(endTime.toInstant().atZone(zone)));
        }
        if (numTimes > 0) {
            desc.append(String.format(BosRes.get(BUNDLE, "JobDispatcherProxy_4", "，执行%d次"), numTimes));
        }
        return desc.toString();
    }

    public String genPlanDescByWorkDay(String cron, Date oriStartTime, Date endTime, long timeZoneId, int numTimes, Long workdayschId) {
        return genPlanDesc(cron, oriStartTime, endTime, timeZoneId, numTimes)
                + String.format(BosRes.get(BUNDLE, "JobDispatcherProxy_5", "，仅在工作日计划%s的工作日执行"), workdayschId);
    }

    public ZoneId getTimeZoneId(Long timeZoneId) {
        String key = String.valueOf(timeZoneId);
        return TIME_ZONES.containsKey(key) ? ZoneId.of(TIME_ZONES.getString(key)) : ZoneId.systemDefault();
    }
}
