package calvevex.lambda

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}

import calvevex.stubs.ApiGatewayStandIn
import org.junit.Assert.{assertEquals, assertThrows}
import org.junit.Test

import scala.collection.JavaConverters._
import scalaj.http.HttpStatusException

object LambdaVCFQueryTest {
  // One per JVM: its constructor sets the JVM's URL stream handler factory.
  lazy val handler = new LambdaVCFQuery
}

/** Reads the VCFs that stubs/make-data.sh writes, from the S3 stand-in that stubs/up starts. */
class LambdaVCFQueryTest {
  import LambdaVCFQueryTest.handler

  private def url(sample: Int) = f"s3://variant-archive.example/sample-$sample%03d.Germline.HighConfidence.valid.vcf.gz"

  /** The IDs of the records in each list that the handler writes. */
  private def query(urls: Seq[String], chr: String, start: Int, end: Int): Seq[Seq[String]] = {
    val out = new ByteArrayOutputStream
    val in = new ByteArrayInputStream(VCFRangeQuery(urls, chr, start, end).asByteArray(handler.mapper))
    handler.handleRequest(in, out, null)
    handler.mapper.readTree(out.toByteArray).asScala.map(_.asScala.map(_.get("id").asText).toSeq).toSeq
  }

  @Test def oneVcfGivesTheRecordsInTheRangeWithBothEndsIncluded(): Unit =
    assertEquals(Seq(Seq("s7_1007", "s7_2007")), query(Seq(url(7)), "chr1", 1007, 2007))

  @Test def noUrlsGiveNoListsAndAMissingContigAnEmptyList(): Unit = {
    assertEquals(Seq(), query(Seq(), "chr1", 1, 5000))
    assertEquals(Seq(Seq()), query(Seq(url(1)), "chrX", 1, 5000))
  }

  @Test def severalVcfsFanOutThroughTheGatewayInInputOrder(): Unit = {
    // Three URLs, no more than maxOpenRequests: every batch holds one URL, so no batch fans out again
    // on this JVM's few global threads.
    val gateway = ApiGatewayStandIn.start(handler)
    try assertEquals(Seq(Seq("s3_1003", "s3_2003"), Seq("s1_1001", "s1_2001"), Seq("s2_1002", "s2_2002")),
      query(Seq(url(3), url(1), url(2)), "chr1", 1000, 2500))
    finally gateway.stop(0)
  }

  @Test def aBatchAnsweredWithAnErrorStatusFailsTheQuery(): Unit = {
    // The stand-in answers 500 for the batch whose VCF is missing; it is the first, whose answer the
    // query reads before it returns.
    val gateway = ApiGatewayStandIn.start(handler)
    try assertEquals(500, assertThrows(classOf[HttpStatusException],
      () => { query(Seq("s3://variant-archive.example/missing.vcf.gz", url(1)), "chr1", 1000, 2500); () }).code)
    finally gateway.stop(0)
  }
}
