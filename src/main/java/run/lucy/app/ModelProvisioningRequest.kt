/*
 * Holds one request to provision a model provider and serializes it to JSON. The request covers
 * the provider, credentials, endpoint and model, flags for writing config and env, switching the
 * default model and restarting, and auxiliary model routes. The desired hash is derived from only
 * part of this data: it uses provider, name, URL, model, API mode, key env, image mode and
 * auxiliary routes. The API key and the boolean flags play no part in it.
 */
package run.lucy.app

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each instance gets a fresh random operationID by default. So two requests with identical
 * settings differ in operationID but share the same derived effectiveDesiredHash.
 */
data class ModelProvisioningRequest(
    val providerID: String,
    val providerName: String?,
    val apiKey: String,
    val baseURL: String,
    val modelID: String,
    val apiMode: String? = null,
    val keyEnv: String? = null,
    val writeConfig: Boolean = true,
    val writeEnv: Boolean = true,
    val switchDefaultModel: Boolean = true,
    val imageInputMode: HermesImageInputMode = HermesImageInputMode.Native,
    val restartRequested: Boolean = true,
    val operationID: String = UUID.randomUUID().toString(),
    val desiredHash: String? = null,
    val auxiliaryModels: List<HermesAuxiliaryModelProvisioningRoute> = emptyList(),
) {
    // Uses the explicit hash when given, otherwise derives one from the request's settings.
    val effectiveDesiredHash: String
        get() = desiredHash?.trim()?.takeIf { it.isNotEmpty() } ?: makeModelProvisioningDesiredHash(
            providerID,
            providerName,
            baseURL,
            modelID,
            apiMode,
            keyEnv,
            imageInputMode,
            auxiliaryModels,
        )

    fun toJson(): JSONObject {
        // Keys use "Id"/"Url" spellings unlike the property names. Optional strings are trimmed,
        // and blank ones become null before putNullableLocal. Because effectiveDesiredHash is
        // used, a whitespace-only desiredHash falls back to the derived hash.
        return JSONObject()
            .put("providerId", providerID.trim())
            .put("operationID", operationID.trim())
            .put("desiredHash", effectiveDesiredHash)
            .putNullableLocal("providerName", providerName?.trim()?.takeIf { it.isNotEmpty() })
            .put("modelId", modelID.trim())
            .put("apiKey", apiKey.trim())
            .put("baseUrl", baseURL.trim())
            .putNullableLocal("apiMode", apiMode?.trim()?.takeIf { it.isNotEmpty() })
            .putNullableLocal("keyEnv", keyEnv?.trim()?.takeIf { it.isNotEmpty() })
            .put("writeConfig", writeConfig)
            .put("writeEnv", writeEnv)
            .put("switchDefaultModel", switchDefaultModel)
            .put("imageInputMode", imageInputMode.storageValue)
            .put("restartRequested", restartRequested)
            .put(
                "auxiliaryModels",
                JSONArray(auxiliaryModels.map { auxiliaryModel -> auxiliaryModel.toJson() }),
            )
    }

    /**
     * Delegates to the list-level auxiliarySignature extension on auxiliaryModels.
     */
    val auxiliarySignature: String
        get() = auxiliaryModels.auxiliarySignature()
}
