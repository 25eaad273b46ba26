/*
 * Keeps one shared registry that maps channel ids to IChannelSdk implementation classes, and
 * builds the active channel from a ChannelConfig. Callers register classes first and then call
 * init, which resolves the configured id to a new instance and initialises it with the same
 * context and config. Afterwards getCurrentChannel returns that instance, or null if the id was
 * never registered or could not be instantiated. The registry is a plain HashMap that every caller
 * reaches through the singleton.
 */
package com.weldatra.sdk.channel;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelDispatcher {

    /**
     * Volatile, so the double-checked locking in getInstance never hands another thread a partly
     * built dispatcher.
     */
    private static volatile ChannelDispatcher instance;

    private final Map<String, Class<? extends IChannelSdk>> channelRegistry;
    private IChannelSdk currentChannel;
    private ChannelConfig channelConfig;

    private ChannelDispatcher() {
        channelRegistry = new HashMap<>();
    }

    public static ChannelDispatcher getInstance() {
        if (instance == null) {
            synchronized (ChannelDispatcher.class) {
                if (instance == null) {
                    instance = new ChannelDispatcher();
                }
            }
        }
        return instance;
    }

    public static ChannelDispatcher get() {
        return getInstance();
    }

    public void registerChannel(String channelId, Class<? extends IChannelSdk> sdkClass) {
        channelRegistry.put(channelId, sdkClass);
    }

    /**
     * Each call builds a new object through the no-argument constructor, so two calls return
     * different instances. An unknown id, or a class that cannot be instantiated, gives null.
     */
    public IChannelSdk resolve(String channelId) {
        Class<? extends IChannelSdk> sdkClass = channelRegistry.get(channelId);
        if (sdkClass == null) {
            return null;
        }
        try {
            return sdkClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void init(Context context, ChannelConfig config) {
        this.channelConfig = config;
        // The config is stored even when resolve fails, so getChannelConfig can be non-null while
        // getCurrentChannel is null.
        currentChannel = resolve(config.getChannelId());
        if (currentChannel != null) {
            currentChannel.init(context, config);
        }
    }

    public IChannelSdk getCurrentChannel() {
        return currentChannel;
    }

    public ChannelConfig getChannelConfig() {
        return channelConfig;
    }

    public boolean isRegistered(String channelId) {
        return channelRegistry.containsKey(channelId);
    }

    public List<String> getRegisteredChannels() {
        return new ArrayList<>(channelRegistry.keySet());
    }
}
