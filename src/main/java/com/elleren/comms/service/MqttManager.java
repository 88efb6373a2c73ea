/*
 * Connects to an MQTT broker through the Paho Android client and writes numeric message payloads
 * into named constants from ConstantRegistry. values maps each topic to a constant name and is the
 * list of wanted subscriptions, while channels maps a topic to its ObservableChannel only once the
 * broker confirms the subscription. addSubscription subscribes immediately when connected;
 * otherwise ConnectListener.onSuccess subscribes every recorded topic after the connection
 * succeeds. messageArrived parses each payload as a double and sets it on the channel for its
 * topic.
 */
package com.elleren.comms.service;

import android.content.Context;

import com.elleren.ElleRenApplication;
import com.elleren.ecu.config.ObservableChannel;
import com.elleren.ecu.provider.ConstantRegistry;
import com.elleren.log.DebugLog;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public enum MqttManager {
	INSTANCE;

	/**
	 * Keyed by topic, so each topic feeds one name, while one name may appear under several
	 * topics.
	 */
	private final Map<String, String> values = new HashMap<String, String>();
	/**
	 * Messages on topics missing here are logged and then dropped.
	 */
	private final Map<String, ObservableChannel> channels = new HashMap<String, ObservableChannel>();

	private MqttAndroidClient mqttClient;
	private String brokerUrl;

	private class MqttCallbackHandler implements MqttCallbackExtended {
		@Override
		public void messageArrived(String topic, MqttMessage message) {
			// Decodes the payload bytes with the platform default charset.
			final String payload = new String(message.getPayload());
			DebugLog.debug("MQTTManager", String.format("Incoming message: %s  Topic: %s", payload, topic));
			ObservableChannel channel = channels.get(topic);
			if (channel != null) {
				try {
					// Example: "12.5" sets the channel to 12.5, while "abc" logs an error and
					// leaves the previous value in place.
					Double value = Double.parseDouble(payload);
					channel.setValue(value);
				} catch (NumberFormatException e) {
					DebugLog.error("MQTTManager", "Non-numeric payload on topic " + topic, e);
				}
			}
		}

		@Override
		public void connectionLost(Throwable ex) {
			DebugLog.error("MQTTManager", "Connection lost", ex);
		}

		@Override
		public void connectComplete(boolean reconnect, String serverURI) {
			DebugLog.debug("MQTTManager", "connectionComplete");
		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {
			DebugLog.debug("MQTTManager", "deliveryComplete");
		}
	}

	private class ConnectListener implements IMqttActionListener {
		@Override
		public void onFailure(IMqttToken token, Throwable exception) {
			DebugLog.error("MQTTManager", "Failed Action ", exception);
			System.err.println(exception.toString());
		}

		@Override
		public void onSuccess(IMqttToken asyncActionToken) {
			DebugLog.debug("MQTTManager", "Connection success");
			// Up to 100 outgoing messages are buffered while disconnected, kept in memory only
			// because persistence is off.
			DisconnectedBufferOptions options = new DisconnectedBufferOptions();
			options.setBufferSize(100);
			options.setPersistBuffer(false);
			mqttClient.setBufferOpts(options);
			// Subscribes every topic recorded so far, which covers topics added before the client
			// was connected.
			Map<String, String> subs = INSTANCE.getValues();
			for (String topic : subs.keySet()) {
				subscribe(subs.get(topic), topic);
			}
		}
	}

	/**
	 * setBrokerUrl must be called before this, because the client is built from brokerUrl. The
	 * client id is always "ElleRen".
	 */
	public static void setUpMqtt(MqttManager mqttManager) {
		DebugLog.debug("MQTTManager", "setUpMQTT");
		Context ctx = ElleRenApplication.getAppContext();
		mqttManager.mqttClient = new MqttAndroidClient(ctx, mqttManager.brokerUrl, "ElleRen");
		mqttManager.mqttClient.setCallback(mqttManager.new MqttCallbackHandler());
		MqttConnectOptions connectOptions = new MqttConnectOptions();
		connectOptions.setAutomaticReconnect(true);
		// Turning clean session off asks the broker to keep the session's subscriptions across
		// reconnects.
		connectOptions.setCleanSession(false);
		try {
			DebugLog.debug("MQTTManager", "Connecting to broker");
			// The connect runs asynchronously, so this method returns before the connection
			// exists, and the outcome arrives in ConnectListener.
			mqttManager.mqttClient.connect(connectOptions, null, mqttManager.new ConnectListener());
			DebugLog.debug("MQTTManager", "Connection started");
		} catch (MqttException e) {
			DebugLog.error("MQTTManager", "Failed to connect to broker", e);
		}
		DebugLog.debug("MQTTManager", "setUpMQTT done");
	}

	private void subscribe(String name, String topic) {
		// When there is no connected client, nothing is sent; the topic stays in values for
		// ConnectListener to subscribe later.
		if (mqttClient != null && mqttClient.isConnected()) {
			try {
				// QoS 0 delivers each message at most once.
				mqttClient.subscribe(topic, 0, null, new IMqttActionListener() {
					@Override
					public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
						DebugLog.error("MQTTManager", "Failed to subscribe to " + topic + " " + asyncActionToken.toString(), exception);
					}

					@Override
					public void onSuccess(IMqttToken asyncActionToken) {
						DebugLog.debug("MQTTManager", "Subscribed to " + topic + " " + asyncActionToken.toString());
						// The channel is registered only after the broker confirms, so messages
						// count only from that point on.
						channels.put(topic, ConstantRegistry.INSTANCE.getOrCreateConstant(name));
					}
				});

			} catch (MqttException e) {
				DebugLog.error("MQTTManager", "Exception whilst subscribing " + topic, e);
			}
		}
	}

	public void addSubscription(String name, String topic) {
		// Adding an existing topic again replaces its name. The constant exists from here on, so
		// the definition's expressions and gauges find it before the first message.
		values.put(topic, name);
		ConstantRegistry.INSTANCE.getOrCreateConstant(name);
		subscribe(name, topic);
	}

	public Map<String, String> getValues() {
		return values;
	}

	public void setBrokerUrl(String url) {
		brokerUrl = url;
	}

	public void disconnect() {
		// Only a connected client is disconnected and cleared; an unconnected client stays in
		// mqttClient.
		if (mqttClient != null && mqttClient.isConnected()) {
			try {
				mqttClient.disconnect();
			} catch (MqttException e) {
				DebugLog.error("MQTTManager", "Failed to disconnect from broker", e);
			}
			mqttClient = null;
		}
	}

}
