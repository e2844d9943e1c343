/*
 * Settings are read once, when Settings.getInstance is first called, from calvevex.properties on
 * the classpath. Every field looks in the environment first and falls back to that file.
 */
package calvevex

import java.net.URL
import java.util.Properties

/** Read from calvevex.properties; an environment variable of the same name overrides each one. */
class Settings private (get: String => String) {
  val apiGatewayURL: URL = new URL(get("API_GATEWAY_URL"))
  val apiGatewayRegion: String = get("API_GATEWAY_REGION")
  val maxOpenRequests: Int = get("MAX_OPEN_REQUESTS").toInt
  val connectionTimeoutMillis: Int = get("CONNECTION_TIMEOUT_MILLIS").toInt
  val readTimeoutMillis: Int = get("READ_TIMEOUT_MILLIS").toInt
  val futuresTimeoutSeconds: Int = get("FUTURES_TIMEOUT_SECONDS").toInt
  val s3Endpoint: String = get("S3_ENDPOINT")
}

object Settings {
  private lazy val instance: Settings = {
    val properties = new Properties
    val in = getClass.getResourceAsStream("/calvevex.properties")
    try properties.load(in) finally in.close()
    // A key found in neither place yields null, so building the instance throws on the URL and
    // toInt fields.
    new Settings(key => sys.env.getOrElse(key, properties.getProperty(key)))
  }

  def getInstance: Settings = instance
}
