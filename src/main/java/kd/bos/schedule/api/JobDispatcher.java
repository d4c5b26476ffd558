package kd.bos.schedule.api;

import kd.bos.exception.KDException;

/**
 * 作业分发接口
 */
public interface JobDispatcher {
    String dispatch(JobInfo jobInfo) throws KDException;
}
