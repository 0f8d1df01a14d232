package com.solvovio.setup

/**
 * Data class representing test information
 * 
 * Contains information about test mode and server URLs
 */
data class TestInfo(
    val isTest: Boolean,                 // Flag indicating test mode enabled
    val wsServerUrl: String,                 // WebSocket server URL
    val apiServerUrl: String,                // API server URL
    val dashboardServerUrl: String          // Dashboard server URL
)
