import java.util.Arrays;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.serviceImpl.JobDispatcherImpl;
import kd.bos.schedule.serviceImpl.ServerManagerImpl;

// Does the hosting platform's part: sets the tenant, then calls the services.
public class ScheduleExample {
    public static void main(String[] args) {
        RequestContext.get().setTenantId("example-tenant");
        JobDispatcherImpl dispatcher = new JobDispatcherImpl();
        ServerManagerImpl serverManager = new ServerManagerImpl();
        String jobId = dispatcher.createJob(new JobInfo());
        PlanInfo plan = new PlanInfo();
        plan.setJobId(jobId);
        plan.setCronExpression("0 0/15 9-18 ? * MON-FRI");
        plan.setTimeZoneId(1L);
        String[] plans = {dispatcher.createPlan(plan)};
        System.out.println("plan: " + dispatcher.genPlanDesc(plan.getCronExpression(), new Date(), null, 1L, 0));
        System.out.println("next run: " + Arrays.toString(dispatcher.nextExecuteTime(plans)) + ", runs in a week: "
                + dispatcher.countNumOfExecute(plans, new Date(System.currentTimeMillis() + 7 * 86400000L))[0]);
        String taskId = dispatcher.dispatch(jobId);
        System.out.println("task " + taskId + ": " + dispatcher.queryTask(taskId).getStatus());
        System.out.println("zookeeper: " + serverManager.checkZkConnected().getMessage()
                + ", rabbitMQ: " + serverManager.checkMqConnected().getMessage()
                + ", redis: " + serverManager.checkRedisConnected().getMessage());
        System.out.println("master: " + serverManager.getMasterServerInfo());
        System.out.println("schedule service: " + serverManager.checkScheduleService().getMessage());
    }
}
