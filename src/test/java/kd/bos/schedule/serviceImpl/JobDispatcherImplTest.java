package kd.bos.schedule.serviceImpl;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.zk.ActiveKeyValueStore;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JobDispatcherImplTest {
    static final ZoneId SHANGHAI = ZoneId.of("Asia/Shanghai");
    final JobDispatcherImpl dispatcher = new JobDispatcherImpl();

    @BeforeAll
    static void startZk() throws Exception {
        System.setProperty("Schedule.zk.server", new TestingServer().getConnectString());
    }

    static Date at(String time) {
        return Date.from(LocalDateTime.parse(time).atZone(SHANGHAI).toInstant());
    }

    static PlanInfo plan(String cron, Date start, Date end) {
        PlanInfo plan = new PlanInfo();
        plan.setCronExpression(cron);
        plan.setStartTime(start);
        plan.setEndTime(end);
        plan.setTimeZoneId(1L);
        return plan;
    }

    @Test
    void dispatchStampsTenantAndJobId() {
        RequestContext.get().setTenantId("t1");
        JobInfo job = new JobInfo();
        job.setTenantId("other");
        TaskInfo task = dispatcher.queryTask(dispatcher.dispatch(job));
        assertEquals("t1", task.getTenantId());
        assertEquals(TaskInfo.SCHEDULED, task.getStatus());
        assertEquals(job.getId(), task.getJobId());
        job.setId("kept");
        assertNotEquals(task.getId(), dispatcher.dispatch(job));
        assertEquals("kept", job.getId());
    }

    @Test
    void dispatchStoredJob() {
        String jobId = dispatcher.createJob(new JobInfo());
        assertEquals(jobId, dispatcher.queryTask(dispatcher.dispatch(jobId)).getJobId());
        int tasks = ActiveKeyValueStore.create().getChildren("/schedule/task").size();
        assertNull(dispatcher.dispatch("no-such-job"));
        assertEquals(tasks, ActiveKeyValueStore.create().getChildren("/schedule/task").size());
    }

    @Test
    void jobsAndPlans() {
        String jobId = dispatcher.createJob(new JobInfo());
        PlanInfo plan = plan("0 0 12 * * ?", null, null);
        plan.setJobId(jobId);
        String planId = dispatcher.createPlan(plan);
        assertTrue(dispatcher.isExistJob(jobId) && dispatcher.isExistPlan(planId));
        assertEquals(Set.of(planId), dispatcher.getScheduleIdByJob(jobId));
        assertTrue(dispatcher.deletePlan(planId));
        assertFalse(dispatcher.deletePlan(planId) || dispatcher.isExistPlan(planId));
        assertEquals(Set.of(), dispatcher.getScheduleIdByJob(jobId));
        assertTrue(dispatcher.deleteJob(jobId));
        assertFalse(dispatcher.isExistJob(jobId));
    }

    @Test
    void taskStatusAndBatch() {
        List<String> taskIds = dispatcher.dispatchBatch(new JobInfo[]{new JobInfo(), new JobInfo()}).getTaskIds();
        dispatcher.stopTask(taskIds.get(0));
        dispatcher.resetReadyTask(taskIds.get(1));
        List<TaskInfo> tasks = dispatcher.queryTask(List.of(taskIds.get(0), "unknown", taskIds.get(1)));
        assertEquals(TaskInfo.STOPPED, tasks.get(0).getStatus());
        assertEquals(TaskInfo.READY, tasks.get(1).getStatus());
        dispatcher.reScheduledTask(taskIds.get(0));
        assertEquals(TaskInfo.SCHEDULED, dispatcher.queryTask(taskIds.get(0)).getStatus());
        assertThrows(KDException.class, () -> dispatcher.stopTask("unknown"));
    }

    @Test
    void runTimesWithinStartAndEnd() {
        String[] plans = {dispatcher.createPlan(plan("0 0 12 * * ?", at("2030-01-01T12:00"), at("2030-01-03T23:00"))),
                dispatcher.createPlan(plan("0 0 12 * * ?", null, at("2020-01-01T00:00"))), "unknown"};
        assertArrayEquals(new ZonedDateTime[]{ZonedDateTime.of(2030, 1, 1, 12, 0, 0, 0, SHANGHAI), null, null},
                dispatcher.nextExecuteTime(plans));
        assertEquals(2, dispatcher.timelistOfExecute(plans, at("2030-01-02T12:00")).get(0).length);
        assertArrayEquals(new int[]{3, 0, 0}, dispatcher.countNumOfExecute(plans, at("2031-01-01T00:00")));
    }

    @Test
    void planDescriptionsAndTimeZones() {
        String desc = dispatcher.genPlanDesc("0 30 8 * * ?", at("2030-01-01T00:00"), null, 1L, 5);
        assertTrue(desc.contains("2030-01-01 00:00:00 Asia/Shanghai") && desc.contains("5次") && !desc.contains("结束"), desc);
        desc = dispatcher.genPlanDescByWorkDay("0 30 8 * * ?", new Date(), at("2030-02-01T00:00"), 2L, 0, 7L);
        assertTrue(desc.contains("2030-01-31 16:00:00 UTC") && desc.contains("工作日计划7"), desc);
        assertThrows(KDException.class, () -> dispatcher.genPlanDesc("not a cron", new Date(), null, 1L, 0));
        assertEquals(ZoneId.systemDefault(), dispatcher.getTimeZoneId(null));
        assertEquals(ZoneId.systemDefault(), dispatcher.getTimeZoneId(999L));
    }
}
