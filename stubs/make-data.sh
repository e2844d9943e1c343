#!/usr/bin/env bash
# Writes the S3 stand-in's objects into the folder $1: bucket variant-archive.example, sample-001 ... sample-098,
# each a bgzipped VCF with its .tbi. Sample i has records at chr1:i, chr1:1000+i, chr1:2000+i, chr1:3000+i
# and chr2:500+i, each with ID s<i>_<pos>.
set -eu
dir=$1/variant-archive.example
mkdir -p "$dir"
for i in $(seq -f %03g 1 98); do
  n=$((10#$i)) vcf=$dir/sample-$i.Germline.HighConfidence.valid.vcf
  {
    printf '##fileformat=VCFv4.2\n##contig=<ID=chr1>\n##contig=<ID=chr2>\n##FORMAT=<ID=GT,Number=1,Type=String,Description="Genotype">\n'
    printf '#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tsample-%s\n' "$i"
    for at in chr1:$n chr1:$((1000 + n)) chr1:$((2000 + n)) chr1:$((3000 + n)) chr2:$((500 + n)); do
      printf '%s\t%s\ts%s_%s\tA\tG\t50\tPASS\t.\tGT\t0/1\n' "${at%:*}" "${at#*:}" "$n" "${at#*:}"
    done
  } > "$vcf"
  bgzip -f "$vcf"
  tabix -f -p vcf "$vcf.gz"
done
