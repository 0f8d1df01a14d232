@file:JvmName("LoginFragmentKt")

package com.solvovio.setup

import android.content.Context
import android.util.TypedValue

fun dpToPx(context: Context, valueInDp: Float): Float {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, valueInDp, context.resources.displayMetrics
    )
}
