/*
 * Answers a JSON range query over one or more VCF URLs with a JSON list of variant records for
 * each URL. A single URL is read directly through its tabix index. Several URLs are split into
 * batches, each posted as a signed request to the configured API Gateway endpoint, and the
 * responses are gathered concurrently. The constructor installs S3-aware URL and seekable-stream
 * factories before any reader opens a stream.
 */
package calvevex.lambda

import java.io.{InputStream, OutputStream}
import java.net.URL

import com.amazonaws.services.lambda.runtime.{Context, RequestStreamHandler}
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import com.typesafe.scalalogging.LazyLogging
import htsjdk.samtools.seekablestream.SeekableStreamFactory
import htsjdk.variant.variantcontext.VariantContext
import org.slf4j.MDC
import calvevex.Settings
import calvevex.aws.{AWSService, AWSSigner}
import calvevex.htsjdk.{S3AwareSeekableStreamFactory, TabixVCFReader}
import calvevex.protocol.s3.S3AwareURLStreamHandlerFactory

import scala.collection.JavaConverters._
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scalaj.http.{Http, HttpOptions, HttpResponse}

class LambdaVCFQuery extends RequestStreamHandler with LazyLogging {
  // The JVM accepts this factory only once, so constructing a second instance in the same JVM
  // throws an Error.
  URL.setURLStreamHandlerFactory(new S3AwareURLStreamHandlerFactory)
  SeekableStreamFactory.setInstance(new S3AwareSeekableStreamFactory)

  val settings: Settings = Settings.getInstance
  val mapper: ObjectMapper = new ObjectMapper().registerModule(new DefaultScalaModule)

  override def handleRequest(inputStream: InputStream, outputStream: OutputStream, context: Context): Unit = {
    // Tags every log line of this request with its id, using a placeholder when no context is
    // given.
    MDC.put("AWSRequestId", Option(context).map(_.getAwsRequestId).getOrElse("NO-REQUEST-ID"))
    val query: VCFRangeQuery = mapper.readValue(inputStream, classOf[VCFRangeQuery])

    mapper.writeValue(outputStream, executeQuery(query.urls, query.chr, query.start, query.end))
  }

  def executeQuery(vcfUrls: Seq[String], chr: String, start: Int, end: Int): Seq[Seq[VariantContext]] = vcfUrls match {
    case Nil =>
      logger.info(s"""executeQuery("<empty>", "$chr", $start, $end)""")
      Nil
    case oneVcf :: Nil =>
      logger.info(s"""executeQuery("$oneVcf", "$chr", $start, $end)""")
      // The index is expected beside the data file, e.g. "a.vcf.gz" gives "a.vcf.gz.tbi".
      val idxUrl = oneVcf + ".tbi"
      val reader: TabixVCFReader = new TabixVCFReader(oneVcf, idxUrl)
      Seq(reader.query(chr, start, end).asScala.toSeq)
    case _ =>
      val nUrls = vcfUrls.length
      logger.info(s"""executeQuery(<$nUrls VCFs>..., "$chr", $start, $end)""")

      // Capping at the URL count keeps every batch non-empty, e.g. 10 URLs with a limit of 4 give
      // 4 batches.
      val maxBatches = scala.math.min(nUrls, settings.maxOpenRequests)
      val urlBatches = cut(vcfUrls, maxBatches).toSeq
      val future: Future[Seq[HttpResponse[Array[Byte]]]] = Future.sequence { urlBatches.map { thisBatch =>
        val batchQuery: VCFRangeQuery = new VCFRangeQuery(thisBatch, chr, start, end)
        val requestBody: Array[Byte] = batchQuery.asByteArray(mapper)
        val requestBodySHA256: String = AWSSigner.sha256Hex(requestBody)

        val userHeaders: java.util.Map[String, String] = Map("Content-Type" -> "application/json").asJava
        // The signature covers the SHA-256 of the exact body bytes, so the body must not change
        // after it is hashed.
        val signedHeaders: java.util.Map[String, String] = AWSSigner.addSignature(AWSService.EXECUTE_API, settings.apiGatewayRegion, settings.apiGatewayURL.toURI, "POST", requestBodySHA256, userHeaders)

        val request = Http(settings.apiGatewayURL.toString).postData(requestBody)
          .headers(signedHeaders.asScala.toSeq)
          .option(HttpOptions.connTimeout(settings.connectionTimeoutMillis))
          .option(HttpOptions.readTimeout(settings.readTimeoutMillis))

        // asBytes blocks, so wrapping it in a Future lets all batches run at once on the global
        // pool.
        Future { request.asBytes }
      }}

      val results: Future[Seq[Seq[VariantContext]]] = {
        // cut and Future.sequence both keep order, so the flattened results stay aligned with the
        // input URLs. A batch answered with an error status fails the query with an HttpStatusException.
        future.map(responses => responses.flatMap(rsp => {
          mapper.readValue(rsp.throwError.body, classOf[Seq[Seq[VariantContext]]])
        }))
      }

      // If the batches do not finish within futuresTimeoutSeconds, the timeout exception
      // propagates out of handleRequest.
      Await.result(results, settings.futuresTimeoutSeconds.seconds)
  }

  // Splits xs into n groups whose sizes differ by at most one
  private def cut[A](xs: Seq[A], n: Int) = {
    // n must be between 1 and xs.size, otherwise quot is zero and grouped throws.
    val quot = xs.size / n
    val rem = xs.size % n
    // Example: 10 items and n = 4 give quot 2 and rem 2, a split at 4, and groups of sizes 2, 2, 3
    // and 3.
    val (smaller, bigger) = xs.splitAt(xs.size - rem * (quot + 1))
    smaller.grouped(quot) ++ bigger.grouped(quot + 1)
  }
}
