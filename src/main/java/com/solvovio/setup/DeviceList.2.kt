package com.solvovio.setup

import com.google.gson.JsonObject

/**
 * Matching is by substring in this order, so a name containing more than one marker takes the
 * first branch; names with no marker map to ShellyUnknown.
 */
fun getDeviceType(name: String): DeviceType{
    return when {
        name.contains("PlusPlug") -> {
            DeviceType.ShellyPlug
        }
        name.contains("Pro1") -> {
            DeviceType.ShellyDin
        }
        name.contains("Plus1") -> {
            DeviceType.ShellyRelay
        }
        else -> {
            DeviceType.ShellyUnknown
        }
    }
}

fun parseDevicesInfoJson(devicesInfoJson: JsonObject): Map<String, DeviceInfo> {
    val devicesInfo = mutableMapOf<String, DeviceInfo>()

    // Keys become device ids as-is; any value that is not a JSON object makes asJsonObject throw.
    for ((key, value) in devicesInfoJson.entrySet()) {
        val deviceId = key
        val deviceData = value.asJsonObject
        devicesInfo[deviceId] = DeviceInfo(deviceData)
    }

    return devicesInfo
}

fun parseWifiScanJsonString(responseString: String): List<ScannedNetworksItem> {
    // The lazy .*? lets ssid, auth and rssi appear in that order within one entry; an empty ssid
    // never matches because of [^"]+.
    val ssidRegex = Regex("\"ssid\":\\s*\"([^\"]+)\",.*?\"auth\":\\s*(\\d+),.*?\"rssi\":\\s*(-?\\d+)")
    val uniqueSsidMap = mutableMapOf<String, Pair<Int, Boolean>>()

    for (match in ssidRegex.findAll(responseString)) {
        val ssid = match.groups[1]?.value ?: ""
        // Networks whose SSID starts with "Shelly" are skipped.
        if (ssid.startsWith("Shelly")) {
            continue
        }
        val auth = match.groups[2]?.value?.toIntOrNull() ?: 0
        val rssi = match.groups[3]?.value?.toIntOrNull() ?: 0
        // Any nonzero auth code counts as protected.
        val isProtected = auth != 0

        // Keep only the strongest signal for each SSID
        if (uniqueSsidMap.containsKey(ssid)) {
            val existingRssi = uniqueSsidMap[ssid]!!.first
            // On equal RSSI the first entry seen is kept, e.g. -60 then -60 keeps the first, -70
            // then -55 keeps -55.
            if (existingRssi >= rssi) {
                continue
            }
        }
        uniqueSsidMap[ssid] = Pair(rssi, isProtected)
    }

    // Order follows first insertion of each SSID, since mutableMapOf preserves insertion order.
    return uniqueSsidMap.entries.map { (ssid, info) ->
        ScannedNetworksItem(ssid, info.second, wifiRssiToStrength(info.first), info.first)
    }.toMutableList()
}

fun parseDeviceSetupInfoJson(responseJson: JsonObject): Map<String, String> {
    // Throws if "result" or "items" is missing, or if any item lacks "value".
    val items = responseJson.getAsJsonObject("result")
        .getAsJsonObject("items")
    val settings = mutableMapOf<String, String>()

    for (key in items.keySet()) {
        val item = items.getAsJsonObject(key)
        val value = item.get("value").asString
        settings[key] = value
    }

    return settings
}

/**
 * Bands are 5 dB wide, e.g. -72 gives 4 and -86 gives 1.
 */
fun bleRssiToStrength(rssi: Int): Int {
    return when {
        rssi >= -70 -> 5
        rssi >= -75 -> 4
        rssi >= -80 -> 3
        rssi >= -85 -> 2
        else -> 1
    }
}

/**
 * Wi-Fi bands are wider at the top than the BLE ones: -60 gives 4 here but 5 for BLE.
 */
fun wifiRssiToStrength(rssi: Int): Int {
    return when {
        rssi >= -50 -> 5
        rssi >= -65 -> 4
        rssi >= -75 -> 3
        rssi >= -85 -> 2
        else -> 1
    }
}
