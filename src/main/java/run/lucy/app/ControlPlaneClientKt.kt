/*
 * Provides helpers for detecting authorization-failure HTTP errors and for writing nullable values
 * into a JSONObject.
 */
@file:JvmName("ControlPlaneClientKt")

package run.lucy.app

import org.json.JSONObject

fun Throwable.isUnauthorizedHttpStatus(): Boolean =
    this is LucyServiceHttpException && (statusCode == 401 || statusCode == 403)

internal fun JSONObject.putNullable(name: String, value: Any?): JSONObject = put(
    name,
    when (value) {
        null -> JSONObject.NULL
        else -> value
    },
)
