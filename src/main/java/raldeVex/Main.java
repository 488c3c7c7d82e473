/*
 * Runs the indel clustering pipeline. It reads a tab-separated list of BAM files, each with an
 * insert-size mean and standard deviation. It loads mappings into given regions or assembles
 * regions from overlapping mappings. Each run of overlapping regions is clustered with
 * Clustering.clusterMappingsGaussian, separately for deletions and insertions. Clusters reaching
 * the minimum size go to OUTPREFIX.mut and their member mappings to OUTPREFIX.mut.mappings, with a
 * run log in OUTPREFIX.info and optional R scripts per region. The parallel lists bamFiles, means,
 * stds and rColors are indexed by the file position that each Mapping carries as setID. Main needs
 * readMappingsByRegions to finish and sort the regions before it computes thresholds and clusters.
 */
package raldeVex;

import clusters.ReadBam;
import clusters.Region;

import conflicts.Mapping;
import conflicts.Mappings;
import conflicts.SplitMixed;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import ml.options.Options;

public class Main {

	/**
	 * Any exception anywhere in the run prints its stack trace and exits with status 1. The three
	 * output files are opened before the BAM list is read, so they exist even when later steps
	 * fail.
	 */
	public static void main(String[] args) {
		// Pads region numbers to five digits, so region 7 becomes "00007" in the R and PDF file
		// names.
		DecimalFormat df = new DecimalFormat("00000");
		Parameters par = new Parameters(args);

		try {
			File outputMut = new File(par.getOutFilesPrefix() + ".mut");
			File mappingsOfMutationsFile = new File(par.getOutFilesPrefix() + ".mut.mappings");
			File infoFile = new File(par.getOutFilesPrefix() + ".info");

			BufferedWriter bwMut = new BufferedWriter(new FileWriter(outputMut));
			BufferedWriter bwMappingsOfMutations = new BufferedWriter(new FileWriter(mappingsOfMutationsFile));
			BufferedWriter bwInfo = new BufferedWriter(new FileWriter(infoFile));

			out(bwInfo, "bam list: " + par.getBamList());
			out(bwInfo, "region: " + (par.getRegionsFile() == null ? "not specified" : par.getRegionsFile()));
			out(bwInfo, "output R files: " + (par.isOutputR() ? "Yes" : "No"));
			out(bwInfo, "split: " + (par.isSplit() ? "Yes" : "No"));
			out(bwInfo, "std: " + par.getStdThreshold());
			out(bwInfo, "minimum cluster size: " + par.getMinClusterSize());
			out(bwInfo,
					"similarity threshold for deletions: "
							+ (par.getDelClusteringThreshold() == -1 ? "not specified" : par
									.getDelClusteringThreshold()));
			out(bwInfo,
					"similarity threshold for insertions: "
							+ (par.getInsClusteringThreshold() == -1 ? "not specified" : par
									.getInsClusteringThreshold()));
			out(bwInfo, "indels: " + par.getIndelsToString());
			out(bwInfo, "unique mappings: " + (par.isUnique() ? "Yes" : "No"));
			out(bwInfo, "allowed mismatches: " + (par.getnM() == -1 ? "not specified" : par.getnM()));
			out(bwInfo, "minimal mapping quality: " + par.getQuali());

			// These four lists stay parallel: entry i of each describes the i-th non-comment line
			// of the BAM list, and i is the setID that ReadBam stores in every mapping read from
			// that file.
			ArrayList<String> bamFiles = new ArrayList<String>();
			ArrayList<Float> means = new ArrayList<Float>();
			ArrayList<Float> stds = new ArrayList<Float>();
			ArrayList<String> rColors = new ArrayList<String>();
			int numFiles = readConfigFile(par.getBamList(), bamFiles, means, stds, rColors);
			for (int i=0; i<numFiles; i++) {
				bwInfo.write(i + "\t");
				bwInfo.write(bamFiles.get(i) + "\t");
				bwInfo.write(means.get(i) + "\t");
				bwInfo.write(stds.get(i) + "\t");
				bwInfo.write(rColors.get(i) + "\n");
			}
			out(bwInfo, "current time: " + new Date());

			// An existing path is read as a regions file; any other string is parsed as one region
			// spec such as chr1:from-to. With no -regions option the list stays empty, which makes
			// readMappingsByRegions assemble regions from all mappings.
			ArrayList<Region> regions = null;
			if (par.getRegionsFile() != null)
				if (new File(par.getRegionsFile()).exists()) {
					regions = Region.readRegions(par.getRegionsFile());
					out(bwInfo, regions.size() + " region(s) given.\n");
				} else {
					regions = new ArrayList<Region>();
					regions.add(Region.parseRegion(par.getRegionsFile()));
				}
			else
				regions = new ArrayList<Region>();

			// The indels option is 0 for both types, 1 for insertions only and 2 for deletions
			// only.
			boolean deletions = (par.getIndels() == 0 || par.getIndels() == 2);
			boolean insertions = (par.getIndels() == 0 || par.getIndels() == 1);
			readMappingsByRegions(par.getStdThreshold(), bwInfo, bamFiles, means, stds, regions, par.isSplit(),
					par.getMaxFragLen(), insertions, deletions, par.getMinClusterSize(), par.getQuali(),
					par.isUnique(), par.getnM());
			if (par.split)
				out(bwInfo, regions.size() + " regions obtained.\n");
			out(bwInfo, "current time: " + new Date());

			double deletionThreshold = par.getDelClusteringThreshold();
			double insertionThreshold = par.getInsClusteringThreshold();

			// A value of -1 means the option was not given. The deletion threshold is derived from
			// the regions, so it can only be computed after readMappingsByRegions has filled them.
			if ((par.getIndels() == 0 || par.getIndels() == 2) && deletionThreshold == -1) {
				out(bwInfo,
						"compute median{ min{score(m,m') | m overlaps m'} | mappings m } as deletion clustering threshold...");
				deletionThreshold = Clustering.getDeletionClusteringThreshold(regions, means, stds);
				out(bwInfo, "... " + deletionThreshold);
			}
			// An indels value below 2 means insertions are clustered. Their threshold then
			// defaults to 0.
			if (par.getIndels() < 2 && insertionThreshold == -1) {
				out(bwInfo, "insertion clustering threshold: 0");
				insertionThreshold = 0;
			}

			// write header:
			bwMut.write("CHR\tL\tR\tTYPE\tCLUSTERID\tREGIONID\tL_BOUND\tR_BOUND\tMEAN\tSTD\tMINQUAL\tAVGQUAL\tLASTSCORE\tNUM_TOTAL");
			for (int i = 0; i < numFiles; i++)
				bwMut.write("\tNUM_" + i);
			bwMut.write("\n");

			out(bwInfo, "current time: " + new Date());
			// regionCounter advances once per outer iteration, so overlapping regions absorbed by
			// the merge loop share one number. clusterCounter counts only written clusters, which
			// gives each cluster a CLUSTERID that is unique across all regions.
			int regionCounter = 0;
			int clusterCounter = 0;
			for (int i = 0; i < regions.size(); i++) {
				Region currentRegion = regions.get(i);
				regionCounter++;
				// A region with fewer mappings than the minimum cluster size cannot yield a
				// reportable cluster, so it is skipped entirely.
				if (currentRegion.size() >= par.getMinClusterSize()) {
					String s = "";
					// Counts this region's mappings per input file for the log line, for example
					// "12 + 3" for two files.
					int[] mappings = new int[numFiles];
					for (Mapping m : currentRegion.getDelMappings())
						mappings[m.setID]++;
					for (Mapping m : currentRegion.getInsMappings())
						mappings[m.setID]++;
					for (int j = 0; j < numFiles; j++) {
						s += mappings[j];
						if (j < numFiles - 1)
							s += " + ";
					}
					out(bwInfo, "clustering region " + regionCounter + "/" + regions.size() + " of size " + s + "...");
					ArrayList<ICluster> clusters = new ArrayList<ICluster>();
					int added = 0;
					// Each following region that overlaps currentRegion is clustered too and then
					// merged into it. The growing region can therefore reach regions further along
					// the sorted list. The merge is skipped at added == 0 because that entry is
					// currentRegion itself.
					while (i + added < regions.size() && currentRegion.overlaps(regions.get(i + added))) {
						if (deletions)
							clusters.addAll(Clustering.clusterMappingsGaussian(regions.get(i + added), means, stds,
									rColors, deletionThreshold, Types.MappingType.DELETION));
						if (insertions)
							clusters.addAll(Clustering.clusterMappingsGaussian(regions.get(i + added), means, stds,
									rColors, insertionThreshold, Types.MappingType.INSERTION));
						if (added != 0)
							currentRegion.merge(regions.get(i + added));
						added++;
					}
					// Skips past the regions merged here; the loop's own i++ then lands on the
					// first region that did not overlap. For example, i=3 with added=3 gives i=5,
					// so the next iteration starts at 6.
					i += added - 1;

					// Clusters below the minimum size stay in the list because outPutR still draws
					// their mappings, but they are neither counted nor written.
					int clustersOfMinSize = 0;
					for (ICluster cluster : clusters)
						if (cluster.getMappings().size() >= par.getMinClusterSize())
							clustersOfMinSize++;
					out(bwInfo, "... " + clustersOfMinSize + " cluster" + (clustersOfMinSize == 1 ? "" : "s") + " found");

					if (clustersOfMinSize != 0) {
						// write R-file
						if (par.isOutputR()) {
							// The run name is the prefix after its last path separator, so
							// "out/run1" gives "run1".
							int indl = par.getOutFilesPrefix().lastIndexOf(File.separator);
							String nameOfRun = par.getOutFilesPrefix().substring(indl + 1);
							String text = "region<-\"" + nameOfRun + "\\nRegion " + df.format(regionCounter)
									+ "\";\n";
							text += "pdf(file=\"" + par.getOutFilesPrefix() + ".region"
									+ df.format(regionCounter) + ".pdf" + "\", width=8, height=8);\n";
							text += outPutR(clusters, means, stds, rColors, numFiles, regionCounter,
									par.getMinClusterSize());
							// If a truth file exists beside the outputs, its second and third
							// columns are plotted over the clusters as magenta points.
							if (new File(par.getOutFilesPrefix() + ".truth.mut").exists()) {
								text += "\nt<-read.csv(file=\"" + par.getOutFilesPrefix()
										+ ".truth.mut\", sep=\"\\t\", head=FALSE);\n";
								text += "points(t$V2,t$V3,col=\"magenta\");\n";
							}
							text += "dev.off();";
							File rFile = new File(par.getOutFilesPrefix() + ".region"
									+ df.format(regionCounter) + ".R");
							BufferedWriter bw = new BufferedWriter(new FileWriter(rFile));
							bw.write(text);
							bw.close();
						}
						for (ICluster cluster : clusters) {
							if (cluster.getMappings().size() < par.getMinClusterSize())
								continue; // skip small clusters..
							// Output region-ids and more..
							clusterCounter++;
							// Each written cluster gets one .mut row and one .mut.mappings line
							// under the same id. Each mapping on that line is followed by the mean
							// of the file it came from.
							writeClusterToMut(cluster, clusterCounter, regionCounter, numFiles, bwMut);
							bwMappingsOfMutations.write(clusterCounter + "\t");
							for (Mapping m : cluster.getMappings())
								bwMappingsOfMutations.write(m.toString() + "," + means.get(m.setID) + "\t");
							bwMappingsOfMutations.write("\n");
						}
					}
				}
			}
			out(bwInfo, "Done.");
			bwMut.close();
			bwMappingsOfMutations.close();
			out(bwInfo, "current time: " + new Date());
			bwInfo.close();

		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Reads every BAM file in list order, using its index as setID. With given regions, ReadBam
	 * adds mappings straight into them. Without regions, mappings are gathered into global
	 * deletion and insertion collections. Afterwards regions are rebuilt or assembled as needed
	 * and then sorted.
	 */
	private static void readMappingsByRegions(float stdFilterThreshold, BufferedWriter bwInfo,
			ArrayList<String> bamFiles, ArrayList<Float> means, ArrayList<Float> stds, ArrayList<Region> regions,
			boolean split, int readFragLenThresh, boolean insertions, boolean deletions, int minClusterSize,
			int quality, boolean unique, int nm) {
		int minReadLenFilterThresh = Integer.MAX_VALUE;
		int maxReadLenFilterThresh = Integer.MIN_VALUE;
		Mappings delMappings = new Mappings(), insMappings = new Mappings();
		for (byte i = 0; i < bamFiles.size(); i++) {
			out(bwInfo, "reading file " + bamFiles.get(i) + "...");
			if (stdFilterThreshold >= 0) {
				// Per-file length window of mean ± stdFilterThreshold × std, rounded to int. For
				// example, mean 400, std 50 and threshold 3 give 250 and 550. A negative threshold
				// leaves both bounds at their initial values for every file.
				minReadLenFilterThresh = Math.round(means.get(i) - stdFilterThreshold * stds.get(i));
				maxReadLenFilterThresh = Math.round(means.get(i) + stdFilterThreshold * stds.get(i));
			}
			if (!regions.isEmpty()) {
				// The region sizes summed before and after reading give the number of mappings
				// this file contributed.
				int mb = 0;
				for (Region r : regions)
					mb += r.size();
				ReadBam.readMappings(bamFiles.get(i), minReadLenFilterThresh, maxReadLenFilterThresh, i, regions,
						readFragLenThresh, deletions, insertions, quality, unique, nm);
				int ma = 0;
				for (Region r : regions)
					ma += r.size();
				out(bwInfo, "... " + (ma - mb) + " mappings read");
			} else {
				Mappings delMap = new Mappings();
				Mappings insMap = new Mappings();
				ReadBam.readMappings(bamFiles.get(i), minReadLenFilterThresh, maxReadLenFilterThresh, delMap, insMap, i,
						readFragLenThresh, deletions, insertions, quality, unique, nm);
				out(bwInfo, "... " + (delMap.size() + insMap.size()) + " mappings read");
				delMappings.addAll(delMap);
				insMappings.addAll(insMap);
			}
		}
		if (!regions.isEmpty()) {
			// With split, each region is re-assembled from its own deletion and insertion mappings
			// separately. A region can turn into several regions or none, because composeRegions
			// drops groups of a single mapping.
			if (split) {
				System.out.print("re-assemble regions...");
				ArrayList<Region> newRegions = new ArrayList<Region>();
				for (Region reg : regions) {
					if (deletions)
						newRegions.addAll(composeRegions(reg.getDelMappings(), minClusterSize, means));
					if (insertions)
						newRegions.addAll(composeRegions(reg.getInsMappings(), minClusterSize, means));
				}
				regions.clear();
				regions.addAll(newRegions);
				System.out.println(" done.");
			}
		} else {
			// Deletion and insertion mappings are assembled separately, so no assembled region
			// mixes the two types.
			System.out.print("assemble regions...");
			regions.addAll(composeRegions(delMappings, minClusterSize, means));
			delMappings.clear();
			regions.addAll(composeRegions(insMappings, minClusterSize, means));
			insMappings.clear();
		}
		// Main's overlap-merge loop walks regions in this sorted order, so the sort must come
		// after every region has been added.
		Collections.sort(regions);
	}

	/**
	 * The L and R columns are the intersection of all member intervals: the largest start and the
	 * smallest end. For example, [100,500] and [150,480] give l=150 and r=480. For an empty
	 * cluster, chr stays "-", l and r keep their extreme start values, and avgQual becomes NaN
	 * from 0.0/0.
	 */
	private static void writeClusterToMut(ICluster cluster, int nrCluster, int nrRegion, int numFiles, BufferedWriter bw)
			throws IOException {
		// The English locale makes the decimal separator a dot. The pattern prints at most three
		// decimals.
		DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(new Locale("en"));
		df.applyPattern("#.###");
		int l = Integer.MIN_VALUE;
		int r = Integer.MAX_VALUE;
		int[] readNums = new int[numFiles];
		double minQual = Integer.MAX_VALUE;
		double avgQual = 0;
		for (Mapping m : cluster.getMappings()) {
			l = Math.max(l, m.fst);
			r = Math.min(r, m.snd);
			readNums[m.setID]++;
			minQual = Math.min(minQual, m.quality);
			avgQual += m.quality;
		}
		avgQual = (avgQual / cluster.getMappings().size());
		String std = cluster.getStdToString(df);
		String lastScore = cluster.getLastMergingScoreToString();
		int size = cluster.getSize(l, r);
		int mid_l = cluster.getMid_l(l, r);
		int mid_r = cluster.getMid_r(l, r);
		String chr = "-";
		if (!cluster.getMappings().isEmpty())
			chr = cluster.getMappings().get(0).getChrString();
		// Columns follow the header: getMid_l and getMid_r fill L_BOUND and R_BOUND, getSize fills
		// MEAN, and the cluster's mapping count fills NUM_TOTAL.
		bw.write(chr + "\t" + l + "\t" + r + "\t" + cluster.getType() + "\t" + nrCluster + "\t" + nrRegion + "\t" + mid_l
				+ "\t" + mid_r + "\t" + size + "\t" + std + "\t" + minQual + "\t" + avgQual + "\t" + lastScore + "\t"
				+ cluster.getMappings().size());
		for (int j : readNums)
			bw.write("\t" + j);
		bw.write("\n");
	}

	private static void out(BufferedWriter bwInfo, String s) {
		SplitMixed.out(bwInfo, s);
	}

	/**
	 * Lines starting with # are skipped, and every other line is split on tabs. Fields 1 and 2
	 * must parse as floats, and the colour defaults to blue. A missing file, a line with fewer
	 * than three fields (an empty line included) or a bad number prints the message and exits with
	 * status 1. Returns the number of entries read.
	 */
	private static int readConfigFile(String f, ArrayList<String> bamFiles, ArrayList<Float> means,
			ArrayList<Float> stds, ArrayList<String> rcolors) {
		// file format: bamfile <tab> mean <tab> std ([colorname])
		try {
			File file = new File(f);
			BufferedReader in = new BufferedReader(new FileReader(file));
			String strLine;
			while ((strLine = in.readLine()) != null) {
				if (strLine.startsWith("#"))
					continue;
				String[] strs = strLine.split("\t");
				bamFiles.add(strs[0]);
				means.add(Float.parseFloat(strs[1]));
				stds.add(Float.parseFloat(strs[2]));
				rcolors.add(strs.length >= 4 ? strs[3] : "blue");
			}
			in.close();
		} catch (Exception e) {
			System.err.println("*** list of bam files not readable of not formatted properly!");
			e.printStackTrace();
			System.exit(1);
		}
		return bamFiles.size();
	}

	/**
	 * Sweeps the mappings in the order Mappings.sort leaves them and consumes the input entirely.
	 * A mapping joins the open region when that region is empty, or when the mapping starts at or
	 * before the region's furthest end on the same chromosome. For example, [100,300], [250,400]
	 * and [500,600] on one chromosome yield one region of two mappings, and the lone third one is
	 * dropped.
	 */
	static ArrayList<Region> composeRegions(Mappings allMappings, int minClusterSize, ArrayList<Float> means) {
		ArrayList<Region> regions = new ArrayList<Region>();
		allMappings.sort();
		int end = Integer.MIN_VALUE;
		Region r = new Region();
		while (!allMappings.isEmpty()) {
			boolean added = false;
			Mapping m = allMappings.get(0);
			if ((m.fst <= end && !r.isEmpty() && m.chr == r.getChromosomeNumber()) || r.isEmpty()) {
				r.addMapping(m);
				// The value is the file's mean minus twice the read length; for example, mean 400
				// and read length 100 give 200.
				r.setMaxInsertionsSize(means.get(m.setID) - 2 * m.readLen);
				end = Math.max(end, m.snd);
				allMappings.remove(0);
				added = true;
			}
			// A rejected mapping is not removed, so the next iteration retries it against a fresh,
			// empty region, which always accepts it. The isEmpty check closes the last region.
			// Only regions with more than one mapping are kept.
			if (!added || allMappings.isEmpty()) {
				if (r.size() > 1)
					regions.add(r);
				r = new Region();
				end = Integer.MIN_VALUE;
			}
		}
		return regions;
	}

	/**
	 * Holds the command-line settings; the field initialisers are the defaults used when an option
	 * is absent.
	 */
	public static class Parameters {
		boolean outputR = false;
		boolean split = false;
		String regionsFile = null;
		float stdThreshold = 3;
		int minClusterSize = 2;
		String bamList;
		String outFilesPrefix;
		double delClusteringThreshold = -1; // automatically from median
		double insClusteringThreshold = -1; // automatically set to 0
		int maxFragLen = 10000;
		int indels = 0;
		/**
		 * Default of one allowed mismatch, used when -numMM is not given.
		 */
		int nM = 1;
		boolean unique = false;
		int quali = 20;

		double getDelClusteringThreshold() {
			return delClusteringThreshold;
		}

		double getInsClusteringThreshold() {
			return insClusteringThreshold;
		}

		boolean isSplit() {
			return split;
		}

		boolean isOutputR() {
			return outputR;
		}

		String getRegionsFile() {
			return regionsFile;
		}

		float getStdThreshold() {
			return stdThreshold;
		}

		int getMinClusterSize() {
			return minClusterSize;
		}

		String getBamList() {
			return bamList;
		}

		String getOutFilesPrefix() {
			return outFilesPrefix;
		}

		int getMaxFragLen() {
			return maxFragLen;
		}

		int getIndels() {
			return indels;
		}

		String getIndelsToString() {
			String s = "cluster ";
			switch (indels) {
			case 1:
				s += "only insertions (1)";
				break;
			case 2:
				s += "only deletions (2)";
				break;
			default:
				s += "deletions and insertions (0)";
				break;
			}
			return s;
		}

		int getnM() {
			return nM;
		}

		boolean isUnique() {
			return unique;
		}

		int getQuali() {
			return quali;
		}

		/**
		 * The two positional arguments are read from getData() as the BAM list and the output
		 * prefix. A failed options check or any unparsable value prints usage and exits.
		 */
		public Parameters(String[] args) {

			Options options = new Options(args, 2);
			options.getSet().addOption("outputR", Options.Multiplicity.ZERO_OR_ONE);
			options.getSet().addOption("split", Options.Multiplicity.ZERO_OR_ONE);
			options.getSet().addOption("regions", Options.Separator.EQUALS, Options.Multiplicity.ZERO_OR_ONE);
			options.getSet().addOption("std", Options.Separator.EQUALS, Options.Multiplicity.ZERO_OR_ONE);
			options.getSet().addOption("clustermin", Options.Separator.EQUALS, Options.Multiplicity.ZERO_OR_ONE);
			options.getSet().addOption("delSimThreshold", Options.Separator.EQUALS, Options.Multiplicity.ZERO_OR_ONE);
			options.getSet().addOption("insSimThreshold", Options.Separator.EQUALS, Options.Multiplicity.ZERO_OR_ONE);
			options.getSet().addOption("maxFragLen", Options.Separator.EQUALS, Options.Multiplicity.ZERO_OR_ONE);
			options.getSet().addOption("indels", Options.Separator.EQUALS, Options.Multiplicity.ZERO_OR_ONE);
			options.getSet().addOption("numMM", Options.Separator.EQUALS, Options.Multiplicity.ZERO_OR_ONE);
			options.getSet().addOption("unique", Options.Multiplicity.ZERO_OR_ONE);
			options.getSet().addOption("quali", Options.Separator.EQUALS, Options.Multiplicity.ZERO_OR_ONE);

			if (!options.check())
				printUsageAndDie();
			if (options.getSet().isSet("delSimThreshold")) {
				try {
					delClusteringThreshold = Double.parseDouble(options.getSet().getOption("delSimThreshold")
							.getResultValue(0));
				} catch (NumberFormatException e) {
					System.err.println("*** Value for option delSimThreshold not double!");
					printUsageAndDie();
				}
			}
			if (options.getSet().isSet("insSimThreshold")) {
				try {
					insClusteringThreshold = Double.parseDouble(options.getSet().getOption("insSimThreshold")
							.getResultValue(0));
				} catch (NumberFormatException e) {
					System.err.println("*** Value for option insSimThreshold not double!");
					printUsageAndDie();
				}
			}
			outputR = options.getSet().isSet("outputR");
			split = options.getSet().isSet("split");
			// Without -regions, split is forced on, whatever -split said.
			regionsFile = null;
			if (options.getSet().isSet("regions"))
				regionsFile = options.getSet().getOption("regions").getResultValue(0);
			else
				split = true;
			if (options.getSet().isSet("std")) {
				try {
					stdThreshold = Float.parseFloat(options.getSet().getOption("std").getResultValue(0));
				} catch (NumberFormatException e) {
					System.err.println("*** Value for option std not float!");
					printUsageAndDie();
				}
			}
			if (options.getSet().isSet("clustermin")) {
				try {
					minClusterSize = Integer.parseInt(options.getSet().getOption("clustermin").getResultValue(0));
				} catch (NumberFormatException e) {
					System.err.println("*** Value for option clustermin not integer!");
					printUsageAndDie();
				}
			}
			if (options.getSet().isSet("maxFragLen")) {
				try {
					maxFragLen = Integer.parseInt(options.getSet().getOption("maxFragLen").getResultValue(0));
				} catch (NumberFormatException e) {
					System.err.println("*** Value for option maxFragLen not integer!");
					printUsageAndDie();
				}
			}

			if (options.getSet().isSet("indels")) {
				try {
					indels = Integer.parseInt(options.getSet().getOption("indels").getResultValue(0));
					// An out-of-range indels value is routed through the same error path as an
					// unparsable one.
					if (indels > 2 || indels < 0)
						throw new NumberFormatException();
				} catch (NumberFormatException e) {
					System.err.println("*** Value for option indels not allowed!");
					printUsageAndDie();
				}
			}
			if (options.getSet().isSet("numMM")) {
				try {
					nM = Integer.parseInt(options.getSet().getOption("numMM").getResultValue(0));
				} catch (NumberFormatException e) {
					System.err.println("*** Value for option numMM not allowed!");
					printUsageAndDie();
				}
			}
			unique = options.getSet().isSet("unique");
			if (options.getSet().isSet("quali")) {
				try {
					quali = Integer.parseInt(options.getSet().getOption("quali").getResultValue(0));
				} catch (NumberFormatException e) {
					System.err.println("*** Value for option quali not allowed!");
					printUsageAndDie();
				}
			}
			bamList = options.getSet().getData().get(0); // file listing the bam files
			outFilesPrefix = options.getSet().getData().get(1);
		}

		/**
		 * Exits with status 0, including when it is reached because of a bad option value.
		 */
		private static void printUsageAndDie() {
			System.out.println(" USAGE");
			System.out.println("   java -jar agglo.jar [OPTIONS] <BAMLIST> <OUTPREFIX>");
			System.out.println(" BAMLIST");
			System.out
					.println("   tab separated file: bamfile, mean of insert size (incl. reads), standard deviation of insert size [optional: R-color]");
			System.out
					.println("   (Instead of bam-files, files containing (filtered) output of bamtools view can be used.)");
			System.out.println(" OUTPREFIX");
			System.out
					.println("   output files created: OUTPREFIX.{info, mut, mut.mappings}  [if --outputR, then several OUTPREFIX.regionI.R]");
			System.out.println(" OPTIONS");
			System.out.println("   -regions=< file>\tonly consider regions given in file");
			System.out.println("   or -regions=region\tonly consider this one region");
			System.out.println("   \t\tformat: chr1<tab>from<tab>to or chr1:from-to");
			System.out
					.println("   -split\treassamble mappings to new regions (automatically activated if no region(s) given)");
			System.out.println("   -outputR\t\toutput R file for each region for producing graphics");
			System.out
					.println("   -std=FLOAT\tonly consider mappings larger than mean+standard_deviation*std (default 3)");
			System.out.println("   -clustermin=INT\tonly output clusters of size c (default: 2)");
			System.out
					.println("   -delSimThreshold=DOUBLE\tminimum similarity score used in clustering of deletions (default computed from input)");
			System.out
					.println("   -insSimThreshold=DOUBLE\tminimum similarity score used in clustering of insertions (default 0)");
			System.out.println("   -maxFragLen=INT\tmappings larger than this are filtered out (default 10,000)");
			System.out
					.println("   -indels=INT\tcluster insertions (1), deletions (2) or both (0) (default 0)");
			System.out.println("   -numMM=INT\tnumber of allowed mismatches in mapping (default: 1)");
			System.out
					.println("   -quali=INT\tonly take mappings with a mapping quality larger than the given value (default 20)");
			System.out
					.println("   -unique\tfilter out mappings that have alternative hits, subobtimal hits and more than one best hit");
			System.exit(0);
		}

	}

	/**
	 * Builds the R plotting code for one region. It first derives the axis ranges from all
	 * clusters' mappings. It then draws each mapping as its own shape, highlighted only when its
	 * cluster reaches minSize. Finally it outlines every cluster reaching minSize in yellow and
	 * labels it with its per-file mapping counts in magenta.
	 */
	private static String outPutR(ArrayList<ICluster> clusters, ArrayList<Float> means, ArrayList<Float> stds,
			ArrayList<String> colors, int numFiles, int orderCounter, int minSize) {
		String text = "";
		DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(new Locale("en"));
		df.applyPattern("###.##");
		int minTotalPos = Integer.MAX_VALUE;
		int maxTotalPos = 0;
		int maxInsSize = 0;
		int minDelSize = Integer.MAX_VALUE;
		for (ICluster cluster : clusters)
			for (Mapping m : cluster.getMappings()) {
				minTotalPos = Math.min(m.fst, minTotalPos);
				maxTotalPos = Math.max(m.snd, maxTotalPos);
				if (m.getType() == Types.MappingType.INSERTION) {
					// Insertion mappings are handled through their cluster cast to Parallelogram.
					// Its maximum insertion size sets the top of the y range, while the bottom is
					// held at 0 or below.
					Parallelogram pgr = (Parallelogram) cluster;
					minDelSize = Math.min(0, minDelSize);
					maxInsSize = Math.max(Math.round(pgr.getMaxInsSize()), maxInsSize);
				} else if (m.getType() == Types.MappingType.DELETION) {
					// The lower y bound for a deletion is -(length - mean + 5·std). For example,
					// length 1400, mean 400 and std 50 give -(1000 + 250) = -1250.
					minDelSize = (int) Math.min(-Math.round(m.getLength() - means.get(m.setID) + 5.0 * stds.get(m.setID)),
							minDelSize);
					maxInsSize = Math.max(0, maxInsSize);
				}
			}
		// Pads each nonzero y bound outward by a fifth, using integer division toward zero: -1250
		// becomes -1500.
		if (minDelSize < 0)
			minDelSize = minDelSize + minDelSize / 5;
		if (maxInsSize > 0)
			maxInsSize = maxInsSize + maxInsSize / 5;
		// Extends the x range to the right by a fifth of its width: 1000..2000 becomes 1000..2200.
		maxTotalPos = maxTotalPos + (maxTotalPos - minTotalPos) / 5;

		text += "plot(c(" + minTotalPos + "," + maxTotalPos + "),c(" + minDelSize + "," + maxInsSize
				+ "),cex=0,xlab=\"deletion/insertion position\",ylab=\"indel size\", main=region);\n";
		text += "abline(h=0);\n";
		text += "abline(v=0);";
		for (ICluster cluster : clusters)
			if (cluster.getMappings().size() < minSize)
				for (Mapping m : cluster.getMappings()) {
					ICluster mappingCluster = cluster.instanciate(m, means.get(m.setID), stds.get(m.setID));
					text += mappingCluster.toRObject(colors.get(m.setID), null, false) + "\n";
				}
			else
				for (Mapping m : cluster.getMappings()) {
					ICluster mappingCluster = cluster.instanciate(m, means.get(m.setID), stds.get(m.setID));
					text += mappingCluster.toRObject(colors.get(m.setID), null, true) + "\n";
				}

		for (ICluster cluster : clusters) {
			if (cluster.getMappings().size() < minSize)
				continue;
			text += cluster.toRObject(null, "yellow", true) + "\n";
			// means has one entry per input file, so readNums gets one counter per file, in the
			// same order as the NUM_i columns.
			int[] readNums = new int[means.size()];
			for (Mapping m : cluster.getMappings())
				readNums[m.setID]++;
			String s = "text(" + cluster.getRClusterLabelCoordinates() + ",\"" + "(";
			for (int i = 0; i < readNums.length; i++) {
				s += readNums[i];
				if (i < readNums.length - 1)
					s += "+";
			}
			s += ")\",pos=4,col=\"magenta\");\n";
			text += s + "\n";
		}
		return text;
	}

}
