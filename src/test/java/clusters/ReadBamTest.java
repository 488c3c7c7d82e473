/*
 * Tests ReadBam on small inputs written to a temporary folder. Two tests convert the BAM from
 * TestBam.sample to GASV text and to SAM text, and check that only the ten deletion pairs come
 * out. Two tests pass hand-written SAM text to readMappings and check that exactly one pair
 * survives its filters.
 */
package clusters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import conflicts.Mappings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReadBamTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** In TestBam.sample, p49 to p58 are the ten pairs over the deletion (1500 bp). */
	private static boolean deletionPair(String name) {
		// substring(1) drops the leading "p", so "p49" gives 49; a name with no number after its
		// first character throws NumberFormatException.
		int n = Integer.parseInt(name.substring(1));
		return n >= 49 && n <= 58;
	}

	@Test
	public void bamToGASVWritesOneLinePerSelectedPair() throws IOException {
		File bam = TestBam.sample(tmp.newFile("sample.bam"));
		File gasv = new File(tmp.getRoot(), "sample.gasv");
		// The sample's concordant pairs span 500 bp and its deletion pairs 1500 bp, so with these
		// arguments ten lines are expected, one per deletion pair.
		ReadBam.bamToGASV(bam.getPath(), gasv.getPath(), true, false, 600, 400, null, 20, false, -1);
		List<String> lines = Files.readAllLines(gasv.toPath());
		assertEquals(10, lines.size());
		// First deletion pair: left read at DEL_START - 300 = 9700, ending at 9799, and right read
		// at DEL_START + 1100 = 11100, ending at 11199.
		assertEquals("p49\t1\t9700\t9799\t+\t1\t11100\t11199\t-", lines.get(0));
		for (String line : lines)
			assertTrue(line, deletionPair(line.split("\t")[0]));
	}

	@Test
	public void bamToBreakdancerWritesBothMatesOfEachSelectedPair() throws IOException {
		File bam = TestBam.sample(tmp.newFile("sample.bam"));
		File sam = new File(tmp.getRoot(), "sample.sam");
		ReadBam.bamToBreakdancer(bam.getPath(), sam.getPath(), true, false, 600, 400, null, 20, false, -1);
		List<String> lines = Files.readAllLines(sam.toPath());
		// Two lines per pair, since both mates are written.
		assertEquals(20, lines.size());
		// Flag 97 = 1 (paired) + 32 (mate reverse) + 64 (first of pair). The fragment size is
		// 11100 + 100 - 9700 = 1500.
		assertTrue(lines.get(0).startsWith("p49\t97\tchr1\t9700\t60\t100M\t=\t11100\t1500\t"));
		for (String line : lines)
			assertTrue(line, deletionPair(line.split("\t")[0]));
	}

	/** A SAM line of a 100 bp read on chr1. */
	private static String read(String name, int flag, int pos, int mapq, String cigar, String mateChr, int matePos) {
		// The insert size field is always 0, and every read is 100 A bases with quality I.
		return name + "\t" + flag + "\tchr1\t" + pos + "\t" + mapq + "\t" + cigar + "\t" + mateChr + "\t" + matePos + "\t0\t"
				+ "A".repeat(100) + "\t" + "I".repeat(100) + "\n";
	}

	@Test
	public void readMappingsKeepsOnlyPairsThatPassEveryFilter() throws IOException {
		// Flags: 97 forward first mate, 145 reverse second mate, 65 and 129 both forward, +1024
		// duplicate. Only "good" passes; the others each fail one rule.
		String sam = "@HD\tVN:1.0\tSO:unsorted\n@SQ\tSN:chr1\tLN:100000\n@SQ\tSN:chr2\tLN:100000\n"
				+ read("good", 97, 1000, 60, "100M", "=", 2400) + read("good", 145, 2400, 60, "100M", "=", 1000)
				+ read("sameStrand", 65, 3000, 60, "100M", "=", 4400) + read("sameStrand", 129, 4400, 60, "100M", "=", 3000)
				+ read("overlap", 97, 5000, 60, "100M", "=", 5050) + read("overlap", 145, 5050, 60, "100M", "=", 5000)
				+ read("lowQuality", 97, 7000, 60, "100M", "=", 8400) + read("lowQuality", 145, 8400, 20, "100M", "=", 7000)
				+ read("clipped", 97, 9000, 60, "50M50S", "=", 10400) + read("clipped", 145, 10400, 60, "100M", "=", 9000)
				+ read("duplicate", 1121, 11000, 60, "100M", "=", 12400) + read("duplicate", 1169, 12400, 60, "100M", "=", 11000)
				+ read("otherChr", 97, 13000, 60, "100M", "chr2", 14400) + read("otherChr", 145, 14400, 60, "100M", "chr2", 13000);
		File file = tmp.newFile("pairs.sam");
		Files.writeString(file.toPath(), sam);
		Mappings del = new Mappings(), ins = new Mappings();
		// All pairs go into one file, and each pair except "good" breaks one rule: same strand,
		// overlapping reads, MAPQ 20 on one mate, a soft clip, the duplicate flag, or a mate on
		// chr2.
		ReadBam.readMappings(file.getPath(), 410, 590, del, ins, (byte) 0, 10000, true, true, 20, false, 1);
		// good: 1099 = 1000 + 100 - 1 (last base of the left read), 2400 is the right read's
		// start, 100 the read length, 1500 = 2400 + 100 - 1000, and 60.0 the quality.
		assertEquals("[good,1099,2400,100,1500,60.0]", del.toString());
		// No pair of this input is expected among the insertions.
		assertTrue(ins.isEmpty());
	}

	@Test
	public void readMappingsDropsMultiMappersAndPairsWithTooManyMismatches() throws IOException {
		// X0 counts best hits; with unique on, only X0:i:1 passes. NM, here the last field, allows 1.
		String sam = "@HD\tVN:1.0\tSO:unsorted\n@SQ\tSN:chr1\tLN:100000\n"
				+ (read("unique", 97, 1000, 60, "100M", "=", 2400) + read("unique", 145, 2400, 60, "100M", "=", 1000)).replace("\n", "\tX0:i:1\n")
				+ (read("twelveHits", 97, 3000, 60, "100M", "=", 4400) + read("twelveHits", 145, 4400, 60, "100M", "=", 3000)).replace("\n", "\tX0:i:12\n")
				+ (read("mismatches", 97, 5000, 60, "100M", "=", 6400) + read("mismatches", 145, 6400, 60, "100M", "=", 5000)).replace("\n", "\tNM:i:3\n");
		File file = tmp.newFile("tagged.sam");
		Files.writeString(file.toPath(), sam);
		Mappings del = new Mappings(), ins = new Mappings();
		// Apart from the file, only the argument before the last differs from the previous test's
		// call.
		ReadBam.readMappings(file.getPath(), 410, 590, del, ins, (byte) 0, 10000, true, true, 20, true, 1);
		// twelveHits fails on X0:i:12 and mismatches on NM:i:3, so only unique is left.
		assertEquals("[unique,1099,2400,100,1500,60.0]", del.toString());
	}
}
