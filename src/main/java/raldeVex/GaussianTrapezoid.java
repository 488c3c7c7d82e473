/*
 * Models a deletion cluster as a trapezoid spanning positions l to r whose depth follows a
 * Gaussian over deletion size, with mean equal to mapping length minus the insert size. Two
 * clusters score the volume under the pointwise minimum of their densities over the shared span,
 * divided by the larger single volume. merge builds a new object with the intersected span, pooled
 * mean and variance, and a Newick-style label. toRObject emits R polygon commands for shaded bands
 * and an outline.
 */
package raldeVex;

import conflicts.Mapping;

import java.util.ArrayList;

public class GaussianTrapezoid extends AbstractGaussianCluster {

	/**
	 * Merging narrows l and r to the intersection, so r - l can reach zero or below; the volume
	 * loops then run zero times.
	 */
	int l, r;
	ArrayList<Mapping> mappings;
	/**
	 * Nested label: leaves are mapping ids, and each join carries its merging score after a colon,
	 * for example (a,b):0.8.
	 */
	String phylip = "";
	final static double SQRT2 = Math.sqrt(2);

	@Override
	public ICluster instanciate(Mapping c1, float x, float y) {
		return new GaussianTrapezoid(c1, x, y);
	}

	public GaussianTrapezoid(Mapping c1, float x, float y) {
		l = c1.fst;
		r = c1.snd;
		mappings = new ArrayList<Mapping>();
		mappings.add(c1);
		setLastMergingScore(0.0);
		phylip = c1.id;
		// For example, length 1500 with insert size 400 gives mean 1100.
		setMean((c1.getLength() - x));
		setStd(y);
		setVariance(y * y);
	}

	/**
	 * Shell used by merge; the sentinel statistics and the unbounded span are all overwritten
	 * there.
	 */
	public GaussianTrapezoid() {
		mappings = new ArrayList<Mapping>();
		setMean(-1);
		setVariance(-1);
		setStd(-1);
		l = Integer.MIN_VALUE;
		r = Integer.MAX_VALUE;
		phylip = "";
		setLastMergingScore(0.0);
	}

	@Override
	public ICluster merge(ICluster cluster, double score) {
		// Returns a fresh object and leaves both inputs as they were.
		GaussianTrapezoid other = (GaussianTrapezoid) cluster;
		GaussianTrapezoid merged = new GaussianTrapezoid();
		merged.mappings.addAll(mappings);
		merged.mappings.addAll(other.mappings);
		merged.l = Math.max(l, other.l);
		merged.r = Math.min(r, other.r);
		merged.setMean(getCombinedMean(other));
		merged.setVariance(getCombinedVariance(other));
		merged.setStd(Math.sqrt(merged.getVariance()));
		merged.setLastMergingScore(score);
		merged.phylip = "(" + phylip + ","+ other.phylip +")" + ":" + merged.getLastMergingScore();
		return merged;
	}

	// Checks whether the peak of either trapezoid falls within the range of
	// the other one.
	public boolean overlaps(GaussianTrapezoid otherGT) {
		// A peak lies at the later of the two starts plus the trapezoid's mean. For example, l=100
		// and r=500 against another trapezoid with l=200, r=600 and mean 150 gives peak 350 ≤ 500,
		// so the result is true.
		boolean b1 = true;

		if (!(otherGT.r - otherGT.getMean() >= l) || otherGT.l > r) {
			b1 = false;
		} else {
			double peak = l + otherGT.getMean();
			if (otherGT.l > l)
				peak = otherGT.l + otherGT.getMean();
			if (peak > r)
				b1 = false;
		}

		double peak;

		if (b1 == false) {
			if (!(r - getMean() >= otherGT.l) || l > otherGT.r) {
				return false;
			} else {
				peak = otherGT.l + getMean();
				if (l > otherGT.l)
					peak = l + getMean();
				if (peak > otherGT.r)
					return false;
			}
		}
		return true;
	}

	/**
	 * Zero when neither peak falls in the other's span; otherwise the full score.
	 */
	public double getTruncatedScore(ICluster other) {
		if (overlaps((GaussianTrapezoid) other))
			return getScore(other);
		return 0;
	}

	@Override
	public double getScore(ICluster other) {
		GaussianTrapezoid t2 = (GaussianTrapezoid) other;
		double denominatorArea1 = getVolume();
		double denominatorArea2 = t2.getVolume();
		return getIntersectVolume(t2)
				/ Math.max(denominatorArea1, denominatorArea2);
	}

	@Override
	public double getVolume() {
		double dx = 1;
		int maxX = (r - l);
		int x = 0;
		double integral1 = 0;
		while (x < maxX) {
			integral1 += getF(x) * dx * (maxX - x);
			x++;
		}
		return SQRT2 * integral1;
	}

	/**
	 * Uses the same weighted sum over the shared span, measured from the later start, with the
	 * lower of the two densities at each offset.
	 */
	public double getIntersectVolume(GaussianTrapezoid other) {
		double dx = 1;
		int zeroPosition = Math.max(l, other.l);
		int maxX = Math.min(r, other.r) - zeroPosition;
		int x = 0;
		double integral3 = 0;
		while (x < maxX) {
			integral3 += Math.min(getF(x), other.getF(x)) * dx * (maxX - x);
			x++;
		}
		return SQRT2 * integral3;
	}


	
	/**
	 * For example, 2 mappings at mean 100 and 1 at mean 130 give (200+130)/3 = 110.
	 */
	private double getCombinedMean(GaussianTrapezoid other){
		double n1 = this.mappings.size();
		double n2 = other.mappings.size();
		double n3 = n1 + n2;

    	return n1*this.getMean()/n3 + n2*other.getMean()/n3;
	}

