/*
 * Reports on the health of the scheduling cluster. It reads registrations from the store returned
 * by ActiveKeyValueStore.create(), whose exists() yields a ZooKeeper Stat when
 * ZkConfig.isSupportZk() is true and a Boolean otherwise, and it probes ZooKeeper, the message
 * queue and Redis directly. The query methods read the master path and the executor server path.
 * Each check method wraps its probe in a SchCheckResult holding a status code and a localized
 * message. checkScheduleService combines the others: when no schedule server is found, it runs the
 * ZooKeeper and MQ checks and builds one message from their failures plus configuration hints.
 */
package kd.bos.schedule.serviceImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ExecutorServerInfo;
import kd.bos.schedule.api.SchCheckResult;
import kd.bos.schedule.api.SchCheckResult.Status;
import kd.bos.schedule.api.ServerManager;
import kd.bos.schedule.redis.RedisConfig;
import kd.bos.schedule.redis.RedisStore;
import kd.bos.schedule.server.next.ServerObservableUtils;
import kd.bos.schedule.zk.ActiveKeyValueStore;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.data.Stat;

/**
 * 集群内服务器管理接口实现
 */
public class ServerManagerImpl implements ServerManager {

    private static Log log = LogFactory.getLog(ServerManagerImpl.class);

    private static final int SESSIONTIMEOUT = 5 * 1000;

    private static final String MQ_SERVER = "mq.server";

    /**
     * 判断主调度服务器是否已经启动
     */
    public boolean schduleServerIsStarted() {
        // Reads both the master path's data and its child nodes. The result is true when data is
        // present and is either something other than the literal "start" or has children. For
        // example, "start" with one child gives true, "start" with no children gives false, and
        // any other non-null value gives true whatever the children.
        String flag = getZkStore().read(ZkConfig.getMasterServerPath(), null);
        List<String> childs = getZkStore().getChildren(ZkConfig.getMasterServerPath());
        return flag != null && (!"start".equals(flag) || !childs.isEmpty());
    }

    /**
     * 获取集群内主服务器信息
     */
    public Map<String, Object> getMasterServerInfo() {
        Map<String, Object> masterInfoMap = new HashMap<>();
        // In ZooKeeper mode the start time is the node's last modification time (Stat mtime). A
        // value of "start" counts as not started, so only a node holding other data reports a
        // master name.
        if (ZkConfig.isSupportZk()) {//zk实现
            Stat stat = (Stat) getZkStore().exists(ZkConfig.getMasterServerPath());
            // isStarted defaults to false and is overwritten only when a master is found, so the
            // key is always present, while masterName and startTime appear only when it is true.
            masterInfoMap.put("isStarted", false);
            if (stat != null) {
                String data = getZkStore().read(ZkConfig.getMasterServerPath(), null);
                boolean isStarted = data != null && !"start".equals(data);
                if (isStarted) {
                    masterInfoMap.put("isStarted", isStarted);
                    masterInfoMap.put("masterName", data);
                    masterInfoMap.put("startTime", new Date(stat.getMtime()));
                }
            }
        } else { //redis实现
            // In Redis mode the master name and its start time are kept under two separate keys.
            // Both must be non-null, and the time string is parsed with Long.parseLong as
            // milliseconds for the Date.
            Boolean stat = (Boolean) getZkStore().exists(RedisConfig.getMasterServerPath());
            masterInfoMap.put("isStarted", false);
            if (stat) {
                String data = getZkStore().read(RedisConfig.getMasterServerPath(), null);
                String time = getZkStore().read(RedisConfig.getmasterServerBgTimePath(), null);
                boolean isStarted = data != null && time != null;
                if (isStarted) {
                    masterInfoMap.put("isStarted", isStarted);
                    masterInfoMap.put("masterName", data);
                    masterInfoMap.put("startTime", new Date(Long.parseLong(time)));
                } else {
                    log.info("Schedule***server isStarted fail, data : {}, time ：{}", data, time);
                }
            }
        }
        return masterInfoMap;
    }

