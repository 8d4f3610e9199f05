package com.melsatra.iot.client;

import com.melsatra.app.NVAppConfig;
import com.melsatra.iot.common.model.NVRegion;
import com.melsatra.misc.NVIOTClientKeyManager;

import java.util.EnumMap;
import java.util.Map;

/**
 * Hands out one client per region, all signing with the key manager given to init.
 */
public class NVIOTClientFactory {
	private static final NVIOTClientFactory instance = new NVIOTClientFactory();

	private static String productKey;
	private static NVIOTClientKeyManager keyManager;

	private final Map<NVRegion, NVIOTClient> clients = new EnumMap<NVRegion, NVIOTClient>(NVRegion.class);

	private NVIOTClientFactory() {
	}

	public static NVIOTClientFactory getInstance() {
		return instance;
	}

	/** Sets the product key and the user's key manager; clients made before are dropped. */
	public static void init(String productKey, NVIOTClientKeyManager keyManager) {
		synchronized (instance) {
			NVIOTClientFactory.productKey = productKey;
			NVIOTClientFactory.keyManager = keyManager;
			instance.clients.clear();
		}
	}

	public synchronized NVIOTClient getClient(NVRegion region) {
		NVIOTClient client = clients.get(region);
		if (client == null) {
			client = new NVIOTClient(NVAppConfig.getIOTUrl(region.name()), productKey, keyManager);
			clients.put(region, client);
		}
		return client;
	}
}
