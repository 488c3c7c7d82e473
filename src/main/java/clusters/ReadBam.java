/*
 * Reads paired-end alignments from a BAM file and keeps only the pairs that pass the flag filters,
 * the tag checks in dropLine and a fixed orientation and placement test. Each surviving pair
 * becomes one Mapping. The full readMappings is the entry point; the shorter overloads fill in
 * defaults and forward to it. It calls read once per Region, or once over the whole file. read
 * classifies each pair as concordant, deletion or insertion by comparing getLength() with normMin
 * and normMax, stores it in the supplied collections and returns per-type counts. bamToGASV and
 * bamToBreakdancer repeat a close variant of the same selection in one pass and write matching
 * pairs to a text file instead.
 */
package clusters;

import raldeVex.Types.MappingType;

import conflicts.Cluster;
import conflicts.Mapping;
import conflicts.Mappings;
import conflicts.SplitMixed;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.picard.filter.AggregateFilter;
import net.sf.picard.filter.AlignedFilter;
import net.sf.picard.filter.DuplicateReadFilter;
import net.sf.picard.filter.FailsVendorReadQualityFilter;
import net.sf.picard.filter.FilteringIterator;
import net.sf.picard.filter.SamRecordFilter;
import net.sf.picard.filter.SecondaryOrSupplementaryFilter;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordIterator;

/**
 * Read the BAM file and extract concordant, deletion and insertion pairs.
 */
public class ReadBam {
    
    /**
     * Counts-only form: every Mappings target, segments and the log writer are null, so pairs are
     * only counted and, when regions are given, pairs outside the normal range are added to the
     * Region they were queried from.
     */
    public static int readMappings(String bamFile,
            int normMin, int normMax,
            byte readType, ArrayList<Region> regions, int maxFragLen,
            boolean deletions, boolean insertions, int mqGt,
            boolean filterMultiMappers, int maxDiag) {
        return readMappings(bamFile, normMin, normMax, null, null, null,
                null, null, null, readType, regions, maxFragLen, 
                deletions, insertions, mqGt, filterMultiMappers, maxDiag);
    }
    
    /**
     * Whole-file form with fixed settings: no insertion target, no regions and no insert-size
     * cutoff, both deletion and insertion classes enabled, MAPQ must exceed 20, multi-mapper tag
     * filtering on and no NM limit (-1).
     */
    public static int readMappings(String bamFile,
            int normMin, int normMax,
            Mappings conMapD, Mappings delMapD, ArrayList<Cluster> segments, 
            BufferedWriter mainLogWriter) {
        return readMappings(bamFile, normMin, normMax,
                conMapD, delMapD,
                null, 
                segments, mainLogWriter,
                null, (byte) 0, null, null, 
                true, true, 20, true, -1);
    }

    /**
     * Fills only the deletion and insertion targets; concordant pairs are counted but not stored
     * because conMapD is null, and the whole file is read since regions is null.
     */
    public static int readMappings(String bamFile, int normMin, int normMax,
            Mappings delMapD, Mappings insMapD, byte readType,
            int maxFragLen, boolean deletions, boolean insertions, int mqGt,
            boolean filterMultiMappers, int maxDiag) {
        return readMappings(bamFile, normMin, normMax, 
                null, delMapD, insMapD, null, null, 
                null, readType, null, maxFragLen, 
                deletions, insertions, mqGt, filterMultiMappers, maxDiag);
    }