	/**
	 * Pooled variance: the weighted mean of the variances plus n1·n2/n3² times the squared gap
	 * between means; for example, variances 4 and 4 with means 10 and 14 give 4 + 0.25·16 = 8.
	 */
	private double getCombinedVariance(GaussianTrapezoid other){
		double n1 = this.mappings.size();
		double n2 = other.mappings.size();
		double n3 = n1 + n2;
		return ((n1*this.getVariance() + n2*other.getVariance())/n3) + ((n1*n2)/(n3*n3))*(this.getMean() - other.getMean())*(this.getMean() - other.getMean());
	}

	public ArrayList<Mapping> getMappings() {
		return mappings;
	}

	@Override
	public String toRObject(String borderColor, String fillColor, boolean filled) {
		// Without a fill colour, draws eight bands, each with alpha 30·(f at k std below the mean
		// − f at k+1 std below)/peak; band 0 gets about 30·(1−e^-0.5) ≈ 11.8. It then outlines the
		// triangle, dotted when not filled. With a fill colour it draws a single one-std band.
		String obj = "";
		double n = 8;
		double k = 0;

		if (fillColor == null) {

			while (k < n) { // k = peak_width

				obj = obj + toRTrapezoid(k);
				obj = obj + "polygon(x,y";

				if (borderColor != null && k == n) {
					obj = obj + ",border=\"" + borderColor + "\"";
				} else {
					obj = obj + ",border=NA";
				}
				double p = getF(getMean());
				double q = getF(getMean() - k * getStd());
				double r = getF(getMean() - (k + 1) * getStd());
				double transparency = 30 / p * q - 30 / p * r;

				obj = obj + ",col=rgb(30, 30, 30, alpha="
						+ transparency + ", maxColorValue=255)";

				obj = obj + "); ";
				k++;
			}

			// Triangle on RHS
			obj = obj + toRTriangle();
			obj = obj + "polygon(x,y";
			obj = obj + ",border=\"" + borderColor + "\"";

			if (!filled) {
				obj = obj + ", lty=3";
			}
			obj = obj + "); ";
		} else {
			obj = obj + toRTrapezoid(1);
			obj = obj + "polygon(x,y";
			if (borderColor != null) {
				obj = obj + ",border=\"" + borderColor + "\"";
			}
			obj = obj + ",col=\"" + fillColor + "\"";
			obj = obj + "); ";
		}
		return obj;
	}

	private String toRTrapezoid(double p) {
		String xString;
		String yString;

		// Band 0 is a thin strip at depths mean±2. Other bands use mean±p·std rounded and clamped
		// to [0, r-l], plotted at negative y and shifted left from r by the depth.
		if (p == 0) {
			xString = l + "," + l + "," + (r - (getMean() - 2)) + ","
					+ (r - (getMean() + 2));
			yString = -(getMean() - 2) + "," + -(getMean() + 2) + ","
					+ -(getMean() + 2) + "," + -(getMean() - 2);
			return "x<-c(" + xString + "); y<-c(" + yString + "); ";
		} else {

			int stdDevRoundedOff_p_prev = (int) Math.round(getMean()
					- getStd() * p);
			stdDevRoundedOff_p_prev = Math.max(stdDevRoundedOff_p_prev, 0);

			int stdDevRoundedOff_p_next = (int) Math.round(getMean()
					+ getStd() * p);
			stdDevRoundedOff_p_next = Math.min(stdDevRoundedOff_p_next, r - l); // Prevents
																				// the
																				// next
																				// peak
																				// from
																				// going
																				// beyond
																				// LHS
																				// of
																				// iceberg

			xString = l + "," + l + "," + (r - stdDevRoundedOff_p_next) + ","
					+ (r - stdDevRoundedOff_p_prev);
			yString = -stdDevRoundedOff_p_prev + "," + -stdDevRoundedOff_p_next
					+ "," + -stdDevRoundedOff_p_next + ","
					+ -stdDevRoundedOff_p_prev;
			return "x<-c(" + xString + "); y<-c(" + yString + "); ";

		}
	}

	/**
	 * Whole-shape outline: a triangle with vertices (l,0), (l,-(r-l)) and (r,0).
	 */
	private String toRTriangle() {
		String xString = l + "," + l + "," + r;
		String yString = 0 + "," + -(r - l) + "," + 0;
		return "x<-c(" + xString + "); y<-c(" + yString + "); ";
	}

	public String getRClusterLabelCoordinates() {
		return l + "," + -getMean();
	}

	@Override
	public int getSize(int lineStart, int lineEnd) {

		// For example, a span of 50 with mean 80 gives 50.
		return Math.min(lineEnd - lineStart, (int) Math.round(getMean()));
	}

	@Override
	public String getType() {
		return Types.MappingType.DELETION.toString();
	}

	@Override
	public int getMid_l(int fst, int snd) {
		// Centres a segment of getSize length in [fst, snd]; for example, 0, 100 with size 40
		// gives 30 here and 70 in getMid_r.
		return (fst + snd - getSize(fst, snd)) / 2;
	}

	@Override
	public int getMid_r(int fst, int snd) {
		return (fst + snd + getSize(fst, snd)) / 2;
	}
}
