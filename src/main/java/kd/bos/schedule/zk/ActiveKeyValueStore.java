package kd.bos.schedule.zk;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.exception.KDException;
import kd.bos.schedule.redis.RedisStore;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;

/**
 * 集群键值存储，基于zk；未配置zk时由create()返回redis实现
 */
public class ActiveKeyValueStore {
    public static final Charset CHARSET = StandardCharsets.UTF_8;

    public static ActiveKeyValueStore create() {
        return ZkConfig.isSupportZk() ? new ActiveKeyValueStore() : RedisStore.create();
    }

    private static <T> T zk(Callable<T> call) {
        try {
            return call.call();
        } catch (KeeperException.NoNodeException e) {
            return null;
        } catch (Exception e) {
            throw new KDException(e.toString());
        }
    }

    private CuratorFramework client() {
        return ZKFactory.getZKClient(ZkConfig.getHosts());
    }

    public String read(String path, Watcher watcher) {
        byte[] data = readByte(path, watcher);
        return data == null ? null : new String(data, CHARSET);
    }

    public byte[] readByte(String path, Watcher watcher) {
        return zk(() -> watcher == null ? client().getData().forPath(path)
                : client().getData().usingWatcher(watcher).forPath(path));
    }

    public void write(String path, String value) {
        zk(() -> client().create().orSetData().creatingParentsIfNeeded().forPath(path, value.getBytes(CHARSET)));
    }

    public List<String> getChildren(String path) {
        List<String> children = zk(() -> client().getChildren().forPath(path));
        return children == null ? new ArrayList<>() : children;
    }

    public Map<String, String> getChildrenData(String path, Watcher watcher) {
        Map<String, String> data = new HashMap<>();
        for (String child : getChildren(path)) {
            data.put(child, read(path + "/" + child, watcher));
        }
        return data;
    }

    public Object exists(String path) {
        return zk(() -> client().checkExists().forPath(path));
    }

    public void delete(String path) {
        zk(() -> client().delete().forPath(path));
    }
}
