/*
 * Runs a one-off local query of many VCF files over a single genomic range, calling the Lambda
 * handler directly instead of through a deployed function. It parses one command-line argument of
 * the form contig:start-end and pairs those values with a fixed list of 98 gzipped VCF locations
 * on S3 to build a VCFRangeQuery. That query is turned into JSON bytes with Jackson and passed to
 * LambdaVCFQuery.handleRequest through in-memory streams. The handler's output is captured in a
 * byte buffer and printed once the handler returns.
 */
package calvevex.lambda

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.nio.charset.StandardCharsets

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import com.typesafe.scalalogging.LazyLogging

/**
 * As an App, the body below runs top to bottom at startup with args bound to the command line, so
 * each val is set in the order written and later steps depend on the ones above them.
 */
object Nyx extends App with LazyLogging {
  import java.util.regex.Pattern
  /**
   * The pattern is anchored at both ends, so it must match the whole argument. The contig is one
   * or more characters other than a colon, so a contig name that contains a colon cannot match.
   * Each coordinate must start with a digit and may contain commas after it. For example,
   * "chr7:1,200,000-1,250,000" gives contig "chr7", start "1,200,000" and end "1,250,000".
   */
  val rangePattern = Pattern.compile("^([^:]+):([0-9][0-9,]*)\\-([0-9][0-9,]*)$")
  // Fails fast, before any group is read, unless there is exactly one argument and that argument
  // matches the whole pattern. An empty args array or a second argument is rejected in the same
  // way as a malformed range.
  if (!(args.length == 1 && rangePattern.matcher(args(0)).matches()))
    throw new IllegalArgumentException("first argument must be a range <contig>:<start>-<end>")
  /**
   * A fresh matcher is needed here because the one used in the check above was not kept.
   */
  val m = rangePattern.matcher(args(0))
  // group() throws IllegalStateException until a match attempt succeeds. The argument is already
  // known to match, so find() succeeds and the groups are the same as in the full-string match.
  m.find()
  val chr = m.group(1)
  /**
   * Commas are stripped before parsing, so "1,200,000" becomes 1200000. A value above
   * Int.MaxValue, such as "3,000,000,000", makes toInt throw NumberFormatException. Start and end
   * are not compared here and reach the query in the order given.
   */
  val start = m.group(2).replaceAll(",","").toInt
  val end = m.group(3).replaceAll(",","").toInt
  /**
   * The list is fixed and does not depend on the arguments; its order is kept when it is passed
   * into the query.
   */
  val urls = List(
    "s3://variant-archive.example/sample-001.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-002.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-003.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-004.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-005.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-006.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-007.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-008.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-009.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-010.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-011.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-012.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-013.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-014.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-015.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-016.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-017.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-018.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-019.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-020.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-021.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-022.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-023.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-024.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-025.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-026.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-027.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-028.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-029.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-030.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-031.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-032.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-033.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-034.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-035.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-036.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-037.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-038.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-039.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-040.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-041.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-042.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-043.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-044.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-045.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-046.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-047.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-048.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-049.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-050.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-051.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-052.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-053.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-054.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-055.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-056.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-057.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-058.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-059.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-060.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-061.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-062.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-063.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-064.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-065.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-066.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-067.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-068.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-069.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-070.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-071.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-072.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-073.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-074.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-075.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-076.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-077.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-078.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-079.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-080.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-081.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-082.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-083.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-084.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-085.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-086.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-087.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-088.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-089.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-090.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-091.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-092.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-093.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-094.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-095.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-096.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-097.Germline.HighConfidence.valid.vcf.gz"
    ,"s3://variant-archive.example/sample-098.Germline.HighConfidence.valid.vcf.gz"
  )
  /**
   * The query is built from the URL list, contig, start and end, in that order. Its serialized
   * form becomes the request body for the handler.
   */
  val qry = new VCFRangeQuery(urls, chr,start,end)
  /**
   * Registering DefaultScalaModule lets Jackson handle Scala types such as the immutable List of
   * URLs and Scala class fields, which the plain ObjectMapper is not set up to handle.
   */
  val mapper = new ObjectMapper().registerModule(new DefaultScalaModule)
  /**
   * writeValueAsBytes encodes the JSON as UTF-8, so the handler receives the same kind of byte
   * stream it would get as a Lambda request payload.
   */
  val json:Array[Byte] = mapper.writeValueAsBytes(qry)
  /**
   * Collects everything the handler writes in memory, so nothing is printed until the handler
   * returns.
   */
  val baos = new ByteArrayOutputStream()
  // The call follows the stream-handler shape of input stream, output stream and context. The
  // request is read from the JSON bytes and the response is written into baos. The context is
  // passed as null, so this local run supplies none.
  new LambdaVCFQuery().handleRequest(new ByteArrayInputStream(json),baos,null)
  // The response bytes are decoded as UTF-8.
  println(baos.toString(StandardCharsets.UTF_8.name))
}
