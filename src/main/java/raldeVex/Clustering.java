/*
 * Agglomerative clustering of mappings: each mapping becomes a Gaussian cluster shape, and cluster
 * repeatedly merges the pair with the highest score until that score is at most theta or one
 * cluster remains. Each index keeps a priority queue of scores to higher-indexed clusters. Stale
 * entries are marked with clusterID -1 through the neighbour table rather than being removed.
 * getDeletionClusteringThreshold derives a threshold from the median of the per-mapping worst
 * overlap scores.
 */
package raldeVex;

import clusters.Region;

import conflicts.Mapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.PriorityQueue;

public class Clustering {

	/**
	 * Queue entry holding the score from the owning row to cluster clusterID; clusterID is mutable
	 * so that a merge can invalidate the entry in place.
	 */
	private static class Pair implements Comparable<Object> {
		public Pair(double score, int clusterID) {
			this.score = score;
			this.clusterID = clusterID;
		}

		public double score;
		public int clusterID;

		public String toString() {
			return "Pair[" + score + "," + clusterID + "]";
		}

		@Override
		public int compareTo(Object o) {
			Pair other = (Pair) o;
			int score_comparison = Double.compare(score, other.score);
			if (score_comparison == 0)
				return this.clusterID - other.clusterID;
			return -score_comparison;
		}

		@Override
		public boolean equals(Object o) {
			// Identity equality keeps each entry distinct even when its score and id repeat
			// another entry's.
			return this == o;
		}
	}

	public static ArrayList<ICluster> cluster(ICluster[] clusters, double theta) {

		int n_clusters = clusters.length;

		// h[i] holds pairs only for j > i, and neighbour[i][j] points at the live pair in h[i] so
		// that a later merge can invalidate it.
		@SuppressWarnings("unchecked")
		PriorityQueue<Pair>[] h = new PriorityQueue[n_clusters];
		Pair[][] neighbour = new Pair[n_clusters][n_clusters];

		for (int i = 0; i < n_clusters; i++) {
			h[i] = new PriorityQueue<Pair>();
			neighbour[i] = new Pair[n_clusters];
			for (int j = i + 1; j < n_clusters; j++) {
				double score = clusters[i].getScore(clusters[j]);
				Pair p = new Pair(score, j);
				h[i].add(p);
				neighbour[i][j] = p;
			}
		}
		int i;
		while (n_clusters > 1) {
			i = -1;
			double max_element = -1;
			for (int k = 0; k < clusters.length - 1; k++) {
				if (h[k] != null) {
					// Drop entries invalidated by earlier merges
					while (!h[k].isEmpty()
							&& h[k].element().clusterID == -1) {
						h[k].remove();
					}

					if (!h[k].isEmpty() && h[k].element().score > max_element) {
						max_element = h[k].element().score;
						i = k;
					}
				}
			}

			// The best pair always has i < j, because row i only ever holds higher-indexed
			// partners.
			int j = h[i].element().clusterID;
			// Stops once the best remaining score does not exceed theta; for example, with theta
			// 0.5 a best score of exactly 0.5 ends clustering.
			if (max_element <= theta)
				break;
			n_clusters--;
			// The merged cluster takes slot i, and slot j together with its queue is cleared.
			clusters[i] = clusters[i].merge(clusters[j], max_element);
			clusters[j] = null;
			h[j] = null;

			// Row i is rebuilt from scratch against every live higher-indexed cluster, so its old
			// entries need no invalidation.
			h[i] = new PriorityQueue<Pair>();
			neighbour[i] = new Pair[clusters.length];
			for (int k = i + 1; k < clusters.length; k++) {
				if (h[k] != null) {
					double score = clusters[i].getScore(clusters[k]);
					Pair p = new Pair(score,k);
					h[i].add(p);
					neighbour[i][k] = p;
				}
			}

			// Lower rows hold entries pointing at j or i; those entries are set to -1, and each
			// row below i gets a fresh pair scored against the merged cluster.
			for (int k = 0; k < clusters.length - 1; k++) {
				if (h[k] != null && k != i) {
					if (j > k) {
						neighbour[k][j].clusterID = -1;
					}
					if (i > k) {
						neighbour[k][i].clusterID = -1;

						double score = clusters[k].getScore(clusters[i]);
						Pair p = new Pair(score,i);
						h[k].add(p);
						neighbour[k][i] = p;
					}
				}
			}
		}

		// Survivors are the non-null slots, returned in index order.
		ArrayList<ICluster> result = new ArrayList<ICluster>();
		for (i = 0; i < clusters.length; i++) {
			if (clusters[i] != null)
				result.add(clusters[i]);
		}
		return result;
	}

	/**
	 * For each deletion mapping, takes its lowest score against the other deletion mappings of the
	 * same region whose [fst, snd] intervals intersect it, or 1 when none do. Returns the upper
	 * median of these minima, so sorted minima 0.2, 0.6, 0.9, 1 give 0.9, and returns 0 when there
	 * are no deletion mappings.
	 */
	public static double getDeletionClusteringThreshold(
			ArrayList<Region> regions, ArrayList<Float> insertionSizes,
			ArrayList<Float> stdDevs) {
		ArrayList<Double> scores = new ArrayList<Double>();

		for (Region region : regions) {
			for (Mapping mapping : region.getDelMappings()) {
				double min = 1;
				GaussianTrapezoid t1 = new GaussianTrapezoid(mapping,
						insertionSizes.get(mapping.setID),
						stdDevs.get(mapping.setID));
				for (Mapping mapping2 : region.getDelMappings()) {
					if (mapping == mapping2)
						continue;
					if (mapping2.fst <= mapping.snd
							&& mapping2.snd >= mapping.fst) {
						GaussianTrapezoid t2 = new GaussianTrapezoid(mapping2,
								insertionSizes.get(mapping2.setID),
								stdDevs.get(mapping2.setID));
						double score = t1.getScore(t2);
						min = Math.min(min, score);
					}
				}
				scores.add(min);
			}
		}
		Collections.sort(scores);
		if(scores.isEmpty())
			return 0;
		return scores.get(scores.size() / 2);
	}

	/**
	 * Builds one shape per mapping of the requested type, using the insert size and deviation
	 * indexed by the mapping's setID, then clusters the shapes.
	 */
	public static ArrayList<ICluster> clusterMappingsGaussian(Region region,
			ArrayList<Float> insertionSizes, ArrayList<Float> stdDevs,
			ArrayList<String> mappingFilenames, double theta,
			Types.MappingType mappingType) {

		ArrayList<ICluster> confClusters = new ArrayList<ICluster>();

		AbstractGaussianCluster[] clusters = new AbstractGaussianCluster[region
				.getMappings(mappingType).size()];

		int cluster = 0;
		for (Mapping mapping : region.getMappings(mappingType)) {
			if (mappingType == Types.MappingType.DELETION) {
				clusters[cluster++] = new GaussianTrapezoid(mapping,
						insertionSizes.get(mapping.setID),
						stdDevs.get(mapping.setID));

			} else if (mappingType == Types.MappingType.INSERTION) {
				clusters[cluster++] = new Parallelogram(mapping,
						insertionSizes.get(mapping.setID),
						stdDevs.get(mapping.setID));
			}
		}
		confClusters.addAll(cluster(clusters, theta));
		return confClusters;
	}

}
