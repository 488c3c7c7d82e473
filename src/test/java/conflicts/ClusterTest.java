package conflicts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class ClusterTest {

	@Test
	public void refineNarrowsTheCloneOnlyAndRefusesAShorterDeletion() {
		// Two 1500 bp pairs with concordant sizes 400..600: ranMin 900, ranMax 1100.
		Cluster cluster = new Cluster("a 1 9700 9799 + 1 11100 100 60 b 1 9750 9849 + 1 11150 100 60 END", 0, 400, 600);
		assertEquals("0: 9700 9849 11100 11249 900 1100", cluster.toString());

		Cluster clone = cluster.clone();
		// A 1420 bp pair inside both narrows l, r and ranMax of the clone.
		Mapping inner = new Mapping(9869, 11090, "c", 60.0, (short) 100);
		assertTrue(Cluster.refine(clone, new ArrayList<Mapping>(Arrays.asList(inner)), 400, 600));
		assertEquals("0: 9700 9869 11090 11249 900 1020", clone.toString());
		assertEquals("0: 9700 9849 11100 11249 900 1100", cluster.toString());
		assertEquals(2, cluster.size());
		assertEquals(3, clone.size());

		// An 800 bp pair allows at most 400 deleted bases, below ranMin.
		Mapping shorter = new Mapping(10099, 10700, "d", 60.0, (short) 100);
		assertFalse(Cluster.refine(clone, new ArrayList<Mapping>(Arrays.asList(shorter)), 400, 600));
		assertEquals("0: 9700 10099 10700 11249 900 400", clone.toString());
	}
}
