package com.tormetia.aem.data.model;

import com.google.gson.annotations.Expose;

/**
 * A device paired with this one, such as a Bluetooth headset.
 */
public class Peripheral {
    @Expose
    private String name;

    public Peripheral(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
