package kd.bos.schedule.api;

/**
 * 集群内服务器管理接口
 */
public interface ServerManager {
}
