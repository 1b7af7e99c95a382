/*
 * Keeps the device's registration config as one shared instance, mirrored into preferences; each
 * time it is set, a non-null config connects MQTT and posts a sticky register event, while null
 * disconnects and posts a sticky unregister event.
 */
package com.torbenex.attendance.data;

import com.torbenex.attendance.Constants;
import com.torbenex.attendance.event.MessageEvent;
import com.torbenex.attendance.model.EngConfig;
import com.torbenex.lib_common.utils.PreferenceTool;

import org.greenrobot.eventbus.EventBus;

public class EngConfigManager {

    private EngConfig engConfig;

    private EngConfigManager() {
    }

    private static final class SingletonHolder {
        private static final EngConfigManager ENG_CONFIG_MANAGER = new EngConfigManager();
    }

    public static EngConfigManager getInstance() {
        return SingletonHolder.ENG_CONFIG_MANAGER;
    }

    /**
     * The config is saved before MQTT is touched, because connectMQTT reads it back through
     * getEngConfig to build its client.
     */
    public void setEngConfig(EngConfig engConfig) {
        this.engConfig = engConfig;
        PreferenceTool.putObject(Constants.Preference.KEY_ENG_CONFIG, engConfig);
        if (engConfig != null) {
            MQTTManager.getInstance().connectMQTT();
            EventBus.getDefault().postSticky(new MessageEvent.RegisterSucceedEvent());
        } else {
            MQTTManager.getInstance().disconnect();
            EventBus.getDefault().postSticky(new MessageEvent.UnRegisterSucceedEvent());
        }
    }

    public EngConfig getEngConfig() {
        return engConfig;
    }

    public void init() {
        engConfig = PreferenceTool.getObject(Constants.Preference.KEY_ENG_CONFIG, EngConfig.class);
        // Replays the stored config on start, so a saved registration reconnects and re-posts its
        // sticky event.
        setEngConfig(engConfig);
    }

    /**
     * Clears memory and storage only, leaving MQTT and events unchanged.
     */
    public void clear() {
        this.engConfig = null;
        PreferenceTool.putObject(Constants.Preference.KEY_ENG_CONFIG, null);
    }
}
