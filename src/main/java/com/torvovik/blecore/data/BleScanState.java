/*
 * Whether the scanner is idle or running a scan.
 */
package com.torvovik.blecore.data;

public enum BleScanState {
    STATE_IDLE,
    STATE_SCANNING
}
