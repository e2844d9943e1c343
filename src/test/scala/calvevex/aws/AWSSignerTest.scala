/*
 * Checks AWSSigner against Signature Version 4 recomputed by hand. It signs a POST, then rebuilds
 * the canonical request, the string to sign and the derived key from the returned X-Amz-Date. It
 * expects exactly Content-Type, X-Amz-Date and Authorization back, so the environment must supply
 * access keys and no session token.
 */
package calvevex.aws

import java.net.URI
import java.nio.charset.StandardCharsets.UTF_8
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import org.junit.Assert.assertEquals
import org.junit.Test

import scala.collection.JavaConverters._

class AWSSignerTest {
  private def hmac(key: Array[Byte], data: String): Array[Byte] = {
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(new SecretKeySpec(key, "HmacSHA256"))
    mac.doFinal(data.getBytes(UTF_8))
  }

  /** Compared with Signature Version 4 worked out step by step, with the credentials that the build sets. */
  @Test def authorizationIsSigV4OverTheGivenPayloadHash(): Unit = {
    assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", AWSSigner.sha256Hex(Array()))
    val payloadHash = AWSSigner.sha256Hex("""{"urls":[]}""".getBytes(UTF_8))
    val host = "abc123.execute-api.eu-west-1.amazonaws.com"
    val headers = AWSSigner.addSignature(AWSService.EXECUTE_API, "eu-west-1", new URI(s"https://$host/prod/vcf-query"),
      "POST", payloadHash, Map("Content-Type" -> "application/json").asJava).asScala

    val date = headers("X-Amz-Date")
    val scope = s"${date.take(8)}/eu-west-1/execute-api/aws4_request"
    // The empty query string is followed by lowercase headers in sorted order, and a blank line
    // ends them.
    val canonicalRequest = Seq("POST", "/prod/vcf-query", "", "content-type:application/json", s"host:$host",
      s"x-amz-date:$date", "", "content-type;host;x-amz-date", payloadHash).mkString("\n")
    val stringToSign = Seq("AWS4-HMAC-SHA256", date, scope, AWSSigner.sha256Hex(canonicalRequest.getBytes(UTF_8))).mkString("\n")
    // Folding over the four scope parts chains HMACs through date, region, service and
    // aws4_request.
    val signingKey = scope.split('/').foldLeft(("AWS4" + sys.env("AWS_SECRET_ACCESS_KEY")).getBytes(UTF_8))(hmac)
    val signature = hmac(signingKey, stringToSign).map("%02x".format(_)).mkString
    assertEquals(Map("Content-Type" -> "application/json", "X-Amz-Date" -> date, "Authorization" ->
      s"AWS4-HMAC-SHA256 Credential=${sys.env("AWS_ACCESS_KEY_ID")}/$scope, SignedHeaders=content-type;host;x-amz-date, Signature=$signature"),
      headers.toMap)
  }
}
