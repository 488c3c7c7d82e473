/*
 * Runs raldeVex.Main end to end on the BAM from TestBam.sample and checks the rows of the .mut
 * output. Each test uses a default run or a combination of -regions, -split, -outputR and -indels.
 * Before each test, writeSample writes the BAM and a one-line list file that names it into that
 * test's temporary folder.
 */
package raldeVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import clusters.TestBam;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File list;
	private String out;

	@Before
	public void writeSample() throws IOException {
		File bam = TestBam.sample(tmp.newFile("sample.bam"));
		list = tmp.newFile("bams.txt");
		// 500 matches the sample's concordant insert size.
		Files.writeString(list.toPath(), bam.getPath() + "\t500\t30\n");
		out = new File(tmp.getRoot(), "out").getPath();
	}

	/** Runs Main with the options, then the BAM list and the output prefix; returns .mut's rows. */
	private List<String[]> run(String... options) throws IOException {
		String[] args = new String[options.length + 2];
		System.arraycopy(options, 0, args, 0, options.length);
		// The list file and the output prefix come after the options.
		args[options.length] = list.getPath();
		args[options.length + 1] = out;
		Main.main(args);
		List<String[]> rows = new ArrayList<String[]>();
		// Rows starting with "CHR" are headers and are skipped.
		for (String line : Files.readAllLines(new File(out + ".mut").toPath()))
			if (!line.startsWith("CHR"))
				rows.add(line.split("\t"));
		return rows;
	}

	private static String types(List<String[]> rows) {
		String s = "";
		for (String[] row : rows)
			s += row[3] + " ";
		return s.trim();
	}

	@Test
	public void defaultRunClustersThePlantedDeletionAndInsertion() throws IOException {
		List<String[]> rows = run();
		assertEquals("AGGLO_DEL AGGLO_INS", types(rows));
		String[] del = rows.get(0);
		// L is the last base of the left reads and R the first base of the right reads.
		assertTrue(Integer.parseInt(del[1]) < TestBam.DEL_START);
		// The right reads of the deletion pairs start at 11100 or later.
		assertTrue(Integer.parseInt(del[2]) >= TestBam.DEL_START + 1000);
		// The size must be within 50 of the 1000 deleted bases.
		assertEquals(1000, Integer.parseInt(del[8]), 50);
		// One for each of the ten deletion pairs.
		assertEquals("10", del[13]);
		String[] ins = rows.get(1);
		// The left reads start 29800..29890 and the right reads start at INS_AT or later.
		assertTrue(Integer.parseInt(ins[1]) < TestBam.INS_AT && Integer.parseInt(ins[2]) >= TestBam.INS_AT);
		assertEquals(200, Integer.parseInt(ins[8]), 50);

		List<String> mappings = Files.readAllLines(new File(out + ".mut.mappings").toPath());
		// Each cluster has one line in the mappings file, and it begins with column 4 of its row.
		assertEquals(2, mappings.size());
		for (int i = 0; i < 2; i++)
			assertTrue(mappings.get(i).startsWith(rows.get(i)[4] + "\t"));
		assertTrue(Files.readString(new File(out + ".info").toPath()).contains("\nDone.\n"));
	}

	/**
	 * Fails if the three runs take longer than 60 s.
	 */
	@Test(timeout = 60000)
	public void regionsKeepOnlyTheClustersInsideThem() throws IOException {
		// 9000-12000 covers the deletion pairs (9700..11199) but not the insertion at 30000.
		assertEquals("AGGLO_DEL", types(run("-regions=chr1:9000-12000")));
		// An open end reaches to the end of the chromosome.
		assertEquals("AGGLO_INS", types(run("-regions=chr1:29000")));
		File regions = tmp.newFile("regions.txt");
		// File form: a '#' comment line, then tab-separated chromosome, start and end.
		Files.writeString(regions.toPath(), "# insertion only\nchr1\t29000\t31000\n");
		assertEquals("AGGLO_INS", types(run("-regions=" + regions.getPath(), "-split")));
	}

	@Test
	public void outputRWritesAPlotScriptPerRegion() throws IOException {
		run("-outputR");
		// One script per region, numbered with five digits, each naming a PDF with the same stem.
		for (String region : new String[] { "00001", "00002" }) {
			String r = Files.readString(new File(out + ".region" + region + ".R").toPath());
			assertTrue(r.contains("pdf(file=\"" + out + ".region" + region + ".pdf\""));
			assertTrue(r.contains("plot(c("));
		}
		// The deletion region's y range reaches below minus the deletion size, where its cluster
		// is drawn.
		String r = Files.readString(new File(out + ".region00001.R").toPath());
		// (?s) lets . cross newlines. The pattern skips plot's first c(...) and captures the first
		// number of the second one, so "plot(c(1,2),c(-1200,5))" gives -1200.
		int yMin = Integer.parseInt(r.replaceAll("(?s).*\\nplot\\(c\\([^)]*\\),c\\((-?\\d+),.*", "$1"));
		assertTrue("y from " + yMin, yMin < -1000);
		// The sample yields only two regions.
		assertFalse(new File(out + ".region00003.R").exists());
	}

	@Test
	public void indelsClustersOnlyTheChosenType() throws IOException {
		assertEquals("AGGLO_INS", types(run("-indels=1")));
		assertEquals("AGGLO_DEL", types(run("-indels=2")));
		// Even with a region that covers both events, -indels=1 keeps only the insertion.
		assertEquals("AGGLO_INS", types(run("-indels=1", "-regions=chr1:500-50000")));
	}
}
