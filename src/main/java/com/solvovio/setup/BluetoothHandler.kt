package com.solvovio.setup

import com.google.firebase.Firebase
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.crashlytics
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException

/**
 * Backslash must be escaped first, or the backslashes added by later replacements would be
 * doubled.
 */
fun encodeStringForJson (input: String): String {
    val replaced = input
        .replace("\\", "\\\\") // Backslash
        .replace("\"", "\\\"") // Double quote
        .replace("\b", "\\b")  // Backspace
        .replace("\r", "\\r")  // Carriage return
        .replace("\n", "\\n")  // Newline
        .replace("\t", "\\t")  // Tab
        .replace("\u000C", "\\f") // Formfeed

    // Add quotes around the string.
    return "\"$replaced\""
}

fun isValidJson (jsonString: String): Boolean {
    try {
        // An empty string counts as invalid before the parser is called.
        if (jsonString=="") return false
        // Only JsonSyntaxException is caught, so other parse exceptions reach the caller.
        JsonParser.parseString(jsonString)
    } catch (e: JsonSyntaxException) {
        return false
    }
    return true
}


val crashlytics: FirebaseCrashlytics = Firebase.crashlytics
