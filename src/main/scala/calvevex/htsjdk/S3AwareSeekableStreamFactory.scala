package calvevex.htsjdk

import java.net.{URI, URL}

import calvevex.protocol.s3.S3AwareURLStreamHandlerFactory.s3
import com.amazonaws.services.s3.model.GetObjectRequest
import htsjdk.samtools.seekablestream.{ISeekableStreamFactory, SeekableStream, SeekableStreamFactory}

/** Opens s3:// paths and URLs as seekable streams over the object; every other path goes to htsjdk's default. */
class S3AwareSeekableStreamFactory extends ISeekableStreamFactory {
  // Taken before LambdaVCFQuery replaces it with this factory.
  private val default = SeekableStreamFactory.getInstance

  override def getStreamFor(url: URL): SeekableStream =
    if (url.getProtocol == "s3") new S3SeekableStream(url.toURI) else default.getStreamFor(url)

  override def getStreamFor(path: String): SeekableStream =
    if (path.startsWith("s3://")) new S3SeekableStream(new URI(path)) else default.getStreamFor(path)

  override def getBufferedStream(stream: SeekableStream): SeekableStream = default.getBufferedStream(stream)

  override def getBufferedStream(stream: SeekableStream, bufferSize: Int): SeekableStream =
    default.getBufferedStream(stream, bufferSize)
}

/** Each read is one ranged GET of s3://bucket/key. */
private class S3SeekableStream(uri: URI) extends SeekableStream {
  private val bucket = uri.getHost
  private val key = uri.getPath.drop(1)
  /**
   * The object size is fetched once, at construction, and bounds every later read.
   */
  private val size = s3.getObjectMetadata(bucket, key).getContentLength
  private var pos = 0L

  override def length(): Long = size
  override def position(): Long = pos
  override def seek(position: Long): Unit = pos = position
  override def eof(): Boolean = pos >= size
  override def getSource: String = uri.toString
  override def close(): Unit = ()

  override def read(): Int = {
    val b = new Array[Byte](1)
    // Masking gives 0 to 255, so a 0xFF byte is not mistaken for the -1 end marker.
    if (read(b, 0, 1) < 1) -1 else b(0) & 0xff
  }

  override def read(buffer: Array[Byte], offset: Int, length: Int): Int =
    if (length == 0) 0 else if (eof()) -1 else {
      // The request is clamped to the bytes left; with size 100, pos 90 and length 64, n is 10 and
      // the inclusive range is 90-99.
      val n = math.min(length.toLong, size - pos).toInt
      val in = s3.getObject(new GetObjectRequest(bucket, key).withRange(pos, pos + n - 1)).getObjectContent
      // pos advances only by the bytes actually received, which can be fewer than n.
      val got = try in.readNBytes(buffer, offset, n) finally in.close()
      pos += got
      got
    }
}