    /**
     * Same defaults as the segments form above except readType is -1 and filterMultiMappers is
     * false, so XA, X0 and X1 tags no longer drop reads.
     */
    public static int readMappings(String bamFile, int normMin, int normMax,
            Mappings conMapD, Mappings delMapD, ArrayList<Cluster> segments,
            BufferedWriter mainLogWriter, HashMap<String, Integer> dupNAMap) {
        return readMappings(bamFile, normMin, normMax,
                conMapD, delMapD,
                null, 
                segments, mainLogWriter,
                dupNAMap, (byte)-1, null, null, 
                 true, true, 20, false, -1);
    }

  
    /**
     * Decides from the record's SAM text whether a read is discarded, finding tags by substring
     * search over the whole line. With filterMultiMappers, any XA: field drops it, as does an X1
     * field not containing X1:i:0 or an X0 value other than exactly 1. A nonzero XO value drops it
     * regardless of the flag. When max is 0 or more, an NM edit distance above max drops it, e.g.
     * NM:i:3 with max 2; max -1 turns this check off.
     */
    private static boolean dropLine(String samLine, boolean filterMultiMappers, int max) {
        if (filterMultiMappers) {
            if (samLine.contains("XA:")) {
                return true;
            }
            if (samLine.contains("X1:i:") && !samLine.contains("X1:i:0")) {
                return true;
            }
            // The pattern needs the value to end at a tab or at line end, so X0:i:12 does not
            // count as 1 and the read is dropped.
            if (samLine.contains("X0:i:") && !Pattern.compile("X0:i:1(\t|$)").matcher(samLine).find()) {
                return true;
            }
        }
        if (samLine.contains("XO:i:") && !samLine.contains("XO:i:0")) {
            return true;
        }
        if (max >= 0) {
            // The lazy group stops at the first tab or line end, so group(1) is the whole NM
            // value.
            Matcher m = Pattern.compile("NM:i:(.*?)(\t|$)").matcher(samLine);
            if (m.find()) {
                if (Integer.parseInt(m.group(1)) > max) 
                    return true;
            }
        }
        return false;
    }

    
    /**
     * Runs one pass over the reader, either a query of region or the full file, and returns how
     * many pairs were classified as each of the three types. dupMap belongs to the caller: the
     * first passing read of a name is parked there, and the pair is built only when the second
     * arrives, so each pair yields one Mapping. conMapD, delMapD, insMapD and region receive
     * mappings only when non-null.
     */
    private static HashMap<MappingType, Integer> read(SAMFileReader reader,
            AggregateFilter filter, HashMap<String, Boolean> dupMap,
            byte readType, int normMin, int normMax, ArrayList<Cluster> segments,
            Mappings conMapD, Mappings delMapD, Mappings insMapD,
            boolean deletions, boolean insertions, int start,
            Integer maxFragLen, Region region, int mqGt,
            boolean filterMultiMappers, int maxDiag) {

        int maxEnd = start;
        // All three keys start at 0 so the caller can unbox each count without a null check, even
        // after an empty pass.
        HashMap<MappingType, Integer> mappingCounts = new HashMap<MappingType, Integer>();
        mappingCounts.put(MappingType.CONCORDANT, 0);
        mappingCounts.put(MappingType.DELETION, 0);
        mappingCounts.put(MappingType.INSERTION, 0);

        SAMRecordIterator iter;
        // The final true asks for records wholly contained in the region's begin..end, so reads
        // extending past either bound are not returned.
        if (region != null)
            iter = reader.query(region.getChromosomeString(), region.getBegin(), region.getEnd(), true); 
        else
            iter = reader.iterator();
        
        // Reads flagged duplicate, secondary or supplementary, unmapped or vendor-failed are
        // removed by the caller's filter before any of the checks below.
        FilteringIterator it = new FilteringIterator(iter, filter);
        while (it.hasNext()) {
            SAMRecord record = it.next();

            String key = record.getReadName();
            String reference = record.getReferenceName();
            byte chr = Mapping.convertChromosome(reference);
            final short len = (short) record.getReadLength();
            int f = record.getAlignmentStart();
            int s = record.getMateAlignmentStart();

            // A record survives only if its tags pass dropLine, its absolute template length is
            // within maxFragLen, its mate is mapped on the same reference, its MAPQ exceeds mqGt
            // and its CIGAR is one full-length match. The pair must also be forward on the left
            // and reverse on the right without overlap. With len 100 and starts 100 and 200, the
            // left read ends at 199 < 200 and is kept; a mate start of 199 fails. Equal starts
            // fail both the orientation and the overlap test.
            if (dropLine(record.getSAMString(), filterMultiMappers, maxDiag)
                    || 
                    // discard reads that have a too large insert size
                    (maxFragLen != null && Math
                            .abs(record.getInferredInsertSize()) > maxFragLen) ||
                    // discard all reads that:
                    // 1. are unmapped
                    // 2. are from different references
                    // 3. have too low mapping quality
                    // 4. have alignments other than the read length from the
                    // beginning
                    // 5. are in reverse orientation
                    // 6. have both reads in the same orientation
                    // 7. all overlapping reads
                    (record.getMateUnmappedFlag()
                            || !record.getMateReferenceName()
                                    .equals(reference)
                            || record.getMappingQuality() <= mqGt
                            || !record.getCigarString().equals(
                                    Integer.toString(len) + "M")
                            ||
                            !(
                            // if read aligned further left than mate, then
                            // read needs to be on negative strand, and vise
                            // versa
                            ((f > s && record.getReadNegativeStrandFlag()) || (f < s && record
                                    .getMateNegativeStrandFlag())) &&
                            // read and mate cannot both be same on negative
                            // strand
                            record.getReadNegativeStrandFlag() != record
                                    .getMateNegativeStrandFlag() &&
                            // discard all overlapping reads
                            Math.min(f, s) + len - 1 < Math.max(f, s)))

            ) {
                continue;
            }

            // First surviving read of a pair: remember its name and wait for the mate. A name
            // whose mate never passes stays in dupMap.
            if (!dupMap.containsKey(key)) {
                dupMap.put(key, true);
                continue;
            }

            // fst is the last base of the left read (leftmost start + len - 1) and snd the first
            // base of the right read; starts 100 and 500 with len 100 give fst 199 and snd 500.
            // The mapping is built when the second read arrives, so its MAPQ is that read's.
            Mapping mapping = new Mapping(Math.min(f, s) + len - 1,
                    Math.max(f, s), key, Double.valueOf(record.getMappingQuality()), len,
                    readType, chr);

            // Both bounds are inclusive.
            if (mapping.getLength() >= normMin
                    && mapping.getLength() <= normMax) {
                mapping.setType(MappingType.CONCORDANT);
                // The concordant count below is raised even when conMapD is null or the mapping is
                // passed over by every segment.
                if (conMapD != null) {
                    if (segments != null) {
                        // only keep the mapping if it overlaps one of the segments
                        for (Cluster seg : segments) {
                            // A segment is passed over when the mapping is at or past both its r
                            // and rr bounds on the fst side, or at or before both its l and ll
                            // bounds on the snd side. The first segment not passed over adds the
                            // mapping once and ends the loop.
                            if ((mapping.fst - mapping.readLen >= seg.trapezoid.r && mapping.fst >= seg.trapezoid.rr)
                                    || (seg.trapezoid.l >= mapping.snd
                                            + mapping.readLen && seg.trapezoid.ll >= mapping.snd)) {
                                continue;
                            }
                            conMapD.add(mapping);
                            break;
                        }
                    } else {
                        conMapD.add(mapping);
                    }
                }
                mappingCounts.put(MappingType.CONCORDANT, mappingCounts.get(MappingType.CONCORDANT)+1);
            } else {
                // A length outside the range whose class is switched off gets no type here and
                // adds to no count.
                if ((mapping.getLength() > normMax) && deletions) {
                    mapping.setType(MappingType.DELETION);
                    if (delMapD != null)
                        delMapD.add(mapping);
                    mappingCounts.put(MappingType.DELETION, mappingCounts.get(MappingType.DELETION)+1);
                } else if ((mapping.getLength() < normMin) && insertions) {
                    mapping.setType(MappingType.INSERTION);
                    if (insMapD != null)
                        insMapD.add(mapping);
                    mappingCounts.put(MappingType.INSERTION, mappingCounts.get(MappingType.INSERTION)+1);
                }
                // The region collects every pair outside the normal range, which also widens the
                // region's begin and end through addMapping.
                if (region != null)
                    region.addMapping(mapping);
            }
            if (mapping.snd > maxEnd) {
                maxEnd = mapping.snd;
            }
            // Clearing the name after the pair is built means a later record with the same name
            // starts a new pair rather than pairing with this one.
            dupMap.remove(key);
        }
        // SAMFileReader allows one open iterator at a time, so this one must be closed before the
        // next region is queried on the same reader.
        iter.close();

        return mappingCounts;
    }

