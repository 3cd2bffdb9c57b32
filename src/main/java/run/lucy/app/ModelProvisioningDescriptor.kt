/*
 * Models two ways a model can be provisioned, a Cephalon route with its own fields or a Custom one
 * wrapping a ModelProvisioningRequest, so callers can read the shared properties without checking
 * which kind they hold.
 */
package run.lucy.app

sealed class ModelProvisioningDescriptor {
    abstract val receiptModelID: String
    abstract val baseURL: String
    abstract val imageInputMode: HermesImageInputMode
    abstract val auxiliarySignature: String

    data class Cephalon(
        val modelID: String,
        override val baseURL: String,
        override val imageInputMode: HermesImageInputMode,
        val auxiliaryModels: List<HermesAuxiliaryModelProvisioningRoute>,
        override val auxiliarySignature: String
    ) : ModelProvisioningDescriptor() {
        /**
         * For Cephalon the receipt ID is always the model ID itself.
         */
        override val receiptModelID: String = modelID
    }

    data class Custom(
        val request: ModelProvisioningRequest,
        override val receiptModelID: String
    ) : ModelProvisioningDescriptor() {
        /**
         * Custom copies these three values from the request once, at construction, and does not
         * read the request again on later access.
         */
        override val baseURL: String = request.baseURL

        override val imageInputMode: HermesImageInputMode = request.imageInputMode

        override val auxiliarySignature: String = request.auxiliarySignature
    }
}
