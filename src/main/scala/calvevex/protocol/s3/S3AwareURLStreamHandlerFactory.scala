package calvevex.protocol.s3

import java.io.InputStream
import java.net.{URL, URLConnection, URLStreamHandler, URLStreamHandlerFactory}

import calvevex.Settings
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration
import com.amazonaws.services.s3.{AmazonS3, AmazonS3ClientBuilder}

/** Makes s3://bucket/key URLs valid; opening one reads that object. Other protocols keep the JDK's handlers. */
class S3AwareURLStreamHandlerFactory extends URLStreamHandlerFactory {
  override def createURLStreamHandler(protocol: String): URLStreamHandler =
    if (protocol != "s3") null else new URLStreamHandler {
      override def openConnection(url: URL): URLConnection = new URLConnection(url) {
        override def connect(): Unit = ()
        override def getInputStream: InputStream =
          S3AwareURLStreamHandlerFactory.s3.getObject(url.getHost, url.getPath.drop(1)).getObjectContent
      }
    }
}

object S3AwareURLStreamHandlerFactory {
  /** AWS's own S3, or Settings.s3Endpoint with path-style addressing when that is set. */
  lazy val s3: AmazonS3 = {
    val settings = Settings.getInstance
    if (settings.s3Endpoint.isEmpty) AmazonS3ClientBuilder.defaultClient()
    else AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true)
      .withEndpointConfiguration(new EndpointConfiguration(settings.s3Endpoint, settings.apiGatewayRegion)).build()
  }
}
