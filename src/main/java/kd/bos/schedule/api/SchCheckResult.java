package kd.bos.schedule.api;

import kd.bos.bundle.BosRes;

/**
 * 调度检查结果，code为0表示正常
 */
public class SchCheckResult {
    private final Integer code;
    private final String message;

    private SchCheckResult(Integer code, String message) {
        this.code = code;
        this.message = message;
    }

    public static SchCheckResult create(Integer code, String message) {
        return new SchCheckResult(code, message);
    }

    public static SchCheckResult success() {
        return create(0, "success");
    }

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public enum Status {
        ZKEXCEPTION(1, "zookeeper连接异常。"),
        MQEXCEPTION(2, "mq连接异常。"),
        EXECUTORSERVICEEXCEPTION(3, "执行服务异常。"),
        SCHEDULESERVCIEEXCEPTION(4, "调度服务异常。"),
        REDISEXCEPTION(5, "redis连接异常。");

        private final int code;
        private final String status;

        Status(int code, String status) {
            this.code = code;
            this.status = status;
        }

        public Integer getCode() {
            return code;
        }

        public String getStatus() {
            return BosRes.get("mservice-schedule", "SchCheckResult_" + name(), status);
        }
    }
}