    /**
     * 查询执行服务器列表信息
     */
    public List<ExecutorServerInfo> queryExecutorServerStatus() {
        if (ZkConfig.isSupportZk()) {//zk实现
            List<String> exeServerList = getZkStore().getChildren(ZkConfig.getExecutorServerPath());
            // An absent or empty executor path yields null rather than an empty list.
            // checkExecutorService treats both cases as no executors.
            if (exeServerList == null || exeServerList.isEmpty()) {
                return null;
            }
            List<ExecutorServerInfo> serverInfoList = new ArrayList<ExecutorServerInfo>();
            for (String exeServerNode : exeServerList) {
                byte[] data = getZkStore().readByte(ZkConfig.getExecutorServerPath() + "/" + exeServerNode, null);
                // Nodes whose data has a first byte of 1 are skipped, as are entries whose JSON
                // does not deserialize to an ExecutorServerInfo.
                if (data != null && data[0] != 1) {
                    String dataStr = new String(data, ActiveKeyValueStore.CHARSET);
                    ExecutorServerInfo serverInfo = SerializationUtils.fromJsonString(dataStr, ExecutorServerInfo.class);
                    if (serverInfo != null) {
                        serverInfoList.add(serverInfo);
                    }
                }
            }
            return serverInfoList;
        } else {//redis实现
            // In Redis mode the same executor path is read in one call as a map of entry to JSON.
            // Empty values are skipped before deserialization.
            Map<String, String> serverMap = getZkStore().getChildrenData(ZkConfig.getExecutorServerPath(), null);
            if (serverMap == null || serverMap.isEmpty()) {
                return null;
            }
            List<ExecutorServerInfo> serverInfoList = new ArrayList<ExecutorServerInfo>();
            for (Map.Entry<String, String> entry : serverMap.entrySet()) {
                String dataStr = entry.getValue();
                if (StringUtils.isEmpty(dataStr)) {
                    continue;
                }
                ExecutorServerInfo serverInfo = SerializationUtils.fromJsonString(dataStr, ExecutorServerInfo.class);
                if (serverInfo != null) {
                    serverInfoList.add(serverInfo);
                }
            }
            return serverInfoList;
        }
    }

    private ActiveKeyValueStore getZkStore() {
        return ActiveKeyValueStore.create();
    }

    public boolean isScheduleServiceStarted() {
        // Returns true only when at least one master and at least one executor are registered.
        // ZooKeeper mode counts the master path's children, while Redis mode counts a non-empty
        // master key value as a single master. Executors are read with getChildren in both modes.
        List<String> masterNodes = new ArrayList<String>();
        if (ZkConfig.isSupportZk()) {
            masterNodes = getZkStore().getChildren(ZkConfig.getMasterServerPath());
        } else {
            String masterServer = getZkStore().read(RedisConfig.getMasterServerPath(), null);
            if (StringUtils.isNotEmpty(masterServer)) {
                masterNodes.add(masterServer);
            }
        }
        List<String> executeServers = getZkStore().getChildren(ZkConfig.getExecutorServerPath());
        return !executeServers.isEmpty() && !masterNodes.isEmpty();
    }

    /**
     * 判断zk是否连接
     */
    public SchCheckResult checkZkConnected() {
        String url = ZkConfig.getHosts();
        try {
            // A blank configured host string fails at once with the ZooKeeper status code and a
            // prompt to configure Schedule.zk.server, without creating a client.
            if (StringUtils.isBlank(url)) {
                Status status = Status.ZKEXCEPTION;
                return SchCheckResult.create(status.getCode(),
                        status.getStatus() + BosRes.get("mservice-schedule", "ServerManagerImpl_0", "url不能为空，请配置Schedule.zk.server。"));
            }
            //配置zk
            CuratorFramework zkClient = ZKFactory.getZKClient(url);
            // Checking that the root path exists needs a reply from the server. A null Stat means
            // the server answered but has no root node, while connection errors go to the catch
            // block and return the exception message.
            Stat stat = zkClient.checkExists().forPath("/");
            if (stat != null) {
                return SchCheckResult.success();
            }
            Status status = Status.ZKEXCEPTION;
            return SchCheckResult.create(status.getCode(),
                    status.getStatus() + BosRes.get("mservice-schedule", "ServerManagerImpl_8", "根节点不存在。"));
        } catch (Exception e) {
            log.error("schedule***error", e);
            Status status = Status.ZKEXCEPTION;
            return SchCheckResult.create(status.getCode(), status.getStatus() + e.getMessage());
        }
    }

