package kd.bos.schedule.api;

/**
 * 执行服务器注册信息
 */
public class ExecutorServerInfo {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
