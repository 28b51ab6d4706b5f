package com.renvevik.syriangateway

import android.net.Network
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

/**
 * Network.getAllByName calls libcore's getAllByNameOnNet, which a JVM lacks; under Robolectric
 * the name is resolved by the JVM instead.
 */
@Implements(Network::class)
class ShadowNetworkDns : ShadowNetwork() {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}
