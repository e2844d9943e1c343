package calvevex.aws

import java.net.URI
import java.security.MessageDigest

import com.amazonaws.{DefaultRequest, SignableRequest}
import com.amazonaws.auth.{AWS4Signer, DefaultAWSCredentialsProviderChain}
import com.amazonaws.http.HttpMethodName
import com.amazonaws.util.BinaryUtils

import scala.collection.JavaConverters._

/** AWS Signature Version 4 for requests that are sent by another HTTP client. */
object AWSSigner {
  def sha256Hex(bytes: Array[Byte]): String = BinaryUtils.toHex(MessageDigest.getInstance("SHA-256").digest(bytes))

  /**
   * Returns the headers plus X-Amz-Date, Authorization and, for session credentials, X-Amz-Security-Token,
   * signed over the given payload hash with credentials from the default provider chain. Host is signed
   * but not returned: the HTTP client sends it.
   */
  def addSignature(service: AWSService, region: String, uri: URI, method: String, payloadSha256Hex: String,
                   headers: java.util.Map[String, String]): java.util.Map[String, String] = {
    val request = new DefaultRequest[Void](service.signingName)
    request.setHttpMethod(HttpMethodName.valueOf(method))
    request.setEndpoint(new URI(uri.getScheme, null, uri.getHost, uri.getPort, null, null, null))
    request.setResourcePath(uri.getRawPath)
    request.setHeaders(headers)
    val signer = new AWS4Signer {
      override protected def calculateContentHash(request: SignableRequest[_]): String = payloadSha256Hex
    }
    signer.setServiceName(service.signingName)
    signer.setRegionName(region)
    signer.sign(request, DefaultAWSCredentialsProviderChain.getInstance.getCredentials)
    (request.getHeaders.asScala - "Host").asJava
  }
}
