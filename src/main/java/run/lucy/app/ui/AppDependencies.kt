/*
 * Bundles the session store into one value that is handed to UI code.
 */
package run.lucy.app.ui

import run.lucy.app.SessionStore

data class AppDependencies(
    val sessionStore: SessionStore,
)
