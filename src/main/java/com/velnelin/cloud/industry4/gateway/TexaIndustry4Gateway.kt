package com.velnelin.cloud.industry4.gateway

/**
 * Private to this file, so only code here can use it.
 */
private const val WorkName: String = "TexaIndustry4GatewayWorker"
