/*
 * Possible link states, held in GwState.link and shown as notification text.
 */
package com.renvevik.syriangateway

enum class Link { STOPPED, CONNECTING, ONLINE, ERROR }
