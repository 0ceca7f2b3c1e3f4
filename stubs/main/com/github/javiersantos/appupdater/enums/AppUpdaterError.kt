// Replacement of the AppUpdater library (com.github.javiersantos.appupdater): why a check failed.
package com.github.javiersantos.appupdater.enums

enum class AppUpdaterError { NETWORK_NOT_AVAILABLE, JSON_URL_MALFORMED, JSON_ERROR }