    /**
     * 判断mq是否连接
     */
    public SchCheckResult checkMqConnected() {
        StringBuilder msg = new StringBuilder();
        try {
            if (!"MQ".equalsIgnoreCase(ZkConfig.getMessageMode())) {
                return SchCheckResult.success();
            }
            // Only the code returned by ServerObservableUtils.checkMqConnected() is compared with
            // the success code, and its message is not reused. When the message mode is not MQ,
            // the probe is skipped entirely.
            if (SchCheckResult.success().getCode().equals(ServerObservableUtils.checkMqConnected().getCode())) {
                return SchCheckResult.success();
            }
            msg.append("connection " + "is not Opened");
        } catch (Exception e) {
            msg.append(e.getMessage());
        }
        Status status = Status.MQEXCEPTION;
        // The failure message is the cause (fixed text or the exception message) followed by the
        // MQ status text.
        return SchCheckResult.create(status.getCode(), msg.append(status.getStatus()).toString());
    }

    /**
     * 判断是否存在执行服务器
     */
    public SchCheckResult checkExecutorService() {
        List<ExecutorServerInfo> esi = queryExecutorServerStatus();
        if (esi != null && !esi.isEmpty()) {
            return SchCheckResult.success();
        }
        Status status = Status.EXECUTORSERVICEEXCEPTION;
        return SchCheckResult.create(status.getCode(),
                status.getStatus() + BosRes.get("mservice-schedule", "ServerManagerImpl_1", "没有注册的执行服务器"));
    }

    /**
     * 判断是否存在调度服务器
     */
    public SchCheckResult checkScheduleService() {
        StringBuilder builder = new StringBuilder();
        // A running schedule server returns success at once. The ZooKeeper and MQ checks below run
        // only to help explain why no server was found.
        boolean schIsStarted = schduleServerIsStarted();
        if (schIsStarted) {
            return SchCheckResult.success();
        }
        SchCheckResult zkConnected = checkZkConnected();
        // Any code other than 0 is treated as a failure, and each failing check appends its own
        // message plus a configuration hint.
        if (zkConnected.getCode() != 0) {
            builder.append(zkConnected.getMessage())
                    .append(BosRes.get("mservice-schedule", "ServerManagerImpl_2", "请检查Schedule.zk.server的属性配置是否正确，以及zookeeper的集群服务是否正常。"));
        }
        SchCheckResult mqConnected = checkMqConnected();
        if (mqConnected.getCode() != 0) {
            builder.append(mqConnected.getMessage())
                    .append(BosRes.get("mservice-schedule", "ServerManagerImpl_3", "请检查mq.server的属性配置是否正确，及rabbitMQ集群服务是否正常。"));
        }
        if (zkConnected.getCode() == 0 && mqConnected.getCode() == 0) {
            builder.append(BosRes.get("mservice-schedule", "ServerManagerImpl_4", "zookeeper和rabbitMQ连接检查正常。"));
        }
        // The deploy mode, disable flag and light-analysis node hints are appended on every
        // failure, even when both connection checks passed.
        builder.append(BosRes.get("mservice-schedule", "ServerManagerImpl_5", "请检查Schedule.deployMode的配置，默认是NOLIMIT模式：执行服务和调度服务都启动。" +
                "其他3个配置包括，SCHEDULE_NODE：只启动调度服务；DISABLE：不启动调度服务；EXECUTE_NODE：只启动执行服务。"));
        builder.append(BosRes.get("mservice-schedule", "ServerManagerImpl_6", "请检查Schedule.disableToWork的配置，默认为false（false：启动调度服务；true：禁用调度服务）。"));
        builder.append(BosRes.get("mservice-schedule", "ServerManagerImpl_7", "请检查该节点是否为轻分析节点，轻分析节点默认不启用调度。"));
        Status status = Status.SCHEDULESERVCIEEXCEPTION;
        return SchCheckResult.create(status.getCode(), builder.append(status.getStatus()).toString());
    }

    /**
     * 判断Redis是否连接
     */
    public SchCheckResult checkRedisConnected() {
        try {
            RedisStore redisStore = RedisStore.create();
            // Writes and then reads a fixed key, ignoring the value read, so only an exception
            // counts as failure. Each call overwrites that key with "true".
            redisStore.write("checkRedisConnected", "true");
            redisStore.read("checkRedisConnected", null);
            return SchCheckResult.success();
        } catch (Exception e) {
            log.error("schedule***error", e);
            Status status = Status.REDISEXCEPTION;
            return SchCheckResult.create(status.getCode(), status.getStatus() + e.getMessage());
        }
    }

}
