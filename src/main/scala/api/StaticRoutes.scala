/*
 * Serves GET requests as static files from the configured directory. The request path is mapped to
 * a file: "/" or "" goes to a default index page, and any other path is resolved under the
 * directory and rejected if it normalizes outside it. A missing target, or one that is not a
 * regular file, gets a 404. Otherwise the whole file is read and returned with a media type taken
 * from its extension.
 */
package api

import java.nio.file.{Files, Path, Paths}

import akka.http.scaladsl.model.{HttpEntity, _}
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route
import settings.AeneasSettings

class StaticRoutes(aeneasSettings: AeneasSettings) {

  val workingDirectory: String = aeneasSettings.staticFilesSettings.staticFilesDir

  /**
   * Returns the text after the last dot. A dotfile gives "", and a name with no dot gives back the
   * whole name, because index -1 means drop(0).
   */
  private def getExtensions(fileName: String): String = {
    val index: Int = fileName.lastIndexOf('.')
    if (index == 0) "" else fileName.drop(index + 1)
  }

  /**
   * Tries index.html and then index.htm. An empty path is returned when neither exists, and the
   * regular-file check in generate turns that into a 404.
   */
  private def getDefaultPage: Path = {
    val fullPath = Paths.get(workingDirectory + "/index.html") :: Paths.get(workingDirectory + "/index.htm") :: Nil
    val res = fullPath.filter(Files.exists(_))
    if (res.nonEmpty) res.head else Paths.get("")
  }

  /**
   * Both paths are normalized before the prefix test, so a request such as "/../x" lands outside
   * the base and yields None.
   */
  private def resolveInWorkingDirectory(requestPath: String): Option[Path] = {
    val base = Paths.get(workingDirectory + "/").toAbsolutePath.normalize
    val target = Paths.get(workingDirectory + requestPath).toAbsolutePath.normalize
    if (target.startsWith(base)) Some(target) else None
  }

  def generate: Route = logRequestResult("aeneas-micro-http-server") {
      get {
        entity(as[HttpRequest]) { requestData =>
          complete {
            val defaultPage: Option[Path] = requestData.uri.path.toString match {
              case "/" => Some(getDefaultPage)
              case "" => Some(getDefaultPage)
              case _ => resolveInWorkingDirectory(requestData.uri.path.toString)
            }
            defaultPage.filter(Files.isRegularFile(_)) match {
              case None => HttpResponse(StatusCodes.NotFound)
              case Some(fullPath) =>
                val ext = getExtensions(fullPath.getFileName.toString)
                // text/plain is used when the extension has no known media type, and the charset
                // is always UTF-8.
                val c = ContentType(
                  MediaTypes.forExtensionOption(ext).getOrElse(MediaTypes.`text/plain`),
                  () => HttpCharsets.`UTF-8`)
                println(s"fullPath: $fullPath")
                // Reads the whole file into memory before responding.
                val byteArray = Files.readAllBytes(fullPath)
                HttpResponse(StatusCodes.OK, entity = HttpEntity(c, byteArray))
            }
          }
        }
      }
    }
}
