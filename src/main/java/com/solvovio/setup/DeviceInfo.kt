/*
 * Reads the required name and type strings from a device-description JSON object, throwing when
 * either is missing.
 */
package com.solvovio.setup

import com.google.gson.JsonObject

class DeviceInfo (deviceInfoJson: JsonObject) {
    val name: String = deviceInfoJson.get("name")!!.asString
    val type: String = deviceInfoJson.get("type")!!.asString
}