    public static int readMappings(final String bamFile, final int normMin,
            final int normMax, final Mappings conMapD,
            final Mappings delMapD, final Mappings insMapD,
            final ArrayList<Cluster> segments, BufferedWriter mainLogWriter,
            final HashMap<String, Integer> dupNAMap, 
            byte readType, ArrayList<Region> regions,
            Integer maxFragLen, boolean deletions, boolean insertions,
            final int mqGt, boolean filterMultiMappers, int maxDiag) {
        
        int start = 0;
        int maxEnd = start;
        int conCount = 0;
        int delCount = 0;
        int insCount = 0;

        File f;
        try {
            f = new File(bamFile);

            if (!f.exists()) {
                System.err.println("*** File not found: " + bamFile);
                System.exit(1);
            }

            final SAMFileReader reader = new SAMFileReader(f);

            HashMap<MappingType, Integer> mappingCounts;
            
            // filters
            List<SamRecordFilter> listFilters = new ArrayList<SamRecordFilter>();
            // A record is dropped if any one of these filters rejects it: duplicates, secondary or
            // supplementary alignments, unmapped reads and vendor-failed reads.
            listFilters.add(new DuplicateReadFilter());
            listFilters.add(new SecondaryOrSupplementaryFilter());
            listFilters.add(new AlignedFilter(true));
            listFilters.add(new FailsVendorReadQualityFilter());

            // One dupMap serves every region, so a pair whose two reads come back from different
            // region queries is still joined.
            final HashMap<String, Boolean> dupMap = new HashMap<String, Boolean>();
            final AggregateFilter filter = new AggregateFilter(listFilters);
         
            // If there are regions, handle these. Otherwise, read whole genome.
            if (regions != null && !regions.isEmpty()) {
                for (Region region: regions) {
                    mappingCounts = read(reader, filter, dupMap, readType, normMin, normMax,
                            segments, conMapD, delMapD, insMapD, deletions, insertions,
                            maxEnd, maxFragLen, region, mqGt, filterMultiMappers, maxDiag);
                    // Counts from each region are added, so the totals cover the whole region
                    // list.
                    conCount += mappingCounts.get(MappingType.CONCORDANT);
                    delCount += mappingCounts.get(MappingType.DELETION);
                    insCount += mappingCounts.get(MappingType.INSERTION);
                }
            } else {
                mappingCounts = read(reader, filter, dupMap, readType, normMin, normMax,
                        segments, conMapD, delMapD, insMapD, deletions, insertions,
                        maxEnd, maxFragLen, null, mqGt, filterMultiMappers, maxDiag);
                conCount += mappingCounts.get(MappingType.CONCORDANT);
                delCount += mappingCounts.get(MappingType.DELETION);
                insCount += mappingCounts.get(MappingType.INSERTION);
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        SplitMixed.out(mainLogWriter, 
                ">>> mappings read: " + conCount + " concordant, " + delCount + " deletions, " +  insCount + " insertions (discarded); ");
        // Same totals as the line above, as tab-separated fields after an @2 marker.
        SplitMixed.out(mainLogWriter, "@2" + "\t" + conCount +"\t" + delCount + "\t" + insCount +"\t");
        return start;
    }
    
    /**
     * Makes a fake GASV FILE.
     */
    public static int bamToGASV(final String bamFileName, final String gasvFileName,
            final boolean hasDel, final boolean hasIns, final int minDel,  final int maxIns,
            Integer maxFragLen, final int mqGt,
            final boolean filterMultiMappers, int maxDiag) {
        
        // Selects pairs as read does, with three differences. The insert-size cutoff is signed,
        // quality must exceed mqGt, and orientation is judged by the first-of-pair flag,
        // with the first read forward and the second reverse. Returns 0.
        int start = 0;

        File f;
        try {
            // FileWriter creates or empties gasvFileName here, before the BAM path is checked.
            BufferedWriter out = new BufferedWriter(new FileWriter(new File(gasvFileName)));
            f = new File(bamFileName);

            if (!f.exists()) {
                System.err.println("*** File not found: " + bamFileName);
                System.exit(1);
            }

            final SAMFileReader reader = new SAMFileReader(f);
            
            // filters
            List<SamRecordFilter> listFilters = new ArrayList<SamRecordFilter>();
            listFilters.add(new DuplicateReadFilter());
            listFilters.add(new SecondaryOrSupplementaryFilter());
            listFilters.add(new AlignedFilter(true));
            listFilters.add(new FailsVendorReadQualityFilter());

            final HashMap<String, Boolean> dupMap = new HashMap<String, Boolean>();
            final AggregateFilter filter = new AggregateFilter(listFilters);
            
            // One pass over the whole file; this method has no regions or segments.
            FilteringIterator it = new FilteringIterator(reader.iterator(), filter);
            
            while (it.hasNext()) {
                SAMRecord record = it.next();
                String key2 = record.getReadName();
                String reference = record.getReferenceName();
                final short len = (short) record.getReadLength();
                int f2 = record.getAlignmentStart();
                int s = record.getMateAlignmentStart();

                // With maxFragLen 1000, a template length of -5000 is kept while +5000 is dropped,
                // and a second-of-pair read on the forward strand is dropped even when it is the
                // leftmost.
                if (dropLine(record.getSAMString(), filterMultiMappers, maxDiag)
                        || 
                        // discard reads that have a too large insert size
                        (maxFragLen != null && record.getInferredInsertSize() > maxFragLen) ||
                        // discard all reads that:
                        // 1. are unmapped
                        // 2. are from different references
                        // 3. have too low mapping quality
                        // 4. have alignments other than the read length from the
                        // beginning
                        // 5. are in reverse orientation
                        // 6. have both reads in the same orientation
                        // 7. all overlapping reads
                        (record.getMateUnmappedFlag()
                                || !record.getMateReferenceName()
                                        .equals(reference)
                                || record.getMappingQuality() <= mqGt
                                || !record.getCigarString().equals(
                                        Integer.toString(len) + "M")
                                ||
                                !(
                                // the first read of the pair needs to be on the
                                // positive strand, the second one on the
                                // negative strand
                                ((record.getFirstOfPairFlag() && !record.getReadNegativeStrandFlag()) || (!record
                                        .getFirstOfPairFlag() && record
                                        .getReadNegativeStrandFlag())) &&
                                // read and mate cannot both be same on negative
                                // strand
                                record.getReadNegativeStrandFlag() != record
                                        .getMateNegativeStrandFlag() &&
                                // discard all overlapping reads
                                Math.min(f2, s) + len - 1 < Math.max(f2, s)))
                ) {
                    continue;
                } else if (!dupMap.containsKey(key2)) {
                        dupMap.put(key2, true);
                        continue;
                }
                
                // Same fst and snd as in read, but without a read type.
                Mapping mapping = new Mapping(Math.min(f2, s) + len - 1, Math.max(f2, s),
                        key2, Double.valueOf(record.getMappingQuality()), len, Mapping.convertChromosome(reference));
                
                // && binds tighter than ||, so this means (length > minDel and hasDel) or (length
                // < maxIns and hasIns), with both bounds strict. With minDel 500 and maxIns 200,
                // length 600 is written when hasDel, 150 when hasIns, and 200 never.
                if (mapping.getLength() > minDel && hasDel || mapping.getLength() < maxIns && hasIns) 
                    mapping.writeGASV(out);
            }
            out.close();
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        
        return start;
    }
    
    /**
     * Writes the SAM lines of the selected reads for breakdancer.
     */
    public static int bamToBreakdancer(final String bamFileName, final String breakdancerFileName,
            final boolean hasDel, final boolean hasIns, final int minDel,  final int maxIns,
            Integer maxFragLen, final int mqGt,
            final boolean filterMultiMappers, int maxDiag) {
        
        int start = 0;

        File f;
        try {
            // FileWriter creates or empties breakdancerFileName here, before the BAM path is
            // checked.
            BufferedWriter out = new BufferedWriter(new FileWriter(new File(breakdancerFileName)));
            f = new File(bamFileName);

            if (!f.exists()) {
                System.err.println("*** File not found: " + bamFileName);
                System.exit(1);
            }

            final SAMFileReader reader = new SAMFileReader(f);
            
            // filters
            List<SamRecordFilter> listFilters = new ArrayList<SamRecordFilter>();
            listFilters.add(new DuplicateReadFilter());
            listFilters.add(new SecondaryOrSupplementaryFilter());
            listFilters.add(new AlignedFilter(true));
            listFilters.add(new FailsVendorReadQualityFilter());

            final AggregateFilter filter = new AggregateFilter(listFilters);
            
            // No name map here, so both reads of a pair are tested on their own and each passing
            // read is written separately.
            FilteringIterator it = new FilteringIterator(reader.iterator(), filter);
            
            while (it.hasNext()) {
                SAMRecord record = it.next();
                String key2 = record.getReadName();
                String reference = record.getReferenceName();
                final short len = (short) record.getReadLength();
                int f2 = record.getAlignmentStart();
                int s = record.getMateAlignmentStart();

                // Same selection as bamToGASV: a signed insert-size cutoff, first-of-pair forward
                // and second-of-pair reverse.
                if (dropLine(record.getSAMString(), filterMultiMappers, maxDiag)
                        || 
                        // discard reads that have a too large insert size
                        (maxFragLen != null && record.getInferredInsertSize() > maxFragLen) ||
                        // discard all reads that:
                        // 1. are unmapped
                        // 2. are from different references
                        // 3. have too low mapping quality
                        // 4. have alignments other than the read length from the
                        // beginning
                        // 5. are in reverse orientation
                        // 6. have both reads in the same orientation
                        // 7. all overlapping reads
                        (record.getMateUnmappedFlag()
                                || !record.getMateReferenceName()
                                        .equals(reference)
                                || record.getMappingQuality() <= mqGt
                                || !record.getCigarString().equals(
                                        Integer.toString(len) + "M")
                                ||
                                !(
                                // the first read of the pair needs to be on the
                                // positive strand, the second one on the
                                // negative strand
                                ((record.getFirstOfPairFlag() && !record.getReadNegativeStrandFlag()) || (!record
                                        .getFirstOfPairFlag() && record
                                        .getReadNegativeStrandFlag())) &&
                                // read and mate cannot both be same on negative
                                // strand
                                record.getReadNegativeStrandFlag() != record
                                        .getMateNegativeStrandFlag() &&
                                // discard all overlapping reads
                                Math.min(f2, s) + len - 1 < Math.max(f2, s)))
                ) {
                    continue;
                }
                
                // This Mapping only supplies the pair's length for the test below; it is not
                // stored.
                Mapping mapping = new Mapping(Math.min(f2, s) + len - 1, Math.max(f2, s),
                        key2, Double.valueOf(record.getMappingQuality()), len, Mapping.convertChromosome(reference));
                
                // Writes the record's own SAM text rather than a Mapping, under the same strict
                // minDel/maxIns test as bamToGASV.
                if (mapping.getLength() > minDel && hasDel || mapping.getLength() < maxIns && hasIns) 
                    out.write(record.getSAMString());
            }
            out.close();
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        
        return start;
    }

}
