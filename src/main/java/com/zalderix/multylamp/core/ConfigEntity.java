/*
 * Groups the two enums from which AppConfig picks its protocol and its product.
 */
package com.zalderix.multylamp.core;

/**
 * The kinds of build: the protocol that reaches the lamps, and the product.
 */
public class ConfigEntity {
    public enum Protocol {
        Bluetooth, WIFI
    }

    public enum Product_Entity {
        Multi, SingleLamp, Test
    }
}
