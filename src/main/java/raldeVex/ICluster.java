package raldeVex;

import conflicts.Mapping;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * The ICluster interface specifies all the methods which a certain event should
 * implement. Currently, Parallelogram and GaussianTrapezoid implement ICluster.
 */

public interface ICluster {

	public ICluster instanciate(Mapping m, float x, float y);

	/**
	 * Similarity used by Clustering; higher scores merge first.
	 */
	public double getScore(ICluster other);

	public double getLastMergingScore();

	public ArrayList<Mapping> getMappings();

	public String toRObject(String borderColor, String fillColor,
			boolean filled);

	public String getRClusterLabelCoordinates();

	/**
	 * May return a new object or mutate and return this, so callers must use the return value.
	 */
	public ICluster merge(ICluster other, double score);

	public int getSize(int l1, int r1);
	
	public String getStdToString(DecimalFormat d);
	
	public String getLastMergingScoreToString();
	
	public String getType();
	
	public int getMid_l(int fst, int snd);
	public int getMid_r(int fst, int snd);
}
