// Stand-in for the hosting platform's ZooKeeper client factory: one started client per connect string.
package kd.bos.zk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;

public class ZKFactory {
    private static final Map<String, CuratorFramework> CLIENTS = new ConcurrentHashMap<>();

    public static CuratorFramework getZKClient(String connectString) {
        return CLIENTS.computeIfAbsent(connectString, url -> {
            CuratorFramework client = CuratorFrameworkFactory.newClient(url, 10000, 3000, new RetryOneTime(500));
            client.start();
            return client;
        });
    }
}
