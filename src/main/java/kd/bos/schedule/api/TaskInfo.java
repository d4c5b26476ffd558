package kd.bos.schedule.api;

/**
 * 任务，即作业的一次分发
 */
public class TaskInfo {
    public static final String SCHEDULED = "SCHEDULED";
    public static final String READY = "READY";
    public static final String STOPPED = "STOPPED";

    private String id;
    private String jobId;
    private String tenantId;
    private String status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
