package clusters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
		int n = Integer.parseInt(name.substring(1));
		return n >= 49 && n <= 58;
	}

	@Test
	public void bamToGASVWritesOneLinePerSelectedPair() throws IOException {
		File bam = TestBam.sample(tmp.newFile("sample.bam"));
		File gasv = new File(tmp.getRoot(), "sample.gasv");
		ReadBam.bamToGASV(bam.getPath(), gasv.getPath(), true, false, 600, 400, null, 20, false, -1);
		List<String> lines = Files.readAllLines(gasv.toPath());
		assertEquals(10, lines.size());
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
		assertEquals(20, lines.size());
		assertTrue(lines.get(0).startsWith("p49\t97\tchr1\t9700\t60\t100M\t=\t11100\t1500\t"));
		for (String line : lines)
			assertTrue(line, deletionPair(line.split("\t")[0]));
	}
}
