package kd.bos.schedule.server.next;

import kd.bos.schedule.api.SchCheckResult;
import kd.bos.schedule.api.SchCheckResult.Status;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

public class ServerObservableUtils {
    /**
     * 连接mq.server配置的rabbitMQ并关闭，连接失败时抛出异常
     */
    public static SchCheckResult checkMqConnected() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUri(System.getProperty("mq.server"));
        factory.setConnectionTimeout(5000);
        try (Connection connection = factory.newConnection()) {
            if (connection.isOpen()) {
                return SchCheckResult.success();
            }
        }
        Status status = Status.MQEXCEPTION;
        return SchCheckResult.create(status.getCode(), status.getStatus());
    }
}
