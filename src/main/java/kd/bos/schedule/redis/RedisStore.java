package kd.bos.schedule.redis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.schedule.zk.ActiveKeyValueStore;

import org.apache.zookeeper.Watcher;

import redis.clients.jedis.RedisClient;

/**
 * 基于redis的集群键值存储：路径的值存于同名键，父路径加"/"的hash存子节点名到值
 */
public class RedisStore extends ActiveKeyValueStore {
    private static final Map<String, RedisClient> CLIENTS = new ConcurrentHashMap<>();

    private final RedisClient redis;

    private RedisStore(RedisClient redis) {
        this.redis = redis;
    }

    public static RedisStore create() {
        return new RedisStore(CLIENTS.computeIfAbsent(RedisConfig.getServer(), RedisClient::create));
    }

    @Override
    public byte[] readByte(String path, Watcher watcher) {
        return redis.get(path.getBytes(CHARSET));
    }

    @Override
    public void write(String path, String value) {
        int i = path.lastIndexOf('/');
        redis.set(path, value);
        redis.hset(path.substring(0, i + 1), path.substring(i + 1), value);
    }

    @Override
    public List<String> getChildren(String path) {
        return new ArrayList<>(redis.hkeys(path + "/"));
    }

    @Override
    public Map<String, String> getChildrenData(String path, Watcher watcher) {
        return redis.hgetAll(path + "/");
    }

    @Override
    public Object exists(String path) {
        return redis.exists(path);
    }

    @Override
    public void delete(String path) {
        int i = path.lastIndexOf('/');
        redis.del(path);
        redis.hdel(path.substring(0, i + 1), path.substring(i + 1));
    }
}
