/*
 * Runs SplitMixed.main end to end on a normal sample and a mixed sample that share twenty
 * concordant pairs, reading them once from text files and once from BAMs, and checks the rows of
 * the .clusters output. The normal sample adds eight pairs of one 1500 bp deletion. The mixed
 * sample adds four of those pairs shifted 20 bp and four of an 800 bp deletion inside it, so the
 * one input cluster is expected to yield NORMAL, REFINED and SOMATIC rows. A last test checks
 * getSubset.
 */
package conflicts;

import static org.junit.Assert.assertEquals;

import clusters.TestBam;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SplitMixedTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Left and right read starts of pairs of insert size 500, and of deletion pairs 10 bp apart. */
	private static final int[] CONCORDANT = IntStream.range(0, 40).map(i -> 1000 + 500 * (i / 2) + 400 * (i % 2)).toArray();
	/**
	 * Lefts 9700..9770 and rights 11100..11170, each pair spanning 11100 + 100 - 9700 = 1500 bp.
	 */
	private static final int[] NORMAL_DEL = deletion(9700, 11100, 8);
	private static final int[] NORMAL = concat(CONCORDANT, NORMAL_DEL);
	/** Four pairs of the normal deletion, and four of a shorter (800 bp) one inside it. */
	private static final int[] MIXED = concat(CONCORDANT, deletion(9720, 11120, 4), deletion(10000, 10700, 4));

	private static int[] deletion(int left, int right, int count) {
		// Even slots get left and odd slots get right, both offset by 10 per pair: count 2 gives
		// [left, right, left+10, right+10].
		return IntStream.range(0, 2 * count).map(i -> (i % 2 == 0 ? left : right) + 10 * (i / 2)).toArray();
	}

	private static int[] concat(int[]... parts) {
		return Arrays.stream(parts).flatMapToInt(Arrays::stream).toArray();
	}

	/** One cluster of the eight normal deletion pairs, as new Mappings(String) reads it. */
	private String clusters() throws IOException {
		// All pairs go on one line ended by END, in the same layout that ClusterTest passes to new
		// Cluster. The names run d0, d2, ... because i steps by two.
		String line = "";
		for (int i = 0; i < NORMAL_DEL.length; i += 2)
			line += "d" + i + " 1 " + NORMAL_DEL[i] + " " + (NORMAL_DEL[i] + 99) + " + 1 " + NORMAL_DEL[i + 1] + " 100 60 ";
		return file("clusters.txt", line + "END\n");
	}

	/** One line per mate as SplitMixed.readMappings reads it. */
	private String text(String name, int[] starts) throws IOException {
		String s = "";
		// Mate 1 takes starts[i] and mate 2 takes starts[i+1]. Both mates are written with "+" and
		// the same fixed fields.
		for (int i = 0; i < starts.length; i += 2)
			for (int mate = 1; mate <= 2; mate++)
				s += "p" + i + "/" + mate + "\tchr1\t" + starts[i + mate - 1] + "\t+\t-\t-\t-\t-\t60\t-\t-\t-\t-\t100\n";
		return file(name, s);
	}

	private String file(String name, String text) throws IOException {
		File f = tmp.newFile(name);
		Files.writeString(f.toPath(), text);
		return f.getPath();
	}

	private List<String> run(String normal, String mixed, String... annotations) throws IOException {
		String out = new File(tmp.getRoot(), "out").getPath();
		// Fixed arguments come first and any annotation files follow them in order.
		String[] fixed = { clusters(), "400", "600", "2", normal, "400", "600", mixed, out };
		String[] args = Arrays.copyOf(fixed, fixed.length + annotations.length);
		System.arraycopy(annotations, 0, args, fixed.length, annotations.length);
		SplitMixed.main(args);
		return Files.readAllLines(new File(out + ".clusters").toPath());
	}

	private static String column(List<String> rows, int column) {
		String s = "";
		// subList(1, ...) skips the header row.
		for (String row : rows.subList(1, rows.size()))
			s += row.split("\t")[column] + " ";
		return s.trim();
	}

	@Test
	public void splitsTheComponentIntoNormalRefinedAndSomaticClusters() throws IOException {
		// The extra files list genes, read ids with an interval, and repeats as comma-separated
		// fields.
		List<String> rows = run(text("normal.txt", NORMAL), text("mixed.txt", MIXED),
				file("genes.gff", "# start end - name detail\n5000\t9000\t-\tGENEA\tleft\n12000\t13000\t-\tGENEB\tright\n"),
				file("ids.txt", "dup1\t9900\t10900\tREADX\n"), file("repeats.csv", "r,AluY,-,-,-,-,-,-,-,-,-,-,-,9800,11200\n"));
		assertEquals("NORMAL REFINED SOMATIC", column(rows, 1));
		// The refined cluster also holds the four mixed pairs of the normal deletion.
		assertEquals("8 12 4", column(rows, 9));
		// Row 3 is SOMATIC. An 800 bp span (10700 + 100 - 10000) with concordant sizes 400..600
		// allows 800 - 600 = 200 to 800 - 400 = 400 deleted bases.
		assertEquals("[10000, 10129, 10700, 10829, 200, 400]", Arrays.toString(Arrays.copyOfRange(rows.get(3).split("\t"), 3, 9)));
		// 900 = 1500 - 600 and 1100 = 1500 - 400. The annotation columns come from the gene, id
		// and repeat files given above.
		assertEquals("0\tNORMAL\thom\t9700\t9869\t11100\t11269\t900\t1100\t8\t60.0\t60.0\tGENEA(left)\t870\tGENEB(right)\t901\tREADX\tAluY",
				rows.get(1));
	}

	@Test
	public void readsNormalAndMixedSetsFromBams() throws IOException {
		// Same samples, written as BAMs with a forward left read and a reverse right read.
		List<String> rows = run(TestBam.write(tmp.newFile("normal.bam"), NORMAL).getPath(),
				TestBam.write(tmp.newFile("mixed.bam"), MIXED).getPath());
		assertEquals("NORMAL REFINED SOMATIC", column(rows, 1));
		assertEquals("8 12 4", column(rows, 9));
	}

	@Test
	public void subsetSearchReachesEverySubset() {
		// The three mappings are the same except for their ids, so each subset is a different
		// list.
		ArrayList<Mapping> list = new ArrayList<Mapping>();
		for (String id : new String[] { "a", "b", "c" })
			list.add(new Mapping(1099, 2400, id, 60.0, (short) 100));
		Set<List<Mapping>> subsets = new HashSet<List<Mapping>>();
		// nb takes 1..7, the seven nonzero values below 2^3.
		for (long nb = 1; nb <= 7; nb++)
			subsets.add(SplitMixed.getSubset(list, nb));
		assertEquals(7, subsets.size());
	}
}
