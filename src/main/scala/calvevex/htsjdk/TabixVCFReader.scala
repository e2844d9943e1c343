package calvevex.htsjdk

import htsjdk.tribble.TabixFeatureReader
import htsjdk.tribble.readers.LineIterator
import htsjdk.variant.variantcontext.VariantContext
import htsjdk.variant.vcf.VCFCodec

/** A bgzipped VCF and its tabix index, both opened through htsjdk's SeekableStreamFactory. */
class TabixVCFReader(vcfUrl: String, idxUrl: String) {
  private val reader = new TabixFeatureReader[VariantContext, LineIterator](vcfUrl, idxUrl, new VCFCodec)

  /** The records overlapping chr:start-end, 1-based and inclusive. */
  def query(chr: String, start: Int, end: Int): java.util.Iterator[VariantContext] = reader.query(chr, start, end)
}
