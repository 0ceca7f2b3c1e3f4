/*
 * Top-level constants give the JSON keys of DevicePayloadMessage's fields; Java callers see them
 * on class DevicePayloadMessageKt.
 */
@file:JvmName("DevicePayloadMessageKt")

package com.velnelin.cloud.industry4.models.base

const val versionField = "v"

const val messageTypeField = "ty"

const val deviceTypeField = "dt"

const val payloadTypeField = "pt"

const val serialNumberField = "sn"

const val dataField = "data"

const val deviceInfoField = "info"

/**
 * "dd" is the key for messageContentDate and "gts" the key for messageCompositionDate.
 */
const val deviceDateField = "dd"

const val gatewayDateField = "gts"

const val gatewaySerialNumberField = "sng"

const val firmwareVersionField = "vfw"

const val sessionIDField = "sid"

const val transactionIDField = "tid"

const val extraDevicesField = "sns"
