package com.obnerio.ams.management

/**
 * Cloud, Home, Logout control panel types
 */
enum class ControlPanelType {
    Cloud, Home, Logout
}
