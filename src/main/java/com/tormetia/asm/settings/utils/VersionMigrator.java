/*
 * Merges a user's saved settings from an older schema version into the default settings of a newer
 * one, keeping only values the new version still knows. migrateOldSettingsIntoNewSettings walks
 * the old object's keys and writes each kept value into the new object in place, then returns that
 * same object. Plain values replace the new defaults only when the new object has the key with the
 * same JSON type, and "Values" objects are merged recursively. Arrays are rebuilt item by item,
 * with keys filtered against the schema's "ItemTemplate" for that key, found by a depth-first
 * search through the schema's groups, panes, lists and tabs.
 */
package com.tormetia.asm.settings.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class VersionMigrator {

    /**
     * Depth-first search for the first control whose "Key" equals searchKey. It looks inside Pane
     * "Settings", each List "Items" entry and each TabPane tab's "Settings". A null settings array
     * gives null.
     */
    private static Object findKeyInSettings(String searchKey, JSONArray settings) {
        Object object = null;
        if ( settings != null) {
            for (int i = 0; i < settings.length(); i++) {
                JSONObject control = settings.optJSONObject(i);
                String key = control.optString("Key");
                if (key != null) {
                    String type = control.optString("Type");
                    if (key.equals(searchKey)) {
                        object = control;

                    } else if (type.equals("Pane")) {
                        JSONArray paneSettings = control.optJSONArray("Settings");
                        object = findKeyInSettings(searchKey, paneSettings);
                    } else if (type.equals("List")) {
                        JSONArray items = control.optJSONArray("Items");
                        if (items != null) {
                            for (int j = 0; j < items.length(); j++) {
                                JSONArray item = items.optJSONArray(j);
                                if ((object = findKeyInSettings(searchKey, item)) != null) {
                                    break;
                                }
                            }
                        }
                    } else if (type.equals("TabPane")) {
                        JSONArray tabs = control.optJSONArray("Tabs");
                        if (tabs != null) {
                            for (int j = 0; j < tabs.length(); j++) {
                                JSONArray tabSettings = tabs.optJSONObject(j).optJSONArray("Settings");
                                if ((object = findKeyInSettings(searchKey, tabSettings)) != null) {
                                    break;
                                }
                            }
                        }
                    }

                    // Returning here stops the scan at the first match in document order, whether
                    // it is this control or one nested inside it.
                    if (object != null) {
                        return object;
                    }
                }
            }
        }
        return object;
    }

    /**
     * Searches each group's "Settings" in order and returns the first control whose "Key" matches,
     * or null when no group holds it.
     */
    private static Object findSettingSchemaForKey(String key, JSONObject schema) {
        JSONArray groups = schema.optJSONArray("Groups");
        Object object = null;
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            JSONArray settings = group.optJSONArray("Settings");
            if ((object = findKeyInSettings(key, settings)) != null) {
                break;
            }
        }
        return object;
    }

    /**
     * Collects keys depth-first in control order, so nested keys follow their parent's key. The
     * list may hold duplicates, which isKeyValid tolerates.
     */
    private static ArrayList<String> getKeysFromSettings(JSONArray settings) {
        ArrayList<String> keys = new ArrayList<String>();
        for (int i = 0; i < settings.length(); i ++) {
            JSONObject setting = settings.optJSONObject(i);
            keys.addAll(VersionMigrator.getKeysFromSetting(setting));
        }
        return keys;
    }

    /**
     * For a List, the keys come from "ItemTemplate", the shape of one item, rather than from
     * stored items. So the result describes which keys an item may carry.
     */
    private static ArrayList<String> getKeysFromSetting(JSONObject setting) {
        ArrayList<String> keys = new ArrayList<String>();
        String key = setting.optString("Key");
        if (key != null) {
            keys.add(key);
            String type = setting.optString("Type");
            if (type.equals("Pane")) {
                JSONArray paneSettings = setting.optJSONArray("Settings");
                keys.addAll(getKeysFromSettings(paneSettings));
            } else if (type.equals("List")) {
                JSONArray listSettings = setting.optJSONArray("ItemTemplate");
                keys.addAll(getKeysFromSettings(listSettings));
            } else if (type.equals("TabPane")) {
                JSONArray tabs = setting.optJSONArray("Tabs");
                for (int i = 0; i < tabs.length(); i ++) {
                    JSONArray tabSettings = tabs.optJSONObject(i).optJSONArray("Settings");
                    keys.addAll(getKeysFromSettings(tabSettings));
                }
            }
        }
        return keys;
    }

    /**
     * A linear scan with the same result as validKeys.contains(key), which is O(n) per lookup.
     */
    private static boolean isKeyValid(String key, ArrayList<String> validKeys) {
        for (String validKey : validKeys) {
            if (key.equals(validKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies each key of oldSettings that is in validKeys. Nested arrays are filtered item by item
     * with the same key list, recursing to any depth. An item left with no valid keys is dropped,
     * so an array can shrink. For example, items [{"a":1,"z":2},{"z":3}] with validKeys [a] become
     * [{"a":1}].
     */
    private static void copyValidValuesFromDictionaryIntoDictionaryWithValidKey(JSONObject oldSettings, JSONObject newSettings, ArrayList<String> validKeys) throws Exception {
        Iterator<String> iterator = oldSettings.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (isKeyValid(key, validKeys)) {
                Object oldValue = oldSettings.opt(key);
                if (oldValue instanceof JSONArray) {
                    JSONArray newArray = new JSONArray();
                    JSONArray oldArray = (JSONArray)oldValue;
                    for (int i = 0; i < oldArray.length(); i ++){
                        JSONObject newItem = new JSONObject();
                        JSONObject oldItem = oldArray.optJSONObject(i);
                        copyValidValuesFromDictionaryIntoDictionaryWithValidKey(oldItem, newItem, validKeys);
                        if (newItem.length() > 0) {
                            newArray.put(newItem);
                        }
                    }
                    newSettings.put(key, newArray);
                } else {
                    newSettings.put(key, oldValue);
                }
            }
        }
    }

    /**
     * A key is migrated only if the new object already has it and both values share a class. This
     * drops removed settings and type changes. Example: old
     * {"Version":1,"Values":{"a":true,"b":"x"}} and new {"Version":2,"Values":{"a":false,"c":3}}
     * give Values {"a":true,"c":3}. Any exception is logged and the partly merged newSettings is
     * still returned.
     */
    private static JSONObject copyDictionaryIntoNewDictionary(JSONObject oldSettings, JSONObject newSettings, JSONObject schema) {

        try {
            Iterator<String> iterator = oldSettings.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object oldObject = oldSettings.opt(key);
                Object newObject = newSettings.opt(key);
                // "Version" is skipped, so the result keeps the new version number.
                if (!key.equals("Version")) {
                    if (newObject != null && newObject.getClass().equals(oldObject.getClass())) {
                        if (oldObject instanceof JSONArray) {
                            Object setting = findSettingSchemaForKey(key, schema);
                            JSONArray itemTemplate = setting == null ? null : ((JSONObject)setting).optJSONArray("ItemTemplate");
                            // With no ItemTemplate in the schema, the array is left alone and the
                            // new default stays.
                            if (itemTemplate != null)
                            {
                                JSONArray newArray = new JSONArray();
                                JSONArray oldArray = (JSONArray)oldObject;
                                ArrayList<String> validKeys = VersionMigrator.getKeysFromSettings(itemTemplate);
                                for (int i = 0; i < oldArray.length(); i ++){
                                    JSONObject newItem = new JSONObject();
                                    JSONObject oldItem = oldArray.optJSONObject(i);
                                    copyValidValuesFromDictionaryIntoDictionaryWithValidKey(oldItem, newItem, validKeys);
                                    if (newItem.length() > 0) {
                                        newArray.put(newItem);
                                    }
                                }
                                newSettings.put(key, newArray);
                            }
                        } else if (key.equals("Values")) {
                            // The recursion writes into newObject, which already sits inside
                            // newSettings, so its return value is not needed.
                            VersionMigrator.copyDictionaryIntoNewDictionary((JSONObject)oldObject, (JSONObject)newObject, schema);
                        } else {
                            newSettings.put(key, oldObject);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(VersionMigrator.class.getSimpleName(), e.getMessage(), e);
        }
        return newSettings;
    }

    /**
     * Mutates newSettings and returns that same object.
     */
    public static JSONObject migrateOldSettingsIntoNewSettings(JSONObject oldSettings, JSONObject newSettings, JSONObject schema) {
        return VersionMigrator.copyDictionaryIntoNewDictionary(oldSettings, newSettings, schema);
    }

}
