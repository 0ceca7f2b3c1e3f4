// Stand-in for the app-update feed server: on the web stand-in, serves at the path that the app's settings
// name (app.update.url) the JSON feed of the release last given to publish().
package standin

object AppUpdateStandIn {
    const val FEED_PATH = "/app-update/latest.json"

    @Volatile private var latestVersion = "1.0.0"
    @Volatile private var latestVersionCode = 1

    fun start(): String {
        WebStandIn.handle(FEED_PATH) { exchange ->
            WebStandIn.respond(exchange, 200, """{"latestVersion":"$latestVersion","latestVersionCode":$latestVersionCode,""" +
                    """"url":"${WebStandIn.BASE_URL}/app-update/download/$latestVersion","releaseNotes":["Release $latestVersion"]}""")
        }
        return WebStandIn.start()
    }

    fun publish(version: String, versionCode: Int) {
        latestVersion = version
        latestVersionCode = versionCode
    }
}
