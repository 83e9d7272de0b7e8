/*
 * Lists the three sign-in phases, beginning with an unresolved checking state.
 */
package com.obnevio.mcinsight

enum class AuthPhase {
    CHECKING,
    LOGGED_OUT,
    AUTHENTICATED,
}
