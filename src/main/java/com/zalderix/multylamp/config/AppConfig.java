/*
 * Holds static build settings: the protocol used to reach the lamps, the product kind, and the
 * screen opened after connecting.
 */
package com.zalderix.multylamp.config;

import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.ui.activity.ControlActivity;

/**
 * This build: Wi-Fi lamps, several at once.
 */
public class AppConfig {
    /**
     * These fields are public and not final, so they can be changed at run time.
     */
    public static ConfigEntity.Protocol protocol = ConfigEntity.Protocol.WIFI;
    public static ConfigEntity.Product_Entity product = ConfigEntity.Product_Entity.Multi;
    /** The screen a SingleLamp or Test product opens once its lamps are connected. */
    public static Class<?> targetActivity = ControlActivity.class;
}
