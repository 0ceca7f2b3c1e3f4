// Stand-in for the cloud's MQTT hub: a moquette broker on 127.0.0.1, plain TCP, at the port the app
// derives from the census endpoint (8883, the one it uses for credentialed connections). Accepts any
// client; tests read what clients published ([published], [awaitPublished]) and publish to a topic
// ([publish]). Test-side only.
package standin

import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import io.moquette.interception.AbstractInterceptHandler
import io.moquette.interception.messages.InterceptPublishMessage
import io.moquette.interception.messages.InterceptSubscribeMessage
import io.netty.buffer.Unpooled
import io.netty.handler.codec.mqtt.MqttMessageBuilders
import io.netty.handler.codec.mqtt.MqttQoS
import java.util.Properties
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

object MqttStandIn {
    const val HOST = "127.0.0.1"
    const val PORT = 8883

    class Message(val topic: String, val payload: ByteArray)

    val published = LinkedBlockingQueue<Message>()
    /** Topic filters clients subscribed to. */
    val subscriptions: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    private var server: Server? = null

    private val listener = object : AbstractInterceptHandler() {
        override fun getID() = "standin"
        override fun onSessionLoopError(error: Throwable) {}
        override fun onPublish(msg: InterceptPublishMessage) {
            val buf = msg.payload
            val bytes = ByteArray(buf.readableBytes()).also { buf.getBytes(buf.readerIndex(), it) }
            published.add(Message(msg.topicName, bytes))
        }
        override fun onSubscribe(msg: InterceptSubscribeMessage) {
            subscriptions.add(msg.topicFilter)
        }
    }

    @Synchronized
    fun start() {
        if (server != null) return
        published.clear()
        subscriptions.clear()
        val props = Properties().apply {
            setProperty("host", HOST)
            setProperty("port", PORT.toString())
            setProperty("websocket_port", "disabled")
            setProperty("persistence_enabled", "false")
            setProperty("allow_anonymous", "true")
        }
        server = Server().apply { startServer(MemoryConfig(props), listOf(listener)) }
    }

    @Synchronized
    fun stop() {
        server?.stopServer()
        server = null
    }

    /** Publishes [payload] to [topic] as the hub does towards a device. */
    fun publish(topic: String, payload: ByteArray) {
        val msg = MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_LEAST_ONCE).retained(false)
            .payload(Unpooled.wrappedBuffer(payload)).build()
        server!!.internalPublish(msg, "standin")
    }

    /** The next message published on a topic that starts with [topicPrefix], or null after [seconds]. */
    fun awaitPublished(topicPrefix: String, seconds: Long = 20): Message? {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (true) {
            val m = published.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS) ?: return null
            if (m.topic.startsWith(topicPrefix)) return m
        }
    }
}
