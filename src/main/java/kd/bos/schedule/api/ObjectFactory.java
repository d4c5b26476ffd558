package kd.bos.schedule.api;

public interface ObjectFactory {
    JobDao getJobDao();
}
