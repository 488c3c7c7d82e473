/*
 * Models an insertion cluster as a parallelogram: the positions x_min to x_max crossed with a
 * Gaussian over insertion size. Volumes sum the densities at integer sizes 1 to maxInsSize and
 * multiply by the position width. The score divides the intersection by the larger volume, but
 * only when the ranges overlap. merge updates this object in place and returns it, and toRObject
 * emits R polygon commands.
 */
package raldeVex;

import conflicts.Mapping;

import java.util.ArrayList;

public class Parallelogram extends AbstractGaussianCluster {

	private int x_min;
	private int x_max;
	private ArrayList<Mapping> mappings;
	private float maxInsSize;

	public Parallelogram(Mapping c, float x, float y) {
		// maxInsSize is the insert size minus two read lengths, and it bounds the sizes that are
		// summed.
		maxInsSize = x - 2 * c.readLen;
			
		x_min = c.fst;
		x_max = c.snd;

		// For example, insert size 500 with length 420 gives 80, while length 600 clamps to 0.
		setMean(Math.max((x - c.getLength()), 0));

		setStd(y);
		setVariance(y * y);
		
		mappings = new ArrayList<Mapping>();
		mappings.add(c);
		
		
		setLastMergingScore(0.0);
	}

	@Override
	public ICluster instanciate(Mapping m, float x, float y) {
		return new Parallelogram(m, x, y);
	}

	@Override
	public double getScore(ICluster other) {
		Parallelogram o = (Parallelogram) other;
		double score = 0.0;
		// Strict comparisons mean ranges that only touch at one end score 0.
		if (getX_min() < o.getX_max() && o.getX_min() < getX_max()) {
			double iVolume = getIntersectVolume(o);
			score = iVolume / Math.max(getVolume(), o.getVolume());
		}
		return score;
	}

	private double getIntersectVolume(Parallelogram o) {
		double h = 0.0;
		// Only sizes up to this cluster's own maxInsSize are summed. The position width is clamped
		// at 0 and then incremented, so it counts at least 1.
		for (int i = 1; i <= maxInsSize; i++) {
			h += Math.min(getF(i), o.getF(i));
		}
		return h * (Math.max(Math.min(getX_max(), o.getX_max())
				- Math.max(getX_min(), o.getX_min()), 0) + 1);
	}

	@Override
	public double getVolume() {
		double h = 0.0;
		for (int i = 1; i <= maxInsSize; i++) {
			h += getF(i);
		}
		// Width counts both ends, so x_min == x_max gives width 1.
		return h * (x_max - x_min + 1);
	}

	@Override
	public String toRObject(String borderColor, String fillColor, boolean filled) {
		String obj = "";
		double n = 8;

		// Same eight-band shading as the trapezoid, but the bands lie along positive insertion
		// size; j = -1 outlines the full 0..maxInsSize height.
		if (fillColor == null) {
			for (double i = 0.0; i < n; i++) {
				obj += getRParallelogram(i);
				obj += "polygon(x,y";
				
				if (borderColor != null && i == n) {
					obj += ",border=\"" + borderColor + "\"";
				} else {
					obj += ",border=NA";
				}
				
				double p = getF(getMean());
				double q = getF(getMean() - i * getStd());
				double r = getF((getMean()) - (i + 1) * getStd());
				double transparency = 30 / p * q - 30 / p * r;
				
				obj += ",col=rgb(30, 30, 30, alpha=" + transparency + ", maxColorValue=255)";
				
				obj += "); ";
			}

			obj += getRParallelogram(-1);
			obj += "polygon(x,y";
			obj += ",border=\"" + borderColor + "\"";

			if (!filled)
				obj += ", lty=3";

			obj += "); ";
		} else {
			obj += getRParallelogram(1);
			obj += "polygon(x,y";
			
			if (borderColor != null) {
				obj += ",border=\"" + borderColor + "\"";
			}
			
			obj += ",col=\"" + fillColor + "\"";
			obj += "); ";
		}
		return obj;
	}

	private String getRParallelogram(double j) {
		
		String ret = "";
		
		if (j == 0) {
			ret += "y<-c(" + (getMean() - 2) + ", " + (getMean() + 2) + ", "
					+ (getMean() + 2) + ", " + (getMean() - 2) + ");\n";
			ret += "x<-c(" + x_min + ", " + x_min + ", " + x_max + ", " + x_max + ");\n";
		} else if (j == -1) {
			ret += "y<-c(0, " + maxInsSize + ", " + maxInsSize + ", "
					+ 0 + ");\n";
			ret += "x<-c(" + x_min + ", " + x_min + ", " + x_max + ", " + x_max + ");\n";
		} else {
			// Band edges are mean±j·std, clamped to [0, maxInsSize] and then rounded.
			int maxInsSize_j = (int) Math.round(Math.min(
					getMean() + getStd() * j, getMaxInsSize()));
			int infInsSize_j = (int) Math.round(Math.max(
					getMean() - getStd() * j, 0));
			ret += "y<-c(" + (infInsSize_j) + ", " + (maxInsSize_j) + ", "
					+ (maxInsSize_j) + ", " + (infInsSize_j) + ");\n";
			ret += "x<-c(" + x_min + ", " + x_min + ", " + x_max + ", " + x_max + ");\n";
		}
		
		return ret;
	}

	public String getRClusterLabelCoordinates() {
		return x_min + ", " + getMean();
	}

	@Override
	public ICluster merge(ICluster other, double score) {
		Parallelogram o = (Parallelogram) other;
		setLastMergingScore(score);
		this.x_min = Math.max(getX_min(), o.getX_min());
		this.x_max = Math.min(getX_max(), o.getX_max());
		this.maxInsSize = Math.max(getMaxInsSize(), o.getMaxInsSize());
		// Counts are taken before the other cluster's mappings are appended, so n1 reflects this
		// cluster alone.
		double n1 = getMappings().size();
		double n2 = o.getMappings().size();
		// oldMean is kept because the mean is overwritten before the variance term needs the
		// original gap.
		double oldMean = this.getMean();
		this.setMean((n1 * this.getMean() + n2 * o.getMean()) / (n1 + n2));
		this.setVariance((n1 * this.getVariance() + n2 * o.getVariance())
				/ (n1 + n2) + (n1 * n2 * Math.pow(oldMean - o.getMean(),
				2))
				/ (Math.pow(n1 + n2, 2)));
		this.setStd(Math.sqrt(getVariance()));
		mappings.addAll(o.getMappings());
		return this;
	}
	
	
	public void addMappings(ArrayList<Mapping> newMappings){
		this.mappings.addAll(newMappings);
	}


	public int getX_min() {
		return x_min;
	}

	public void setX_min(int x_min) {
		this.x_min = x_min;
	}

	public int getX_max() {
		return x_max;
	}

	public void setX_max(int x_max) {
		this.x_max = x_max;
	}

	@Override
	public ArrayList<Mapping> getMappings() {
		return this.mappings;
	}

	@Override
	public int getSize(int l1, int r1) {
		// Rounded mean; the bounds are ignored.
		return (int) Math.round(getMean());
	}

	public String getType() {
		return Types.MappingType.INSERTION.toString();
	}

	@Override
	public int getMid_l(int fst, int snd) {
		// Both mids are the centre of the position range, whatever arguments are passed.
		return (x_min + x_max) / 2;
	}

	@Override
	public int getMid_r(int fst, int snd) {
		return (x_min + x_max) / 2;
	}
	
	public float getMaxInsSize() {
		return maxInsSize;
	}
}
