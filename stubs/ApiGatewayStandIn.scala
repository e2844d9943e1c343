// Stand-in for API Gateway invoking this project's Lambda function, which can't be had here: an HTTP
// server on this machine that hands each POST body on the path of Settings.apiGatewayURL to one
// LambdaVCFQuery (context null) and answers 200 with what it wrote, or 500 with the error. It checks
// no signature.
package calvevex.stubs

import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.Executors

import calvevex.Settings
import calvevex.lambda.LambdaVCFQuery
import com.sun.net.httpserver.{HttpExchange, HttpServer}

object ApiGatewayStandIn {
  def start(handler: LambdaVCFQuery): HttpServer = {
    val url = Settings.getInstance.apiGatewayURL
    val server = HttpServer.create(new InetSocketAddress(url.getHost, url.getPort), 0)
    server.createContext(url.getPath, (exchange: HttpExchange) => {
      val out = new ByteArrayOutputStream
      val (status, body) =
        try { handler.handleRequest(exchange.getRequestBody, out, null); (200, out.toByteArray) }
        catch { case e: Exception => (500, e.toString.getBytes(UTF_8)) }
      exchange.sendResponseHeaders(status, body.length)
      exchange.getResponseBody.write(body)
      exchange.close()
    })
    // A batch of several URLs posts back to this server while its own request is open.
    server.setExecutor(Executors.newCachedThreadPool())
    server.start()
    server
  }

  def main(args: Array[String]): Unit = start(new LambdaVCFQuery)
}
