package run.lucy.app

internal suspend fun loadDeviceMediaThumbnailEntry(
    asset: EdgeMediaAsset,
    activity: MainActivity,
    client: MediaDataPlaneClient,
    target: DeviceDataPlaneTarget,
): Pair<String, DeviceMediaThumbnailLoadResult> {
    // The asset id is read before the thumbnail load starts.
    val assetId = asset.assetId
    // Pairing the result with the asset id lets callers running several loads match each thumbnail
    // result back to its asset.
    val result = loadDeviceMediaThumbnail(activity, asset, client, target)
    return assetId to result
}
