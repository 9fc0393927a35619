/*
 * Tests the static-file routes against a temporary folder that holds two index files, a script, a
 * file of unknown extension and a subfolder, plus a file beside the folder that a path with dots
 * would reach. index.html must win at the root, and media types must follow the extension, with
 * text/plain as fallback. Missing files, folders and paths climbing out must all get 404.
 */
package api

import java.nio.file.Files

import akka.http.scaladsl.model.{ContentTypes, HttpRequest, MediaTypes, StatusCodes, Uri}
import akka.http.scaladsl.server.Route
import akka.http.scaladsl.testkit.ScalatestRouteTest
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import settings.{AeneasSettings, StaticFilesSettings}

import scala.concurrent.Await
import scala.concurrent.duration._

class StaticRoutesSpec extends AnyWordSpec with Matchers with ScalatestRouteTest {
  private val dir = Files.createTempDirectory("static")
  Files.write(dir.resolve("index.html"), "<p>html</p>".getBytes)
  // index.htm exists only so the root test shows that index.html takes precedence over it.
  Files.write(dir.resolve("index.htm"), "<p>htm</p>".getBytes)
  Files.write(dir.resolve("app.js"), "var a = 1;".getBytes)
  Files.write(dir.resolve("notes.unknownext"), "notes".getBytes)
  // The file outside the folder exists, so a 404 for /../x shows the climb was refused, not that
  // the target was absent.
  Files.write(dir.getParent.resolve("x"), "outside".getBytes)
  Files.createDirectory(dir.resolve("sub"))

  /**
   * Port 0 is never bound here, because the routes are run without a server.
   */
  private val route = new StaticRoutes(AeneasSettings(StaticFilesSettings(dir.toString, "127.0.0.1", 0))).generate

  "StaticRoutes" should {
    "serve index.html at / before index.htm" in {
      Get("/") ~> route ~> check {
        contentType shouldBe ContentTypes.`text/html(UTF-8)`
        responseAs[String] shouldBe "<p>html</p>"
      }
    }
    "serve a file with its media type, or text/plain for an unknown extension" in {
      Get("/app.js") ~> route ~> check {
        contentType.mediaType shouldBe MediaTypes.`application/javascript`
        responseAs[Array[Byte]] shouldBe "var a = 1;".getBytes
      }
      Get("/notes.unknownext") ~> route ~> check {
        contentType shouldBe ContentTypes.`text/plain(UTF-8)`
      }
    }
    "answer 404 for a missing file or a folder" in {
      Get("/missing.html") ~> route ~> check { status shouldBe StatusCodes.NotFound }
      // A folder gets 404 rather than a listing or its index.
      Get("/sub") ~> route ~> check { status shouldBe StatusCodes.NotFound }
    }
    "refuse a path that climbs out of the folder" in {
      // The test kit would resolve the dots away, as the HTTP server does, so the route is called directly.
      val response = Route.toFunction(route).apply(HttpRequest(uri = Uri("/").withPath(Uri.Path("/../x"))))
      Await.result(response, 3.seconds).status shouldBe StatusCodes.NotFound
    }
  }
}
