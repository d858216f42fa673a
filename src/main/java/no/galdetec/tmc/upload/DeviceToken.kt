/*
 * Request body carrying a device token for the device-token upload endpoint.
 */
package no.galdetec.tmc.upload

data class DeviceToken(
        var deviceToken: String
)
