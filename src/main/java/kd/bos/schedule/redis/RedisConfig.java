package kd.bos.schedule.redis;

import kd.bos.schedule.zk.ZkConfig;

/**
 * redis配置：主服务器名及其启动时间（毫秒）所在的路径，redis地址取自Schedule.redis.server
 */
public class RedisConfig {
    public static String getServer() {
        return System.getProperty("Schedule.redis.server");
    }

    public static String getMasterServerPath() {
        return ZkConfig.getMasterServerPath();
    }

    public static String getmasterServerBgTimePath() {
        return ZkConfig.getMasterServerPath() + "BgTime";
    }
}
