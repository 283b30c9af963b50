/*
 * Lists a call's lifecycle phases, from preflight checks through ringing and active to ending.
 */
package com.solsalia.sil

enum class SILCallPhase {
    IDLE,
    PERMISSION_PREFLIGHT,
    TURN_PREFLIGHT,
    STARTING,
    OUTGOING_RINGING,
    INCOMING_RINGING,
    ANSWERING,
    CONNECTING,
    ACTIVE,
    RECONNECTING,
    ENDING,
    TERMINAL,
    OFFLINE,
    ERROR,
}
