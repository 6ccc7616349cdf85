package com.tormetia.asm.views;

import org.json.JSONObject;

/**
 * Told when a setting row that opens more settings (a "Pane") is chosen.
 */
public interface OnSettingClickedListener {
    void onSettingClicked(JSONObject setting);
}
