/*
 * Reads the settings from the loaded configuration and binds the static-file routes built from
 * them at the configured address and port. It prints where files are served, or prints the error
 * and terminates the actor system.
 */
import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import api.StaticRoutes
import settings.AeneasSettings

import scala.util.{Failure, Success}

/** Serves the static files of the node's web pages. */
object AeneasApp extends App {
  val settings = AeneasSettings.read()
  implicit val system: ActorSystem = ActorSystem("aeneas")
  import system.dispatcher
  val files = settings.staticFilesSettings
  Http().newServerAt(files.bindAddress, files.port).bind(new StaticRoutes(settings).generate).onComplete {
    case Success(_) => println(s"Serving ${files.staticFilesDir} at http://${files.bindAddress}:${files.port}/")
    case Failure(e) => println(s"Cannot serve at ${files.bindAddress}:${files.port}: ${e.getMessage}"); system.terminate()
  }
}
