// Stand-in for FastBle (com.clj.fastble:FastBleLib 2.3.x, not on Maven Central): what a scan
// looks for. The rule is the BLE core's (com.torvovik.blecore.scan.BleScanRuleConfig, the same API).
package com.clj.fastble.scan;

import java.util.UUID;

public class BleScanRuleConfig {
    private final com.torvovik.blecore.scan.BleScanRuleConfig core;

    private BleScanRuleConfig(com.torvovik.blecore.scan.BleScanRuleConfig core) {
        this.core = core;
    }

    /** The BLE core's rule this one stands for. */
    public com.torvovik.blecore.scan.BleScanRuleConfig getCoreConfig() {
        return core;
    }

    public static class Builder {
        private final com.torvovik.blecore.scan.BleScanRuleConfig.Builder core = new com.torvovik.blecore.scan.BleScanRuleConfig.Builder();

        public Builder setServiceUuids(UUID[] uuids) {
            core.setServiceUuids(uuids);
            return this;
        }

        /** @param fuzzy true: the name contains one of names; false: it equals one */
        public Builder setDeviceName(boolean fuzzy, String... name) {
            core.setDeviceName(fuzzy, name);
            return this;
        }

        public Builder setDeviceMac(String mac) {
            core.setDeviceMac(mac);
            return this;
        }

        public Builder setAutoConnect(boolean autoConnect) {
            core.setAutoConnect(autoConnect);
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            core.setScanTimeOut(timeOut);
            return this;
        }

        public BleScanRuleConfig build() {
            return new BleScanRuleConfig(core.build());
        }
    }
}
