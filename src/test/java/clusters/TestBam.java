package clusters;

import java.io.File;
import java.util.Arrays;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMFileWriterFactory;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMSequenceRecord;

/**
 * Writes small coordinate-sorted, indexed BAMs of 100M read pairs on chr1 with picard's writer.
 */
public class TestBam {

	public static final int READ_LEN = 100;
	/** Deleted reference bases DEL_START..DEL_START+999; pairs over it span 1500 bp. */
	public static final int DEL_START = 10000;
	/** 200 bases inserted before INS_AT; pairs over it span 300 bp. */
	public static final int INS_AT = 30000;

	/**
	 * Concordant pairs of insert size 500, ten pairs over the deletion and ten over the
	 * insertion.
	 */
	public static File sample(File bam) {
		int[] starts = new int[2 * (49 + 10 + 10)];
		int n = 0;
		for (int a = 1000; a < 50000; a += 1000) {
			starts[n++] = a;
			starts[n++] = a + 400;
		}
		for (int k = 0; k < 10; k++) {
			starts[n++] = DEL_START - 300 + 10 * k;
			starts[n++] = DEL_START + 1100 + 10 * k;
		}
		for (int k = 0; k < 10; k++) {
			starts[n++] = INS_AT - 200 + 10 * k;
			starts[n++] = INS_AT + 10 * k;
		}
		return write(bam, starts);
	}

	/**
	 * One pair for each two values: the left read's start (forward, first of pair) and the right
	 * read's start (reverse). Pairs are named p0, p1, ...
	 */
	public static File write(File bam, int... starts) {
		SAMFileHeader header = new SAMFileHeader();
		header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
		header.addSequence(new SAMSequenceRecord("chr1", 100000));
		SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(true).makeBAMWriter(header, false, bam);
		byte[] bases = new byte[READ_LEN];
		byte[] quals = new byte[READ_LEN];
		Arrays.fill(bases, (byte) 'A');
		Arrays.fill(quals, (byte) 30);
		for (int i = 0; i < starts.length; i += 2) {
			int size = starts[i + 1] + READ_LEN - starts[i];
			for (int mate = 0; mate < 2; mate++) {
				SAMRecord r = new SAMRecord(header);
				r.setReadName("p" + i / 2);
				r.setReferenceName("chr1");
				r.setMateReferenceName("chr1");
				r.setAlignmentStart(starts[i + mate]);
				r.setMateAlignmentStart(starts[i + 1 - mate]);
				r.setCigarString(READ_LEN + "M");
				r.setReadBases(bases);
				r.setBaseQualities(quals);
				r.setMappingQuality(60);
				r.setReadPairedFlag(true);
				r.setFirstOfPairFlag(mate == 0);
				r.setSecondOfPairFlag(mate == 1);
				r.setReadNegativeStrandFlag(mate == 1);
				r.setMateNegativeStrandFlag(mate == 0);
				r.setInferredInsertSize(mate == 0 ? size : -size);
				writer.addAlignment(r);
			}
		}
		writer.close();
		return bam;
	}
}
