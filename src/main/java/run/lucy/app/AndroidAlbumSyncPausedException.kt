package run.lucy.app

import java.util.concurrent.CancellationException

/**
 * Thrown when album sync is paused deliberately. Carries the reason that paused it and uses the
 * reason's detail as the message.
 */
class AndroidAlbumSyncPausedException(val reason: AndroidAlbumSyncPauseReason) :
    CancellationException(reason.detail)
