package kd.bos.schedule.serviceImpl;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.schedule.api.ExecutorServerInfo;
import kd.bos.schedule.api.SchCheckResult.Status;
import kd.bos.schedule.redis.RedisConfig;
import kd.bos.schedule.zk.ActiveKeyValueStore;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.RedisClient;

class ServerManagerImplTest {
    static final String REDIS = "redis://127.0.0.1:6379/15";
    static final String MASTER = ZkConfig.getMasterServerPath();
    static final String EXECUTORS = ZkConfig.getExecutorServerPath();
    static TestingServer zk;
    final ServerManagerImpl manager = new ServerManagerImpl();

    @BeforeAll
    static void startZk() throws Exception {
        zk = new TestingServer();
    }

    @BeforeEach
    void clean() throws Exception {
        System.setProperty("Schedule.zk.server", zk.getConnectString());
        System.setProperty("Schedule.redis.server", REDIS);
        System.setProperty("mq.server", "amqp://guest:guest@127.0.0.1:5672");
        System.clearProperty("Schedule.messageMode");
        CuratorFramework client = ZKFactory.getZKClient(zk.getConnectString());
        if (client.checkExists().forPath("/schedule") != null) {
            client.delete().deletingChildrenIfNeeded().forPath("/schedule");
        }
        RedisClient.create(REDIS).flushDB();
    }

    static ActiveKeyValueStore redisMode() {
        System.clearProperty("Schedule.zk.server");
        return ActiveKeyValueStore.create();
    }

    static void registerExecutors(ActiveKeyValueStore store) {
        store.write(EXECUTORS + "/e1", "{\"name\":\"e1\"}");
        store.write(EXECUTORS + "/e2", "{\"unknown\":1}");
    }

    @Test
    void scheduleServerStarted() {
        ActiveKeyValueStore store = ActiveKeyValueStore.create();
        assertFalse(manager.schduleServerIsStarted());
        store.write(MASTER, "start");
        assertFalse(manager.schduleServerIsStarted());
        store.write(MASTER + "/n1", "");
        assertTrue(manager.schduleServerIsStarted());
        store.write(MASTER, "master1");
        assertTrue(manager.schduleServerIsStarted());
    }

    @Test
    void masterInfo() {
        ActiveKeyValueStore store = ActiveKeyValueStore.create();
        store.write(MASTER, "start");
        assertEquals(Map.of("isStarted", false), manager.getMasterServerInfo());
        store.write(MASTER, "master1");
        assertEquals("master1", manager.getMasterServerInfo().get("masterName"));

        store = redisMode();
        assertEquals(Map.of("isStarted", false), manager.getMasterServerInfo());
        store.write(RedisConfig.getMasterServerPath(), "master1");
        assertEquals(Map.of("isStarted", false), manager.getMasterServerInfo());
        store.write(RedisConfig.getmasterServerBgTimePath(), "1700000000000");
        Map<String, Object> info = manager.getMasterServerInfo();
        assertEquals("master1", info.get("masterName"));
        assertEquals(new Date(1700000000000L), info.get("startTime"));
    }

    void executors(ActiveKeyValueStore store, byte[] skipped) throws Exception {
        assertNull(manager.queryExecutorServerStatus());
        assertEquals(Status.EXECUTORSERVICEEXCEPTION.getCode(), manager.checkExecutorService().getCode());
        registerExecutors(store);
        store.write(EXECUTORS + "/e3", new String(skipped));
        List<ExecutorServerInfo> executors = manager.queryExecutorServerStatus();
        assertEquals(1, executors.size());
        assertEquals("e1", executors.get(0).getName());
        assertEquals(0, manager.checkExecutorService().getCode());
    }

    @Test
    void executorsInZkAndRedis() throws Exception {
        executors(ActiveKeyValueStore.create(), new byte[]{1});
        executors(redisMode(), new byte[0]);
    }

    void serviceStarted(ActiveKeyValueStore store, String masterPath) {
        registerExecutors(store);
        assertFalse(manager.isScheduleServiceStarted());
        store.write(masterPath, "master1");
        assertTrue(manager.isScheduleServiceStarted());
    }

    @Test
    void serviceStartedInZkAndRedis() {
        serviceStarted(ActiveKeyValueStore.create(), MASTER + "/n1");
        serviceStarted(redisMode(), RedisConfig.getMasterServerPath());
    }

    @Test
    void connectionChecks() {
        assertEquals(0, manager.checkZkConnected().getCode());
        assertEquals(0, manager.checkMqConnected().getCode());
        assertEquals(0, manager.checkRedisConnected().getCode());
        System.setProperty("Schedule.zk.server", zk.getConnectString() + "/missing");
        assertTrue(manager.checkZkConnected().getMessage().endsWith("根节点不存在。"));
        System.setProperty("Schedule.zk.server", " ");
        assertTrue(manager.checkZkConnected().getMessage().contains("Schedule.zk.server"));
        System.setProperty("Schedule.zk.server", "127.0.0.1:1");
        System.setProperty("mq.server", "amqp://guest:guest@127.0.0.1:1");
        System.setProperty("Schedule.redis.server", "redis://127.0.0.1:1");
        assertEquals(Status.ZKEXCEPTION.getCode(), manager.checkZkConnected().getCode());
        assertEquals(Status.MQEXCEPTION.getCode(), manager.checkMqConnected().getCode());
        assertEquals(Status.REDISEXCEPTION.getCode(), manager.checkRedisConnected().getCode());
        System.setProperty("Schedule.messageMode", "REDIS");
        assertEquals(0, manager.checkMqConnected().getCode());
    }

    @Test
    void scheduleServiceCheckExplainsMissingMaster() {
        System.setProperty("mq.server", "amqp://guest:guest@127.0.0.1:1");
        String message = manager.checkScheduleService().getMessage();
        assertTrue(message.contains("mq.server") && !message.contains("Schedule.zk.server的"), message);
        assertTrue(message.endsWith(Status.SCHEDULESERVCIEEXCEPTION.getStatus()), message);
        ActiveKeyValueStore.create().write(MASTER, "master1");
        assertEquals(0, manager.checkScheduleService().getCode());
    }
}
