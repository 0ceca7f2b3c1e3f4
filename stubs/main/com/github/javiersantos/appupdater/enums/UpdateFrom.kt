// Replacement of the AppUpdater library (com.github.javiersantos.appupdater): where the latest release is read.
// Only the JSON feed is served here.
package com.github.javiersantos.appupdater.enums

enum class UpdateFrom { JSON }
