/*
 * Reads the static-file folder, bind address and port from the aeneas.staticFiles section of the
 * configuration, by default the one ConfigFactory.load finds. A missing key makes read throw.
 */
package settings

import com.typesafe.config.{Config, ConfigFactory}

case class StaticFilesSettings(staticFilesDir: String, bindAddress: String, port: Int)

case class AeneasSettings(staticFilesSettings: StaticFilesSettings)

object AeneasSettings {
  def read(config: Config = ConfigFactory.load()): AeneasSettings = {
    val files = config.getConfig("aeneas.staticFiles")
    AeneasSettings(StaticFilesSettings(files.getString("staticFilesDir"), files.getString("bindAddress"), files.getInt("port")))
  }
}
