/*
 * Checks that Nyx.main refuses both a range without an end and an empty argument list, throwing
 * IllegalArgumentException with the exact message.
 */
package calvevex.lambda

import org.junit.Assert.{assertEquals, assertThrows}
import org.junit.Test

class NyxTest {
  @Test def anArgumentThatIsNoRangeOrNoneIsRefusedBeforeAnyQuery(): Unit =
    for (args <- Seq(Array("chr1:1,000"), Array.empty[String])) {
      val e = assertThrows(classOf[IllegalArgumentException], () => Nyx.main(args))
      assertEquals("first argument must be a range <contig>:<start>-<end>", e.getMessage)
    }
}
