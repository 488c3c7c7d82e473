/*
 * Reads a cluster file and two sets of read-pair mappings, then groups the deletion-sized mixed
 * mappings with the single non-overlapping clusters they touch. For each group it tries to explain
 * the mappings by refining the original cluster and by adding new clusters, and it writes the
 * original, refined and new ("SOMATIC") clusters. main drives the run: composeComponents builds
 * the groups, supportNormalDeletions picks a largest consistent subset by bitmask enumeration, and
 * the backtracking findMax2Chromosomes places the rest. The checkCompatibility overloads judge
 * fits by painting covered positions into boolean arrays. Both searches stop after ten minutes.
 */
package conflicts;

import clusters.ReadBam;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SplitMixed {

	/**
	 * Minimum quality a concordant pair needs to be added to the nonSelComp set in readMappings;
	 * lower-quality pairs are still counted as concordant.
	 */
	private static final int MINQUAL = 20;

	/**
	 * Needs at least eight arguments, in the order listed below; args[8] and later are optional
	 * and are read only when present. Every I/O failure prints a stack trace and ends the process
	 * with status 1.
	 */
	public static void main(String[] args) {
		/*
		 * arguments:
		 * 
		 * cluster file, min RAN length, max RAN length, min cluster size,
		 * normal mapping file, mixed min RAN length, mixed max RAN length, mixed mapping file,
		 * output path, GFF path (optional), read ID mappings (optional), repeats mappings (optional)
		 * 
		 * output:
		 * 
		 * conflict components listed as clusters, the further classification info in ".info" file,
		 * cluster mapping details in ".clusters.mappings", component mappings listed in ".mappings"
		 */
		String clusterPath = args[0];
		// The normal and mixed length windows are inclusive bounds on Mapping.getLength();
		// readMappings uses them to sort pairs into concordant, deletion and discarded.
		int normMin = Integer.parseInt(args[1]);
		int normMax = Integer.parseInt(args[2]);
		int minClusterSize = Integer.parseInt(args[3]);
		String normPath = args[4];
		int mixMin = Integer.parseInt(args[5]);
		int mixMax = Integer.parseInt(args[6]);
		String mixPath = args[7];

		// The GFF, read-ID and repeats paths are taken only when args[8] is also given, because
		// they come after it in the argument order.
		String gffPath = null;
		if (args.length > 9)
			gffPath = args[9];
		String readIdsPath = null;
		if (args.length > 10)
			readIdsPath = args[10];
		String repeatsPath = null;
		if (args.length > 11)
			repeatsPath = args[11];

		// Without an output prefix all four writers stay null; out() then prints nothing, not even
		// to stdout, and output() writes no rows.
		BufferedWriter outClusters = null;
		BufferedWriter outClusterMappings = null;
		BufferedWriter outMappings = null;
		BufferedWriter outInfo = null;
		if (args.length > 8) {

			// All four files share the prefix, so a prefix of "run1" gives run1.clusters,
			// run1.clusters.mappings, run1.mappings and run1.info.
			File outFile = new File(args[8] + ".clusters");
			File outFileCM = new File(args[8] + ".clusters.mappings");
			File outFileMM = new File(args[8] + ".mappings");
			File outFileInfo = new File(args[8] + ".info");

			try {
				outClusters = new BufferedWriter(new FileWriter(outFile));
				outClusterMappings = new BufferedWriter(new FileWriter(outFileCM));
				
				// The header column order matches the row written in output(); the TYPE and HET
				// columns both come from the type string, which holds a tab, such as
				// "NORMAL\thom".
				outClusters.write("#ID\tTYPE\tHET\tLL\tL\tR\tRR\tRANMIN\tRANMAX\tCSIZE\tMINQUAL\tAVGQUAL\tGENEL\tDISTL\tGENER\tDISTR\tDUPS\tVARS\n");
				outMappings = new BufferedWriter(new FileWriter(outFileMM));
				outInfo = new BufferedWriter(new FileWriter(outFileInfo));
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}

		}

		// Echoes every argument into the info log, so each log records the settings that produced
		// it.
		for (String arg : args)
			out(outInfo, arg);

		// clusterCounter is both the number of kept clusters and the next id to hand out, so kept
		// clusters get ids 0..n-1 equal to their index in allClusters; het[id] and overlay[id]
		// rely on this.
		int clusterCounter = 0;
		int somaticMappingsCounter = 0;

		ArrayList<Cluster> allClusters = new ArrayList<Cluster>();
		int originalClusterCount = 0;

		try {
			Mappings normalMappingsAll = new Mappings();

			out(outInfo, ">>> reading normal set...");
			BufferedReader reader;
			File inFile;

			inFile = new File(clusterPath);
			reader = new BufferedReader(new FileReader(inFile));
			String line;
			while ((line = reader.readLine()) != null) {
				// Every line is parsed, but a cluster below minClusterSize is dropped without
				// advancing clusterCounter, so the next kept cluster takes its id.
				Cluster cluster = new Cluster(line, clusterCounter, normMin, normMax);
				if (cluster.size() >= minClusterSize) {
					allClusters.add(cluster);
					clusterCounter++;
				}
				// Counts every line read, including dropped clusters.
				originalClusterCount++;
			}
			reader.close();

			// Both arrays have one slot per kept cluster and are indexed by cluster id.
			boolean[] het = new boolean[clusterCounter];
			boolean[] overlay = new boolean[clusterCounter];
			for (int ii = 0; ii < clusterCounter; ii++) {
				overlay[ii] = false;
			}

			int lastNormalMapping = 0;
			// readMappings returns the largest snd among pairs with positive quality. With
			// nonSelComp null only deletion-length pairs are stored, in normalMappingsAll.
			lastNormalMapping = readMappings(normPath, normMin, normMax, null, normalMappingsAll, allClusters, outInfo);
			lastNormalMapping += 200;

			// mark clusters overlapping any other cluster
			for (Cluster cl1 : allClusters)
				for (Cluster cl2 : allClusters)
					if (cl1 != cl2 && (cl1.trapezoid.ll < cl2.trapezoid.r || cl1.trapezoid.l < cl2.trapezoid.rr) && (cl2.trapezoid.ll < cl1.trapezoid.r || cl2.trapezoid.l < cl1.trapezoid.rr)) {
						// Two clusters count as overlapping when each one's outer left bound lies
						// before one of the other's right bounds. Example: cl1 ll=100, l=150,
						// r=300, rr=350 and cl2 ll=400, l=450, r=600, rr=650 give cl1.ll<cl2.r,
						// but neither 400<300 nor 450<350 holds, so the pair does not overlap. The
						// break stops scanning at cl1's first hit.
						overlay[cl1.id] = true;
						break;
					}

			// overlays counts clusters whose overlay flag is false, which the log below reports as
			// "not overlapping".
			int overlays = 0;
			int hets = 0;
			int both = 0;
			int bothb = 0;
			for (int ii = 0; ii < clusterCounter; ii++) {
				if (het[ii])
					hets++;
				if (!overlay[ii])
					overlays++;
				if (het[ii] && !overlay[ii])
					both++;
				if (!het[ii] && !overlay[ii])
					bothb++;
			}

			out(outInfo, ">>> clusters total: " + allClusters.size() + "; not overlapping: " + overlays + ", unichromosomal: " + hets + ", both: " + both + "; bichromosomal/not overlapping: " + bothb + "; overlapping/bichromosomal: " + (allClusters.size() - hets - bothb));
			// Lines starting "@1", "@2" and "@3" repeat the numbers of the neighbouring log line
			// as tab-separated fields.
			out(outInfo, "@1\t" + allClusters.size() + "\t" + overlays + "\t" + hets + "\t" + both + "\t" + bothb + "\t" + (allClusters.size() - hets - bothb));

			ArrayList<Cluster> singleNonOverlays = new ArrayList<Cluster>();

			// The two conditions together cover both het values, so every cluster with overlay
			// false is added exactly once and marked as not bichromosomal.
			for (int ii = 0; ii < clusterCounter; ii++) {
				if (het[ii] && !overlay[ii]) {
					allClusters.get(ii).isBiChr = false;
					singleNonOverlays.add(allClusters.get(ii));
				}
				if (!het[ii] && !overlay[ii]) {
					allClusters.get(ii).isBiChr = false;
					singleNonOverlays.add(allClusters.get(ii));
				}

			}

			// normalMappingsComp gets no mappings before composeComponents reads it as its
			// concordant source.
			Mappings normalMappingsComp = new Mappings();
			Mappings mixMappingsAll = new Mappings();

			out(outInfo, ">>> reading mixed set...");

			// Only mixed pairs longer than mixMax reach mixMappingsAll, and nonSelComp is null, so
			// no concordant mixed pairs are kept.
			lastNormalMapping = Math.max(readMappings(mixPath, mixMin, mixMax, null, mixMappingsAll, outInfo), lastNormalMapping);

			out(outInfo, ">>> done.");

			// identify potentially overlapping mapping - cluster pairs

			ArrayList<Mapping> supNormal = new ArrayList<Mapping>();
			// These lists collect deletion mappings by category across all components;
			// composeComponents fills them and also removes entries again, and the final totals
			// read their sizes.
			ArrayList<Mapping> confBlock = new ArrayList<Mapping>();
			ArrayList<Mapping> noConfBlockNormal = new ArrayList<Mapping>();
			ArrayList<Mapping> supportingMappings = new ArrayList<Mapping>();

			int explMixedArts = 0;
			int explNormArts = 0;

			ArrayList<Mapping> mixedMappings = new ArrayList<Mapping>();

			// save the relevant clusters in pairs array
			ArrayList<Component> pairs = composeComponents(mixMin, mixMax, allClusters, singleNonOverlays, mixMappingsAll, normalMappingsComp, supNormal, confBlock, noConfBlockNormal, outInfo);


			// Components keep their own cluster references, so the shared list can be emptied once
			// composeComponents has used it as the overlap reference.
			allClusters.clear();

			ArrayList<Mapping> exConcsAll = new ArrayList<Mapping>();
			ArrayList<Cluster> somaticsAll = new ArrayList<Cluster>();
			ArrayList<Mapping> supConsAll = new ArrayList<Mapping>();


			ArrayList<Mapping> pairmappings = new ArrayList<Mapping>();
			int mapcount = 0;
			// Mapping rows are written only when the ".mappings" writer exists, so pairmappings
			// stays empty without an output prefix.
			if (outMappings != null) {

				for (Component comp : pairs) {
					for (Mapping m : comp.getAllMappings()) {
						pairmappings.add(m);
						String linetkz = "";
						linetkz += "" + m.id + "\t";
						// Each row gives the left read as fst-readLen..fst on "+" and the right
						// read as snd..snd-readLen on "-". For fst=1000, snd=2000 and readLen=100
						// this gives "1 900 1000 +" and "1 2000 1900 -".
						linetkz += "1\t" + (m.fst - m.readLen) + "\t" + m.fst + "\t+\t";
						linetkz += "1\t" + m.snd + "\t" + (m.snd - m.readLen) + "\t-\t";
						linetkz += "\n";

						try {
							outMappings.write(linetkz);
						} catch (IOException e) {
							e.printStackTrace();
							System.exit(1);
						}

						mapcount++;
					}
				}

				outMappings.close();

			}

			out(outInfo, "considered mappings: " + mapcount);

			// Mixed deletions that ended up in no component are printed to stdout with an "@@"
			// prefix; contains() scans pairmappings linearly for each one.
			for (Mapping m : mixMappingsAll)
				if (!pairmappings.contains(m))
					System.out.println("@@\t" + m.toString());

			int supportedDels = 0;
			int discardedConcs = 0;

			// Components are processed in the natural order defined by Component.
			Collections.sort(pairs);

			int counter = 0;

			for (Component comp : pairs) {
				counter++;

				out(outInfo, ">>> component " + counter + "/" + pairs.size());

				// The else belongs to the inner if: a bichromosomal component gets an empty
				// concordant list if it has none, and otherwise its concordants are added to
				// supConsAll.
				if (comp.cluster.isBiChr)
					if (comp.concordants == null)
						comp.concordants = new ArrayList<Mapping>();
					else
						supConsAll.addAll(comp.concordants);

				// supportNormalDeletions fills compSupCons and compExCons for this component. It
				// also moves the supNormal mappings it could not fit into comp.noConfNormalBlock,
				// so it must run before the split below reads that list.
				ArrayList<Mapping> compSupCons = new ArrayList<Mapping>();
				ArrayList<Mapping> compExCons = new ArrayList<Mapping>();
				ArrayList<Mapping> compNoSupCons = new ArrayList<Mapping>();

				// for supported mixed mappings, we first try to find all possible sets of clusters to split 
				// and then find the one that is consistent with all supporting deletions

				supportedDels = supportNormalDeletions(mixMin, mixMax, comp, exConcsAll, compSupCons, compExCons, mixedMappings, supportedDels, outInfo);

				out(outInfo, "number of mappins in component: " + comp.getAllMappings().size());
				out(outInfo, "max number of consistently supporting mappins: " + compExCons.size());

				// artificially refine here
				Cluster compNonArts = comp.cluster.clone();

				// Refinement works on a clone so comp.cluster keeps its original trapezoid for the
				// NORMAL row. A refinement failure logs the cluster and its mappings and ends the
				// process.
				boolean success = Cluster.refine(compNonArts, compExCons, mixMin, mixMax);
				if (!success) {
					out(outInfo, "ERROR: comp.cluster: " + comp.cluster.toString());
					for (Mapping m : compExCons)
						out(outInfo, "m: " + m.toString());
					System.exit(1);
				}

				ArrayList<Cluster> split;

				ArrayList<Cluster> nSomatics;

				// Three cases follow: a non-bichromosomal cluster with or without mappings left to
				// split, a bichromosomal one with nothing to split, and a bichromosomal one with
				// mappings to split.
				if (!compNonArts.isBiChr) {
					if (comp.noConfNormalBlock.isEmpty() && comp.confBlockNormal.isEmpty()) {

						// With nothing to split, the NORMAL and REFINED rows are written only if
						// some mapping was consistently fitted.
						if (!compExCons.isEmpty()) {
							output(outClusters, outClusterMappings, comp.cluster, "NORMAL\t" + (het[comp.cluster.id] ? "het" : "hom"), gffPath, readIdsPath, repeatsPath);
							output(outClusters, outClusterMappings, compNonArts, "REFINED\t---", gffPath, readIdsPath, repeatsPath);
						}

					} else {
						// split and nSomatics are seeded with the refined cluster; the search then
						// copies its best cluster sets over nSomatics and nSomatics2.
						ArrayList<Mapping> split2 = new ArrayList<Mapping>();
						split = new ArrayList<Cluster>();
						split.add(compNonArts);
						nSomatics = new ArrayList<Cluster>();
						nSomatics.add(compNonArts);
						ArrayList<Cluster> nSomatics2 = new ArrayList<Cluster>();

						out(outInfo, "; " + (comp.noConfNormalBlock.size() + comp.confBlockNormal.size()) + " mappings to split.");

						// noConfNormalBlock mappings may go into either cluster set, while
						// confBlockNormal mappings may only go into the second set; split2
						// receives the accepted mappings.
						findMax2Chromosomes(System.currentTimeMillis(), compNonArts, comp.noConfNormalBlock.size() + comp.confBlockNormal.size(), (ArrayList<Mapping>) comp.noConfNormalBlock.clone(), (ArrayList<Mapping>) comp.confBlockNormal.clone(), new ArrayList<Mapping>(), split, new ArrayList<Cluster>(), split2, nSomatics, nSomatics2, mixMin, mixMax);

						// Removes the refined cluster by reference. The first set always contains
						// it, whether or not the search replaced the seed, so only new clusters
						// remain.
						nSomatics.remove(compNonArts);

						somaticsAll.addAll(nSomatics);
						somaticsAll.addAll(nSomatics2);

						// Mappings the search placed count as consistently supporting and as
						// explained deletions.
						compExCons.addAll(split2);
						explNormArts += split2.size();

						// The refined cluster is passed the new first-set clusters; the second-set
						// clusters are not passed here.
						compNonArts.refineByOuterClusters(nSomatics);

						if (!(nSomatics.isEmpty() && compExCons.isEmpty())) {
							output(outClusters, outClusterMappings, comp.cluster, "NORMAL\t" + (het[comp.cluster.id] ? "het" : "hom"), gffPath, readIdsPath, repeatsPath);
							output(outClusters, outClusterMappings, compNonArts, "REFINED\t---", gffPath, readIdsPath, repeatsPath);
						}

						// New cluster ids continue past the kept ones, with the increment made
						// before the assignment: after 50 kept clusters (ids 0..49) the first new
						// cluster gets id 51.
						for (Cluster scl : nSomatics) {
							clusterCounter++;
							scl.id = clusterCounter;

							output(outClusters, outClusterMappings, scl, "SOMATIC\t---", gffPath, readIdsPath, repeatsPath);

						}
						for (Cluster scl : nSomatics2) {
							clusterCounter++;
							scl.id = clusterCounter;

							output(outClusters, outClusterMappings, scl, "SOMATIC\t---", gffPath, readIdsPath, repeatsPath);
						}
					}

				} else if (comp.noConfNormalBlock.isEmpty() && comp.confBlockNormal.isEmpty() && comp.concordants.isEmpty()) {

					// compNoSupCons gets entries only at the end of the third branch, after this
					// check.
					if (!compNoSupCons.isEmpty()) {
						output(outClusters, outClusterMappings, comp.cluster, "NORMAL\thom", gffPath, readIdsPath, repeatsPath);
						output(outClusters, outClusterMappings, compNonArts, "REFINED\t---", gffPath, readIdsPath, repeatsPath);
					}

				} else {

					// This case also passes the concordant mappings as a third pending list. split
					// and split2 are both seeded with compNonArts, and so are their accepted
					// copies nSomatics and nonMinSomaticsPre.
					ArrayList<Mapping> split3 = new ArrayList<Mapping>();
					split = new ArrayList<Cluster>();
					nSomatics = new ArrayList<Cluster>();	// normal somatics
					split.add(compNonArts);
					nSomatics.add(compNonArts);

					ArrayList<Cluster> split2 = new ArrayList<Cluster>();
					ArrayList<Cluster> nonMinSomaticsPre = new ArrayList<Cluster>();
					split2.add(compNonArts);
					nonMinSomaticsPre.add(compNonArts);
					ArrayList<Mapping> singleExs = new ArrayList<Mapping>();


					out(outInfo, "; " + (comp.noConfNormalBlock.size() + comp.concordants.size()) + " mappings to split. ");

					// Arguments in order: deletion mappings free to go into either set, no
					// second-set-only mappings, the concordants, the two seeded cluster sets, the
					// accepted-mapping list split3, the two accepted cluster sets, and singleExs
					// for the accepted concordants.
					findMax2Chromosomes(System.currentTimeMillis(), compNonArts, comp.noConfNormalBlock.size() + comp.concordants.size(), (ArrayList<Mapping>) comp.noConfNormalBlock.clone(), new ArrayList<Mapping>(), (ArrayList<Mapping>) comp.concordants.clone(), new ArrayList<Mapping>(), split, split2, new ArrayList<Mapping>(), split3, nSomatics, nonMinSomaticsPre, singleExs, mixMin, mixMax);


					// The seed stays at index 0 of both accepted sets, because the search skips it
					// when joining mappings to clusters and only appends new ones, so remove(0)
					// drops exactly the refined cluster.
					nSomatics.remove(0);
					nonMinSomaticsPre.remove(0);
					
					somaticsAll.addAll(nSomatics);
					somaticsAll.addAll(nonMinSomaticsPre);

					new ArrayList<Cluster>().add(compNonArts);

					// The refined cluster is passed the accepted concordants first, then the new
					// clusters of both sets.
					compNonArts.refineByOuterMappings(singleExs);

					compNonArts.refineByOuterClusters(nSomatics);
					compNonArts.refineByOuterClusters(nonMinSomaticsPre);

					if (!(nSomatics.isEmpty() && nonMinSomaticsPre.isEmpty() && singleExs.isEmpty() && compNoSupCons.isEmpty())) {
						output(outClusters, outClusterMappings, comp.cluster, "NORMAL\thom", gffPath, readIdsPath, repeatsPath);
						output(outClusters, outClusterMappings, compNonArts, "REFINED\t---", gffPath, readIdsPath, repeatsPath);
					}

					for (Cluster scl : nSomatics) {
						clusterCounter++;
						scl.id = clusterCounter;
						output(outClusters, outClusterMappings, scl, "SOMATIC\t---", gffPath, readIdsPath, repeatsPath);

					}
					for (Cluster scl : nonMinSomaticsPre) {
						clusterCounter++;
						scl.id = clusterCounter;
						output(outClusters, outClusterMappings, scl, "SOMATIC\t---", gffPath, readIdsPath, repeatsPath);

					}

					// Concordants the search kept count as explained; the rest of the component's
					// concordants count as discarded.
					explMixedArts += singleExs.size();

					discardedConcs += comp.concordants.size() - singleExs.size();

					compNoSupCons.addAll(split3);
					explNormArts += split3.size();

				}
				// Gathers every component's consistently supporting mappings in one list.
				supportingMappings.addAll(compExCons);

			}

			int supAll = 0;

			// Sums the mappings held by all new clusters for the summary.
			for (Cluster scl : somaticsAll) {
				supAll += scl.mappings.size();

			}

			out(outInfo, ">>> supported normal deletions clusters: " + supportedDels);
			out(outInfo, ">>> somatic clusters: " + somaticsAll.size());
			out(outInfo, ">>> number of mappings contained in these clusters: " + supAll);

			// Discarded deletions are all deletion mappings still listed in the three category
			// lists minus the explained ones. For example, 10+4+6=20 listed with explNormArts=5, 8
			// mixedMappings and explMixedArts=2 gives 11 explained and 9 discarded.
			out(outInfo, ">>> discarded deletion mappings: " + (supNormal.size() + confBlock.size() + noConfBlockNormal.size() - (explNormArts + mixedMappings.size() - explMixedArts)));
			out(outInfo, ">>> explained deletion mappings: " + (explNormArts + mixedMappings.size() - explMixedArts));
			out(outInfo, ">>> discarded concordant mappings: " + (discardedConcs));
			out(outInfo, ">>> explained concordant mappings: " + (explMixedArts));

			out(outInfo, "@3\t" + supportedDels + "\t" + somaticsAll.size() + "\t" + supAll + "\t" + (supNormal.size() + confBlock.size() + noConfBlockNormal.size() - (explNormArts + mixedMappings.size() - explMixedArts)) + "\t" + (explNormArts + mixedMappings.size() - explMixedArts) + "\t" + (discardedConcs) + "\t" + (explMixedArts));

			// The writers are closed only when the run gets this far; every error path above exits
			// without closing them.
			if (outClusters != null)
				outClusters.close();
			if (outClusterMappings != null)
				outClusterMappings.close();
			if (outInfo != null)
				outInfo.close();

		} catch (Exception x) {
			x.printStackTrace();
			System.exit(1);
		}

	}

	/**
	 * Handles a component's supNormal mappings, whose single-mapping test found them to fit the
	 * cluster. countCi marks each mapping that appears in a non-'n' set; marked mappings go to
	 * compSupCons and consExcl, the rest to compExCons and consNonExcl. A largest subset of the
	 * marked ones that still refines the cluster is then added to the supporting lists, and the
	 * leftovers go to noConfNormalBlock. The count is raised by one when supNormal is non-empty.
	 */
	private static int supportNormalDeletions(int normMin, int normMax, Component comp, ArrayList<Mapping> consExcl, ArrayList<Mapping> compSupCons, ArrayList<Mapping> compExCons, ArrayList<Mapping> consNonExcl, int supportedDels, BufferedWriter outInfo) {


		if (!comp.supNormal.isEmpty()) {
			supportedDels++;

			HashMap<String, Integer> countsMap = new HashMap<String, Integer>();

			ArrayList<Mappings> differentChoices = new ArrayList<Mappings>();
			// The pattern "sb?" accepts any classification except 'n'. A remaining-depth of -1
			// stays negative as it is decremented, so countCi recurses without a depth limit.
			countCi(comp.supNormal, comp.cluster, normMin, normMax, countsMap, differentChoices, -1, "sb?");


			for (Mapping m : comp.supNormal) {
				// countsMap holds only ids that occurred in at least one set countCi found.
				if (countsMap.containsKey(m.id)) {
					compSupCons.add(m);
					consExcl.add(m);
				} else {
					compExCons.add(m);
					consNonExcl.add(m);
				}

			}

			// remap component here

			ArrayList<Mapping> maxResults = new ArrayList<Mapping>();
			// maxSize and maxQal describe the best subset so far: its size and its summed quality.
			int maxSize = 0;
			int maxQal = 0;

			long start = System.currentTimeMillis(); 

			// Masks 1..2^k-1 stand for every non-empty subset of the k marked mappings; k=3 gives
			// seven masks. The whole list is built in memory, so its length doubles with each
			// extra mapping.
			long max = (long) Math.pow(2, compSupCons.size()) - 1;

			ArrayList<Long> recompAll = new ArrayList<Long>();
			for (Long lit = 1L; lit <= max; lit++) { 
				recompAll.add(lit);
			}
			// Shuffling makes the order of tried subsets random rather than ordered by mask value,
			// which matters when the time limit ends the loop.
			Collections.shuffle(recompAll);

			for (Long lit : recompAll) {

				// Masks with fewer set bits than the current best are skipped; equal-sized ones
				// are still tried so the quality tie-break can apply.
				if (Long.bitCount(lit) >= maxSize) {

					ArrayList<Mapping> ma = getSubset(compSupCons, lit);
					Cluster comp0 = comp.cluster.clone();
					boolean success = Cluster.refine(comp0, ma, normMin, normMax);
					if (success) 
						if (ma.size() > maxSize) {
							// A larger refinable subset always becomes the best. The search ends
							// at once if it holds all mappings, goes on if ten minutes have not
							// passed, and otherwise logs "Support not optimal" and ends.
							maxResults = ma;
							maxSize = ma.size();
							maxQal = 0;

							for (Mapping m : ma)
								maxQal += m.quality;

							// The ten-minute limit is checked only when a new best is found, so a
							// run with no improvements tries every mask.
							if (maxSize != compSupCons.size())
								if (System.currentTimeMillis() - start <= 10 * 60 * 1000)
									continue;
								else
									out(outInfo, "!!! Support not optimal!");
							break;
						} else {

							// An equal-sized subset replaces the best only when its summed quality
							// is higher; the same stop rules as for a larger subset then apply.
							int qal = 0;
							for (Mapping m : ma)
								qal += m.quality;
							if (qal > maxQal) {
								maxResults = ma;
								maxQal = qal;
								maxSize = ma.size();

								if (maxSize != compSupCons.size())
									if (System.currentTimeMillis() - start <= 10 * 60 * 1000)
										continue;
									else
										out(outInfo, "!!! Support not optimal!");
								break;


							}

						}


				}
			}

			// The chosen subset joins both the caller's mixed-mapping list and this component's
			// supporting list.
			consNonExcl.addAll(maxResults);

			compExCons.addAll(maxResults);

			// Marked mappings outside the chosen subset are left for findMax2Chromosomes through
			// noConfNormalBlock.
			if (compSupCons.size() > maxResults.size()) {

				ArrayList<Mapping> unsplit = new ArrayList<Mapping>();

				unsplit.addAll(compSupCons);
				unsplit.removeAll(maxResults);

				comp.noConfNormalBlock.addAll(unsplit);
			}
		}

		return supportedDels;
	}


	/**
	 * Builds one component per single non-overlapping cluster, then routes concordant and then
	 * mixed mappings to the clusters they touch. A mapping touching two or more clusters removes
	 * every component of those clusters and takes their mappings out of the category lists. A
	 * mapping touching one cluster is attached to that cluster's component; mixed ones are sorted
	 * by checkCompatibility into confBlockNormal ('s' or 'b'), supNormal ('n') or
	 * noConfNormalBlock (anything else). It returns the components that survive.
	 */
	@SuppressWarnings("unchecked")
	static ArrayList<Component> composeComponents(int normMin, int normMax, ArrayList<Cluster> allClusters, ArrayList<Cluster> singleNonOverlays, Mappings mixMappingsAll, Mappings normalMappingsComp, ArrayList<Mapping> supNormal, ArrayList<Mapping> confBlock, ArrayList<Mapping> noConfBlockNormal, BufferedWriter outInfo) {

		ArrayList<Component> pairs = new ArrayList<Component>();

		// Components start with the unrefined cluster; the mappings attached below decide what
		// happens to each one.
		for (Cluster scl : singleNonOverlays) {
			// no refinement until the component is composed;
			// the support sets are checked further down
			Component comp = new Component(scl);
			pairs.add(comp);

		}

		// proper support for concordants

		if (normalMappingsComp != null)
			for (Mapping m : normalMappingsComp) {

				// Concordant mappings are matched only against bichromosomal clusters among the
				// single non-overlapping ones.
				ArrayList<Cluster> supportingClusters = new ArrayList<Cluster>();

				for (Cluster scl : singleNonOverlays) {
					if (!scl.isBiChr)
						continue;

					// The concordant test is inclusive of touching: the mapping counts as
					// overlapping if either left-read bound falls before one of the cluster's
					// right bounds and the cluster starts before either right-read bound.
					if ((m.fst - m.readLen < scl.trapezoid.r || m.fst < scl.trapezoid.rr) && (scl.trapezoid.l < m.snd + m.readLen || scl.trapezoid.ll < m.snd)) {

						supportingClusters.add(scl);

					}

				}

				// add all other clusters overlapping the mapping

				if (!supportingClusters.isEmpty())
					for (Cluster scl : allClusters) {

						// The empty branch is the disjoint case: both left-read bounds at or past
						// the cluster's r and rr, or the cluster's l and ll at or past both
						// right-read bounds. Example: fst=1000, readLen=100 against r=800, rr=850
						// gives 900>=800 and 1000>=850, so the cluster is not added.
						if ((m.fst - m.readLen >= scl.trapezoid.r && m.fst >= scl.trapezoid.rr) || (scl.trapezoid.l >= m.snd + m.readLen && scl.trapezoid.ll >= m.snd)) {
						} else
							if (!supportingClusters.contains(scl))
								supportingClusters.add(scl);
					}

				if (supportingClusters.isEmpty())
					continue;

				Component selComp = null;


				// With several clusters touched, the mapping itself is attached nowhere, and the
				// dropped components' mappings are taken out of the category lists so the final
				// totals do not count them.
				if (supportingClusters.size() > 1) {

					ArrayList<Component> toRemove = new ArrayList<Component>();

					for (Component comp : pairs)
						if (supportingClusters.contains(comp.cluster)) {
							toRemove.add(comp);

							if (supNormal != null)
								for (Mapping supMapping : comp.supNormal)
									supNormal.remove(supMapping);
							if (confBlock != null)
								for (Mapping supMapping : comp.confBlockNormal)
									confBlock.remove(supMapping);
							if (noConfBlockNormal != null)
								for (Mapping supMapping : comp.noConfNormalBlock)
									noConfBlockNormal.remove(supMapping);

						}
					pairs.removeAll(toRemove);

				} else {

					// The cluster's component may already have been removed by an earlier mapping;
					// the mapping is then ignored.
					for (Component comp : pairs)
						if (supportingClusters.contains(comp.cluster)) {
							selComp = comp;
							break;
						}

					if (selComp != null) {
						if (selComp.concordants == null)
							selComp.concordants = new ArrayList<Mapping>();
						selComp.concordants.add(m);
					}
				}
			}

		// Mixed mappings first search only the single non-overlapping clusters; allClusters is
		// scanned only after one of them is hit.
		for (Mapping m : mixMappingsAll) {

			ArrayList<Cluster> supportingClusters = new ArrayList<Cluster>();

			for (Cluster scl : singleNonOverlays) {
				if ((m.fst - m.readLen >= scl.trapezoid.r && m.fst >= scl.trapezoid.rr) || (scl.trapezoid.l >= m.snd + m.readLen && scl.trapezoid.ll >= m.snd)) {
				} else
					supportingClusters.add(scl);
			}

			// add all other clusters overlapping the mapping

			if (!supportingClusters.isEmpty())
				for (Cluster scl : allClusters)
					if ((m.fst - m.readLen >= scl.trapezoid.r && m.fst >= scl.trapezoid.rr) || (scl.trapezoid.l >= m.snd + m.readLen && scl.trapezoid.ll >= m.snd)) {
					} else
						if (!supportingClusters.contains(scl))
							supportingClusters.add(scl);

			if (supportingClusters.isEmpty())
				continue;

			Component selComp = null;
			Cluster selCluster = null;


			// A size of one means the only hit is from singleNonOverlays, because allClusters is
			// scanned only after such a hit and adds any further overlapping cluster.
			if (supportingClusters.size() > 1) {

				ArrayList<Component> toRemove = new ArrayList<Component>();

				for (Component comp : pairs)
					if (supportingClusters.contains(comp.cluster)) {
						toRemove.add(comp);

						if (supNormal != null)
							for (Mapping supMapping : comp.supNormal)
								supNormal.remove(supMapping);
						if (confBlock != null)
							for (Mapping supMapping : comp.confBlockNormal)
								confBlock.remove(supMapping);
						if (noConfBlockNormal != null)
							for (Mapping supMapping : comp.noConfNormalBlock)
								noConfBlockNormal.remove(supMapping);


					}
				pairs.removeAll(toRemove);

			} else {

				selCluster = supportingClusters.get(0);

				for (Component comp : pairs)
					if (supportingClusters.contains(comp.cluster)) {
						selComp = comp;
						break;
					}

				if (selComp != null) {


					// The mapping is tested alone against the selected cluster; a 's' or 'b'
					// result goes to the same list, confBlockNormal.
					switch (checkCompatibility(m, selCluster, normMin, normMax)) {
					case 's':
						selComp.confBlockNormal.add(m);
						if (confBlock != null)
							confBlock.add(m);
						break;
					case 'b':
						selComp.confBlockNormal.add(m);
						if (confBlock != null)
							confBlock.add(m);
						break;
					case 'n':
						selComp.supNormal.add(m);
						if (supNormal != null)
							supNormal.add(m);
						break;
					default:
						selComp.noConfNormalBlock.add(m);
						if (noConfBlockNormal != null)
							noConfBlockNormal.add(m);
						break;
					}

				}

			}
		}

		// check whether all mappings in the pair are compatible

		boolean detached = false;

		while (detached) {

			for (Mapping m : mixMappingsAll) {

				detached = false;

				ArrayList<Component> toRemove = new ArrayList<Component>();

				for (Component comp : pairs) {

					ArrayList<Mapping> mappCompatible = comp.getAllMappings();
					if (mappCompatible.contains(m))
						continue;

					for (Mapping m2 : mappCompatible) {

						// check if compatible
						if ((m.snd + m.readLen <= m2.fst && m.snd <= m2.fst - m2.readLen) || (m.fst >= m2.snd + m2.readLen && m.fst - m.readLen >= m2.snd))
							continue;


						// detach it


						comp.noConfNormalBlock.add(m);
						if (noConfBlockNormal != null)
							noConfBlockNormal.add(m);
						detached = true;

						// don't forget to remove from SC clusters

						for (Cluster scl : allClusters)
							if ((m.fst - m.readLen >= scl.trapezoid.r && m.fst >= scl.trapezoid.rr) || (scl.trapezoid.l >= m.snd + m.readLen && scl.trapezoid.ll >= m.snd)) {
							} else {
								toRemove.add(comp);

								if (supNormal != null)
									for (Mapping supMapping : comp.supNormal)
										supNormal.remove(supMapping);
								if (confBlock != null)
									for (Mapping supMapping : comp.confBlockNormal)
										confBlock.remove(supMapping);
								if (noConfBlockNormal != null)
									for (Mapping supMapping : comp.noConfNormalBlock)
										noConfBlockNormal.remove(supMapping);


								break;
							}


						break;


					}

				}


				pairs.removeAll(toRemove);

			}
		}

		// Logs how many single non-overlapping clusters there were and how many components remain.
		out(outInfo, ">>> " + singleNonOverlays.size() + " unichromosomal non-overlapping clusters, " + pairs.size() + " proper components");

		return pairs;
	}

	/**
	 * Writes one log line to both stdout and the info file, but only when the info writer exists;
	 * a write failure ends the process.
	 */
	public static void out(BufferedWriter outInfo, String line) {
		if (outInfo != null)
			try {
				System.out.println(line);
				outInfo.write(line + "\n");
			} catch (IOException e) {
				e.printStackTrace();
				System.exit(1);
			}
	}

	/**
	 * Writes one row for a cluster. It takes the minimum and mean of the mapping qualities, finds
	 * the nearest GFF feature on each side, and joins the read-ID and repeat entries that overlap
	 * it. etype, when non-null, becomes an extra last column, and the mapping list follows through
	 * outputDetails. The three annotation files are read again for every row written.
	 */
	public static void output(BufferedWriter outClusters, BufferedWriter outMappings, Cluster cluster, String type, String etype, String gffPath, String readIdsPath, String repeatsPath) {
		if (outClusters != null) {

			double minqual = Integer.MAX_VALUE;
			double avgqual = 0.;

			for (Mapping m : cluster.mappings) {
				minqual = Math.min(minqual, m.quality);
				avgqual += m.quality;
			}

			// With no mappings the mean is 0.0/0, which is NaN, and minqual stays at
			// Integer.MAX_VALUE.
			avgqual /= cluster.mappings.size();

			String gene1 = "-";
			int dist1 = Integer.MAX_VALUE;

			String gene2 = "-";
			int dist2 = Integer.MAX_VALUE;

			// The GFF lines are read as tab-separated start, end, and columns 3 and 4 for the
			// printed name as "col3(col4)". A feature starting after l is a right-side candidate
			// with distance start-r+1; for r=1000 and start 1200 that is 201.
			if (gffPath != null)
				try {
					BufferedReader reader = null;
					File inFile;
					inFile = new File(gffPath);
					reader = new BufferedReader(new FileReader(inFile));
					String line;
					String[] linetkz;

					while ((line = reader.readLine()) != null) {

						// Lines starting with '#' are skipped; an empty line makes charAt(0)
						// throw, which the catch turns into exit(1).
						if (line.charAt(0) == '#')
							continue;

						linetkz = line.split("\t");
						Integer gfst = Integer.parseInt(linetkz[0]);
						Integer gsnd = Integer.parseInt(linetkz[1]);

						if (gfst > cluster.trapezoid.l && gfst - cluster.trapezoid.r + 1 < dist2) {
							dist2 = gfst - cluster.trapezoid.r + 1;
							gene2 = linetkz[3] + "(" + linetkz[4] + ")";
						}

						// A left-side candidate ends before r, with distance l-end+1; the smallest
						// distance seen so far wins.
						if (gsnd < cluster.trapezoid.r && cluster.trapezoid.l - gsnd + 1 < dist1) {
							dist1 = cluster.trapezoid.l - gsnd + 1;
							gene1 = linetkz[3] + "(" + linetkz[4] + ")";
						}

					}

					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
					System.exit(1);
				}
			String readdups = "";
			// Read-ID lines are tab-separated with the interval in columns 1 and 2; the last
			// column of each line overlapping (l, r) is collected, comma-joined, or "-" if none.
			if (readIdsPath != null) 
				try {
					BufferedReader reader = null;
					File inFile;
					inFile = new File(readIdsPath);
					reader = new BufferedReader(new FileReader(inFile));
					String line;
					String[] linetkz;

					while ((line = reader.readLine()) != null) {

						if (line.charAt(0) == '#')
							continue;

						linetkz = line.split("\t");
						Integer gfst = Integer.parseInt(linetkz[1]);
						Integer gsnd = Integer.parseInt(linetkz[2]);

						if (gsnd > cluster.trapezoid.l && gfst < cluster.trapezoid.r) {

							readdups += linetkz[linetkz.length - 1] + ",";

						}

					}

					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
					System.exit(1);
				}
			if (readdups.length() > 0)
				readdups = readdups.substring(0, readdups.length() - 1);
			else
				readdups = "-";
			
			String repeats = "";
			// Repeat lines are comma-separated with the interval in columns 13 and 14 and the name
			// in column 1.
			if (repeatsPath != null) 
				try {
					BufferedReader reader = null;
					File inFile;
					inFile = new File(repeatsPath);
					reader = new BufferedReader(new FileReader(inFile));
					String line;
					String[] linetkz;

					while ((line = reader.readLine()) != null) {

						if (line.charAt(0) == '#')
							continue;

						linetkz = line.split(",");
						Integer gfst = Integer.parseInt(linetkz[13]);
						Integer gsnd = Integer.parseInt(linetkz[14]);

						if (gsnd > cluster.trapezoid.l && gfst < cluster.trapezoid.r) {

							// A repeat is listed only if its overlap with l..r covers at least 90%
							// of r-l. For l=1000 and r=1100 it needs 90, so a repeat 1020..1200
							// with overlap 1100-1020=80 is left out.
							if ((Math.min((double) gsnd, (double) cluster.trapezoid.r) - Math.max((double) gfst, (double) cluster.trapezoid.l)) >= (cluster.trapezoid.r - cluster.trapezoid.l) * 0.9)
								repeats += linetkz[1] + ",";

						}

					}

					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
					System.exit(1);
				}
			if (repeats.length() > 0)
				repeats = repeats.substring(0, repeats.length() - 1);
			else
				repeats = "-";

			try {

				// Distances still at Integer.MAX_VALUE, meaning no feature on that side, print as
				// "-".
				outClusters.write("" + cluster.id + "\t" + type + "\t" + cluster.trapezoid.ll + "\t" + cluster.trapezoid.l + "\t" + cluster.trapezoid.r + "\t" + cluster.trapezoid.rr + "\t" + cluster.trapezoid.ranMin + "\t" + cluster.trapezoid.ranMax + "\t" + cluster.mappings.size() + "\t" + minqual + "\t" + avgqual + "\t" + gene1 + "\t" + (dist1 == Integer.MAX_VALUE ? "-" : dist1) + "\t" + gene2 + "\t" + (dist2 == Integer.MAX_VALUE ? "-" : dist2) + "\t" + readdups + "\t" + repeats + (etype != null ? "\t" + etype : "") + "\n");
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
			outputDetails(outMappings, cluster);

		}
	}

	/**
	 * Writes a row without the extra last column.
	 */
	public static void output(BufferedWriter outClusters, BufferedWriter outMappings, Cluster cluster, String type, String gffPath, String readdupsPath, String repeatsPath) {
		output(outClusters, outMappings, cluster, type, null, gffPath, readdupsPath, repeatsPath);
	}

	/**
	 * Writes the cluster id and then each mapping's toString, each followed by a tab, on one line
	 * per cluster.
	 */
	public static void outputDetails(BufferedWriter outMappings, Cluster cluster) {
		if (outMappings != null) {


			try {

				outMappings.write("" + cluster.id + "\t");
				for (Mapping m : cluster.mappings) {
					outMappings.write("" + m.toString() + "\t");
				}

				outMappings.write("\n");
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
		}
	}

	/**
	 * Selects elements by the binary digits of nb: the last digit maps to the first element and
	 * each digit before it to the next one. For a list of three and nb = 6 ("110") it returns the
	 * elements at indices 2 and 1. nb must have no more binary digits than the list has elements,
	 * or get() is called with an index past the end.
	 */
	public static ArrayList<Mapping> getSubset(ArrayList<Mapping> nonConfBlockNormal, long nb) {

		ArrayList<Mapping> ma = new ArrayList<Mapping>();
		String s2 = Long.toBinaryString(nb);

		for (int jj = 0; jj < s2.length(); jj++)
			if (s2.charAt(jj) == '1')
				ma.add(nonConfBlockNormal.get(s2.length() - jj - 1));

		return ma;
	}

	/**
	 * Clusterless fit test. It paints both reads of every mapping over the union of their spans,
	 * then counts, for each mapping, unpainted positions between fst and snd in total and in the
	 * longest run. A total below length-normmax+1 returns 's' at once; a longest run that short
	 * gives 'b'; otherwise '?'. Example: length 500 and normmax 300 need 201 free positions.
	 */
	public static char checkCompatibility(ArrayList<Mapping> blockAll, int normmin, int normmax) {

		char ret = '?'; // default: neither blocking nor splitting found

		// get length union

		int left = Integer.MAX_VALUE;
		int right = 0;

		for (Mapping m : blockAll) {

			// blockAll must not be empty: with no mappings right-left is negative and the array
			// allocation throws.
			left = Math.min(left, m.fst - m.readLen);
			right = Math.max(right, m.snd + m.readLen);

		}

		boolean[] ranf = new boolean[right - left];
		Arrays.fill(ranf, false);

		// prefill here
		// simple painting is possible, while problematic paths are easily identified directly

		for (Mapping m : blockAll) {
			// Each read is painted from its anchor outward: readLen positions down from fst and
			// readLen positions up from snd.
			for (int i = 0; i < m.readLen; i++) {

				int pos = m.fst - i - left;
				if (pos >= 0 && pos < ranf.length)
					ranf[pos] = true;

				pos = m.snd + i - left;
				if (pos >= 0 && pos < ranf.length)
					ranf[pos] = true;
			}

		}



		for (Mapping m : blockAll) {

			int freeRange = 0;
			int freeRangeMax = 0;
			int freeRangeCurr = 0;

			// Only positions fst..snd-1 are scanned, which in readMappings' encoding is the last
			// base of the left read up to, but not including, the first base of the right read.
			for (int pos = m.fst - left; pos < m.snd - left; pos++)
				if (ranf[pos]) {
					freeRangeMax = Math.max(freeRangeCurr, freeRangeMax);
					freeRangeCurr = 0;
				} else {
					freeRange++;
					freeRangeCurr++;
				}

			freeRangeMax = Math.max(freeRangeCurr, freeRangeMax);

			if (freeRange < m.getLength() - normmax + 1) {
				ret = 's';
				break;
			}

			if (freeRangeMax < m.getLength() - normmax + 1) {
				ret = 'b';
			}
		}

		return ret;

	}

	/**
	 * Fit test of mappings against a cluster. 'n' means the mappings imply a deletion the
	 * cluster's length range and inner window can hold. 's' means too few bases stay free of
	 * reads, either inside the cluster or inside one mapping. 'b' means free bases exist but no
	 * run long enough. '?' means none of these.
	 */
	public static char checkCompatibility(ArrayList<Mapping> blockAll, Cluster cluster, int normmin, int normmax) {

		char ret = '?'; // default: neither blocking nor splitting found

		// A null cluster falls back to the clusterless test.
		if (cluster == null)
			return checkCompatibility(blockAll, normmin, normmax);

		// get length union

		int ranStartMax = 0;
		// ranStartMax and ranStartMin bound the deletion length the mappings imply, via
		// length-normmax and length-normmin.
		int ranStartMin = Integer.MAX_VALUE;

		// here, "left" and "right" are intended to be updated
		int left = cluster.trapezoid.l;
		int right = cluster.trapezoid.r;

		int left2 = cluster.trapezoid.ll;
		int right2 = cluster.trapezoid.rr;

		// left/right shrink to the intersection of the cluster's l..r with each mapping's
		// fst..snd; left2/right2 widen to cover every outer read end.
		for (Mapping m : blockAll) {

			ranStartMax = Math.max(ranStartMax, m.getLength() - normmax);
			ranStartMin = Math.min(ranStartMin, m.getLength() - normmin);

			left = Math.max(left, m.fst);
			right = Math.min(right, m.snd);

			left2 = Math.min(left2, m.fst - m.readLen + 1);
			right2 = Math.max(right2, m.snd + m.readLen - 1);
		}

		// Example for 'n': a mapping of length 700 with normmax 500 and normmin 300 implies
		// 200..400, inside a cluster range of 200..400. With cluster l=1000, r=1600 and mapping
		// fst=1100, snd=1500, the window 1500-1100=400 exceeds both 200s.
		if (normmax >= 0 && ranStartMax <= cluster.trapezoid.ranMax && ranStartMin >= cluster.trapezoid.ranMin) {
			if (right - left > ranStartMax && right - left > cluster.trapezoid.ranMin) {
				return 'n';
			}

		}

		// All three arrays cover left2..right2: ranf marks read bases, ranfapp the full span of
		// each tested mapping, and ranfapplast the cluster's ll..rr.
		boolean[] ranf = new boolean[right2 - left2];
		boolean[] ranfapp = new boolean[right2 - left2];
		boolean[] ranfapplast = new boolean[right2 - left2];
		Arrays.fill(ranf, false);
		Arrays.fill(ranfapp, false);
		Arrays.fill(ranfapplast, false);

		// prefill here
		// simple painting is possible, while problematic paths are easily identified directly

		for (Mapping m : cluster.mappings) {

			// The cluster's own mappings are painted first, so their reads also count as occupied.
			for (int i = 0; i < m.readLen; i++) {

				int pos = m.fst - i - left2;
				if (pos >= 0 && pos < ranf.length)
					ranf[pos] = true;
				pos = m.snd + i - left2;
				if (pos >= 0 && pos < ranf.length)
					ranf[pos] = true;
			}

		}

		for (Mapping m : blockAll) {

			for (int i = 0; i < m.readLen; i++) {

				int pos = m.fst - i - left2;
				if (pos >= 0 && pos < ranf.length)
					ranf[pos] = true;
				pos = m.snd + i - left2;
				if (pos >= 0 && pos < ranf.length)
					ranf[pos] = true;
			}

			// fill every interleaving mapping
			for (int i = m.fst - m.readLen + 1; i < m.snd + m.readLen; i++) {
				// Each tested mapping blocks its whole outer span, reads and gap alike, in
				// ranfapp.
				int pos = i - left2;
				if (pos >= 0 && pos < ranf.length)
					ranfapp[pos] = true;
			}

		}

		// mark the trapezoid itself

		for (int i = cluster.trapezoid.ll; i <= cluster.trapezoid.rr; i++) {
			int pos = i - left2;
			if (pos >= 0 && pos < ranf.length)
				ranfapplast[pos] = true;
		}

		int freeRange = 0;
		int freeRangeMax = 0;
		int freeRangeCurr = 0;

		// Inside the cluster, freeRange counts bases no read covers, and freeRangeMax is the
		// longest run outside every tested mapping's span; both are compared with ranMin.
		for (int pos = cluster.trapezoid.l - left2 + 1; pos < cluster.trapezoid.r - left2; pos++) {
			if (ranfapp[pos]) {
				freeRangeMax = Math.max(freeRangeCurr, freeRangeMax);
				freeRangeCurr = 0;
			} else {
				freeRangeCurr++;
			}
			if (!ranf[pos])
				freeRange++;
		}

		freeRangeMax = Math.max(freeRangeCurr, freeRangeMax);

		if (freeRange < cluster.trapezoid.ranMin)
			return 's';

		if (freeRangeMax < cluster.trapezoid.ranMin)
			ret = 'b';

		// With a non-negative normmax each mapping is also checked on its own gap, against
		// length-normmax. A free total that is too small returns 's' at once, and a longest run
		// outside the cluster's trapezoid that is too short gives 'b'.
		if (normmax >= 0) {

			for (Mapping m : blockAll) {

				int freeRange2 = 0;
				int freeRangeCurr2 = 0;
				int freeRangeMax2 = 0;

				// check mapping range

				for (int pos = m.fst - left2 + 1; pos < m.snd - left2; pos++) {

					if (ranfapplast[pos]) {
						freeRangeMax2 = Math.max(freeRangeCurr2, freeRangeMax2);
						freeRangeCurr2 = 0;
					} else {
						freeRangeCurr2++;
					}

					if (!ranf[pos])
						freeRange2++;
				}
				freeRangeMax2 = Math.max(freeRangeCurr2, freeRangeMax2);

				int ranLength = m.getLength() - normmax;

				if (freeRange2 < ranLength)
					return 's';

				if (freeRangeMax2 < ranLength) {
					ret = 'b';
				}

			}
		}
		return ret;

	}

	/**
	 * Wraps a single mapping in a list for the list-based test.
	 */
	public static char checkCompatibility(Mapping m1, Cluster cluster, int normmin, int normmax) {

		ArrayList<Mapping> blockAll = new ArrayList<Mapping>();
		blockAll.add(m1);

		return checkCompatibility(blockAll, cluster, normmin, normmax);
	}


	/**
	 * Checks that each cluster in compAll keeps an inner window of at least ranMin after cutting
	 * away other clusters' outer ll..rr; a cluster fully covered fails at once. For comp itself,
	 * the accepted spans in mallAll and the clusters in somaticsU are also painted in, and a free
	 * run of at least comp's ranMin must remain. With comp null only the window sizes are checked.
	 */
	public static boolean checkCompatibility(Cluster comp, ArrayList<Cluster> compAll, ArrayList<Mapping> mallAll, ArrayList<Cluster> somaticsU) {

		for (Cluster scl : compAll) {
			int left = scl.trapezoid.l;
			int right = scl.trapezoid.r;

			for (Cluster clust : compAll) {

				if (clust == scl)
					continue;

				if (clust == comp)
					continue;

				// Clusters equal to comp are never used to narrow another cluster's window.
				if (clust.trapezoid.ll <= left && clust.trapezoid.rr >= right)
					return false;

				// Each other cluster narrows only one side: the left side if it straddles left,
				// otherwise the right side. Example: l=1000, r=2000 and another cluster with
				// ll=900, rr=1400 move left to 1400, leaving 2000-1400-1=599 free positions.
				if (clust.trapezoid.ll <= left && clust.trapezoid.rr > left)
					left = clust.trapezoid.rr;
				else

					if (clust.trapezoid.ll <= right && clust.trapezoid.rr > right)
						right = clust.trapezoid.ll;

			}

			if ((right - left - 1) < scl.trapezoid.ranMin)
				return false;

			// The painted check applies only to comp and only when there are accepted mappings to
			// paint.
			if (mallAll != null && scl == comp)
				if (!mallAll.isEmpty()) {

					boolean[] ranf = new boolean[right - left - 1];
					Arrays.fill(ranf, false);

					// Each accepted mapping blocks its whole outer span, from fst-readLen+1 to
					// snd+readLen-1, clipped to the open window (left, right).
					for (Mapping m : mallAll) {
						for (int i = m.fst - m.readLen + 1; i <= m.snd + m.readLen - 1; i++) {

							int pos = i - left - 1;
							if (pos >= 0 && pos < ranf.length)
								ranf[pos] = true;

						}

					}

					// fill up somatics

					if (somaticsU != null)
						for (Cluster clust : somaticsU) {
							// Clusters from the other set are painted as solid blocks over ll..rr.
							if (clust == scl)
								continue;

							for (int i = clust.trapezoid.ll; i <= clust.trapezoid.rr; i++) {

								int pos = i - left - 1;
								if (pos >= 0 && pos < ranf.length)
									ranf[pos] = true;

							}
						}

					// get max free path
					int freeRangeMax = 0;
					int freeRangeCurr = 0;

					// Finds the longest unpainted run strictly between left and right.
					for (int pos = left + 1; pos < right; pos++) {

						if (ranf[pos - left - 1]) {
							freeRangeMax = Math.max(freeRangeCurr, freeRangeMax);
							freeRangeCurr = 0;
						} else {
							freeRangeCurr++;
						}

					}
					freeRangeMax = Math.max(freeRangeCurr, freeRangeMax);

					if (freeRangeMax < comp.trapezoid.ranMin) {
						return false;
					}



				}

		}
		return true;
	}

	/**
	 * Reads mappings without selector clusters.
	 */
	public static int readMappings(String fileName, int normMin, int normMax, Mappings nonSelComp, Mappings allMappings, BufferedWriter outInfo) {
		return readMappings(fileName, normMin, normMax, nonSelComp, allMappings, null, outInfo);
	}

	/**
	 * Reads mappings from BAM through ReadBam, or from a tab-separated text file in which two
	 * lines whose names share the part before '/' form a pair. Pairs are sorted by length: inside
	 * normMin..normMax they are counted as concordant and optionally kept, longer ones are added
	 * to allMappings as deletions, and shorter ones are counted and dropped. It returns the
	 * largest snd among pairs with positive quality.
	 */
	public static int readMappings(String fileName, int normMin, int normMax, Mappings nonSelComp, Mappings allMappings, ArrayList<Cluster> selectors, BufferedWriter outInfo) {

		if (fileName.toLowerCase().endsWith(".bam")) {

			return ReadBam.readMappings(fileName, normMin, normMax, nonSelComp, allMappings, selectors, outInfo);
		}

		// unpaired maps a read name to the position of its first mate until the second mate
		// appears.
		HashMap<String, Integer> unpaired = new HashMap<String, Integer>();
		int lastPos = 0;
		int normal = 0;
		int mixed = 0;

		try {

			File inFile = new File(fileName);

			BufferedReader reader = new BufferedReader(new FileReader(inFile));

			String line;
			while ((line = reader.readLine()) != null) {
				String[] linetkz;
				linetkz = line.split("\t");
				Double qal;
				String id;

				Integer pos = Integer.parseInt(linetkz[2]);

				// A name without '/' makes indexOf return -1 and substring throw, which ends the
				// process.
				id = linetkz[0].substring(0, linetkz[0].indexOf('/'));

				int mate;

				// Quality (column 8) and read length (column 13) come from the second mate's line
				// only; the first mate contributes just its position.
				if (unpaired.containsKey(id)) {

					qal = Double.parseDouble(linetkz[8]);

					mate = unpaired.get(id);

					int pos2 = Integer.parseInt(linetkz[2]);

					// Left read start plus len-1 gives fst, the last base of the left read, and
					// the right read start is snd. Example: mates at 1000 and 1500 with len 100
					// give fst=1099 and snd=1500.
					short len = (short) Integer.parseInt(linetkz[13]);

					Mapping m = null;
					// Pairs with quality 0 or below are dropped entirely, but their name is still
					// taken out of unpaired.
					if (qal > 0.) {
						if (mate < pos2)
							m = new Mapping(mate + len - 1, pos2, id, qal, len);
						else
							m = new Mapping(pos2 + len - 1, mate, id, qal, len);

						if (m.getLength() >= normMin && m.getLength() <= normMax) {
							// With selectors given, a concordant pair is kept only if it overlaps
							// a bichromosomal selector cluster, tested the same way as in
							// composeComponents.
							if(nonSelComp != null)
								if (selectors == null) {
									if (m.quality >= MINQUAL)
										nonSelComp.add(m);
								} else {
									loop_selectors:
										for (Cluster clust : selectors) {
											if (!clust.isBiChr)
												continue;
											if ((m.fst - m.readLen >= clust.trapezoid.r && m.fst >= clust.trapezoid.rr) || (clust.trapezoid.l >= m.snd + m.readLen && clust.trapezoid.ll >= m.snd)) {
											} else {
												if (m.quality >= MINQUAL)
													nonSelComp.add(m);
												break loop_selectors;
											}
										}
								}
							normal++;
						} else
							if (m.getLength() > normMax)
								allMappings.add(m);
							else
							{
								mixed++;
							}


						if (m.snd > lastPos)
							lastPos = m.snd;

					}
					// Removing the name lets a third line with the same name start a new pair.
					unpaired.remove(id);
				} else {
					mate = pos;
					unpaired.put(id, mate);
				}

			}
			reader.close();

		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}

		out(outInfo, ">>> mappings read: " + normal + " concordant, " + allMappings.size() + " deletions, " + mixed + " insertions (discarded); " + unpaired.size() + " unpaired reads");
		out(outInfo, "@2\t" + normal + "\t" + allMappings.size() + "\t" + mixed + "\t" + unpaired.size() + "\t");
		return lastPos;
	}

	/**
	 * Finds sets of mappings whose joint classification falls in seq and counts, per read id, how
	 * many distinct sets contain it. It grows a prefix of minusm until the class fits, then drops
	 * every member whose removal keeps the class in seq, which leaves a smaller set. A new set is
	 * recorded, and the search recurses once per member with that member left out.
	 * differentChoices keeps the recorded sets.
	 */
	public static void countCi(ArrayList<Mapping> minusm, Cluster cluster, int normal, int normal2, Map<String, Integer> map,
			ArrayList<Mappings> differentChoices, int mremains2, String seq) {

		boolean found = false;

		ArrayList<Mapping> block = new ArrayList<Mapping>();

		for (Mapping m1 : minusm) {

			block.add(m1);

			if (seq.indexOf(checkCompatibility(block, cluster, normal, normal2)) >= 0) {
				found = true;

				break;
			}

		}

		// When no prefix of minusm reaches a class in seq, this branch of the search ends.
		if (!found) {
			return;
		}

		Mappings ma = new Mappings();
		ma.addAll(block);

		// A member is put back at its old index when removing it takes the class out of seq.
		for (Mapping m1 : block) {

			int pos = ma.indexOf(m1);

			ma.remove(m1);

			if (seq.indexOf(checkCompatibility(ma, cluster, normal, normal2)) < 0)
				ma.add(pos, m1);
		}

		// Sorting gives the same set the same order, so the contains check below recognises sets
		// already found.
		Collections.sort(ma);

		if (!differentChoices.contains(ma)) {
			differentChoices.add(ma);

			for (Mapping m : ma) {
				Integer cnt = map.remove(m.id);
				if (cnt == null)
					cnt = 0;
				map.put(m.id, cnt + 1);

			}

		}

		// A negative mremains2 never reaches zero, so the recursion is limited only by minusm
		// shrinking; a positive one is decremented before each recursive call, and a callee given
		// 0 recurses no further.
		if (mremains2 > 0 || mremains2 < 0)
			for (Mapping m1 : ma) {

				Mappings minusm2 = new Mappings();
				for (Mapping m : minusm) {
					if (m != m1)
						minusm2.add(m);
				}


				mremains2--;

				countCi(minusm2, cluster, normal, normal2, map, differentChoices, mremains2, seq);

			}

	}

	/**
	 * Runs the search without concordant mappings.
	 */
	public static boolean findMax2Chromosomes(Long msetStart, Cluster cluster, int size, ArrayList<Mapping> mlPrev, ArrayList<Mapping> mlPrevPij, ArrayList<Mapping> mCur, ArrayList<Cluster> clusters, ArrayList<Cluster> clusters2, ArrayList<Mapping> bestChoice, ArrayList<Cluster> acceptedClusters, ArrayList<Cluster> acceptedClusters2, int normMin, int normMax) {
		return findMax2Chromosomes(msetStart, cluster, size, mlPrev, mlPrevPij, null, mCur, clusters, clusters2, null, bestChoice, acceptedClusters, acceptedClusters2, null, normMin, normMax);
	}

	/**
	 * Backtracking search that places pending mappings one at a time, always taking concordants
	 * first, then second-set-only mappings, then free mappings. Each mapping may start a new
	 * cluster, join a fitting one, or be discarded. A finished assignment that places more
	 * mappings than bestChoice, or equally many with more concordants, is copied into bestChoice
	 * and the accepted lists. It returns true once every mapping, including every concordant, is
	 * placed, and most branches then stop early.
	 */
	public static boolean findMax2Chromosomes(Long msetStart, Cluster cluster, int size, ArrayList<Mapping> mlPrev, ArrayList<Mapping> mlPrevPij, ArrayList<Mapping> mlPrevPinj, ArrayList<Mapping> mCur, ArrayList<Cluster> clusters, ArrayList<Cluster> clusters2, ArrayList<Mapping> mCurJ, ArrayList<Mapping> bestChoice, ArrayList<Cluster> acceptedClusters, ArrayList<Cluster> acceptedClusters2, ArrayList<Mapping> acceptedMapsJ, int normMin, int normMax) {
		// A finished assignment that does not beat the best falls through every branch below and
		// returns false.
		if (mlPrev.isEmpty() && mlPrevPij.isEmpty() && (mlPrevPinj == null || mlPrevPinj.isEmpty()) && mCur.size() >= bestChoice.size()
				&& (mCur.size() > bestChoice.size() || (mlPrevPinj != null && mCurJ.size() > acceptedMapsJ.size()))) {

			bestChoice.clear();
			bestChoice.addAll(mCur);
			acceptedClusters.clear();
			acceptedClusters.addAll(clusters);
			acceptedClusters2.clear();
			acceptedClusters2.addAll(clusters2);
			if (mlPrevPinj != null) {
				acceptedMapsJ.clear();
				acceptedMapsJ.addAll(mCurJ);
			}
			boolean optimal = size == bestChoice.size() && (mlPrevPinj == null || mlPrevPinj.size() == acceptedMapsJ.size());

			return optimal;
		}

		// After ten minutes from msetStart every call returns true, which stops the branches that
		// check optimal; the best found so far is kept.
		if (System.currentTimeMillis() - msetStart > 600000) {

			System.out.println("!!! Assignment not optimal!");
			return true;
		}

		// mappings discarded so far, compared with those discarded by the best choice
		int discarded = size - mlPrev.size() - mlPrevPij.size() - (mlPrevPinj == null ? 0 : mlPrevPinj.size()) - mCur.size();
		int bestDiscarded = size - bestChoice.size();

		boolean optimal = false;

		if (mlPrevPinj != null && !mlPrevPinj.isEmpty()) {


			Mapping m = mlPrevPinj.get(0);

			ArrayList<Mapping> mRem = (ArrayList<Mapping>) mlPrevPinj.clone();
			mRem.remove(0);

			mCur.add(m);

			mCurJ.add(m);

			// check self-consistency of the accepted concordant mappings
			ArrayList<Cluster> clustersList = new ArrayList<Cluster>();
			clustersList.add(cluster);

			// A concordant is kept only if the base cluster still has a free run of ranMin with
			// every kept concordant's span painted in.
			if (checkCompatibility(cluster, clustersList, mCurJ, null)) {
				optimal |= findMax2Chromosomes(msetStart, cluster, size, mlPrev, mlPrevPij, mRem, mCur, clusters, clusters2, mCurJ, bestChoice, acceptedClusters, acceptedClusters2, acceptedMapsJ, normMin, normMax);
			}

			// The mapping is taken back out so the lists return to their state on entry before the
			// discard branch runs.
			mCurJ.remove(m);
			mCur.remove(m);

			// or discard it

			if (discarded < bestDiscarded)
				optimal |= findMax2Chromosomes(msetStart, cluster, size, mlPrev, mlPrevPij, mRem, mCur, clusters, clusters2, mCurJ, bestChoice, acceptedClusters, acceptedClusters2, acceptedMapsJ, normMin, normMax);

			return optimal;

		}

		// Second-set-only mappings may start a new second-set cluster or join an existing one;
		// they are never placed in the first set.
		if (!mlPrevPij.isEmpty()) {

			Mapping m = mlPrevPij.get(0);

			ArrayList<Mapping> mRem = (ArrayList<Mapping>) mlPrevPij.clone();
			mRem.remove(0);


			// add as a separate cluster


			Cluster cCurr = new Cluster();
			// With comp null the test checks only that each second-set cluster keeps a large
			// enough inner window.
			cCurr.add(m, normMin, normMax);

			clusters2.add(cCurr);
			mCur.add(m);

			if (checkCompatibility(null, clusters2, null, null)) {
				optimal |= findMax2Chromosomes(msetStart, cluster, size, mlPrev, mRem, mlPrevPinj, mCur, clusters, clusters2, mCurJ, bestChoice, acceptedClusters, acceptedClusters2, acceptedMapsJ, normMin, normMax);
			}

			clusters2.remove(cCurr);
			mCur.remove(m);

			if (optimal) return true;


			for (Cluster cl : clusters2) {

				if (cl == cluster)
					continue;

				// Joining needs the mapping's gap and the cluster's l..r to intersect in more
				// positions than both lower length bounds, and the two length ranges must overlap.
				// Example: a 900-long mapping with normMax 500 and normMin 300 gives 400..600;
				// with cluster ranMin 450 and ranMax 700, the bounds are 450 and 600. With fst
				// 1100, snd 1800, l 1200 and r 1700 the intersection is 1700-1200-1=499, at least
				// 450, so the join is tried.
				int left = Math.min(m.snd, cl.trapezoid.r);
				int right = Math.max(m.fst, cl.trapezoid.l);

				if (left > right) {

					int maxrange = Math.max(m.getLength() - normMax, cl.trapezoid.ranMin);
					int minrange = Math.min(m.getLength() - normMin, cl.trapezoid.ranMax);

					if (minrange < maxrange || left - right - 1 < maxrange)
						continue;

					// The cluster is cloned and swapped into a copied list, so the caller's list
					// and cluster stay unchanged when the search backs out.
					Cluster clt = cl.clone();
					clt.add(m, normMin, normMax);

					ArrayList<Cluster> clusters2n = (ArrayList<Cluster>) clusters2.clone();
					clusters2n.remove(cl);
					clusters2n.add(clt);

					mCur.add(m);

					if (checkCompatibility(null, clusters2n, null, null)) {
						optimal |= findMax2Chromosomes(msetStart, cluster, size, mlPrev, mRem, mlPrevPinj, mCur, clusters, clusters2n, mCurJ, bestChoice, acceptedClusters, acceptedClusters2, acceptedMapsJ, normMin, normMax);
					}

					mCur.remove(m);

				}

				if (optimal) return true;

			}


			// or discard it


			if (discarded < bestDiscarded)
				findMax2Chromosomes(msetStart, cluster, size, mlPrev, mRem, mlPrevPinj, mCur, clusters, clusters2, mCurJ, bestChoice, acceptedClusters, acceptedClusters2, acceptedMapsJ, normMin, normMax);


			return optimal;


		}


		// Free mappings try four placements in order: a new first-set cluster, joining a first-set
		// cluster, a new second-set cluster, joining a second-set cluster. The discard branch
		// comes last.
		if (!mlPrev.isEmpty()) {

			// first add as a separate cluster

			Mapping m = mlPrev.get(0);


			ArrayList<Mapping> mRem = (ArrayList<Mapping>) mlPrev.clone();
			mRem.remove(0);

			Cluster cCurr = new Cluster();
			cCurr.add(m, normMin, normMax);

			clusters.add(cCurr);
			mCur.add(m);

			// Placing a first-set cluster is checked with the kept concordants and the second set
			// painted into the base cluster's window, and the reverse for second-set placements.
			if (checkCompatibility(cluster, clusters, mCurJ, clusters2)) {
				optimal |= findMax2Chromosomes(msetStart, cluster, size, mRem, mlPrevPij, mlPrevPinj, mCur, clusters, clusters2, mCurJ, bestChoice, acceptedClusters, acceptedClusters2, acceptedMapsJ, normMin, normMax);
			}

			clusters.remove(cCurr);
			mCur.remove(m);

			if (optimal) return true;


			// The base cluster is skipped, so no mapping is ever joined to it directly.
			for (Cluster cl : clusters) {

				if (cl == cluster)
					continue;

				int left = Math.min(m.snd, cl.trapezoid.r);
				int right = Math.max(m.fst, cl.trapezoid.l);

				if (left > right) {

					int maxrange = Math.max(m.getLength() - normMax, cl.trapezoid.ranMin);
					int minrange = Math.min(m.getLength() - normMin, cl.trapezoid.ranMax);

					if (minrange < maxrange || left - right - 1 < maxrange)
						continue;


					Cluster clt = cl.clone();
					clt.add(m, normMin, normMax);

					ArrayList<Cluster> clusters2n = (ArrayList<Cluster>) clusters.clone();
					clusters2n.remove(cl);
					clusters2n.add(clt);

					mCur.add(m);

					if (checkCompatibility(cluster, clusters2n, mCurJ, clusters2)) {
						optimal |= findMax2Chromosomes(msetStart, cluster, size, mRem, mlPrevPij, mlPrevPinj, mCur, clusters2n, clusters2, mCurJ, bestChoice, acceptedClusters, acceptedClusters2, acceptedMapsJ, normMin, normMax);
					}

					mCur.remove(m);

				}

				if (optimal) return true;

			}


			// then add as a separate cluster of the second set


			Cluster cCurr2 = new Cluster();
			cCurr2.add(m, normMin, normMax);

			clusters2.add(cCurr2);
			mCur.add(m);

			if (checkCompatibility(cluster, clusters2, mCurJ, clusters)) {
				optimal |= findMax2Chromosomes(msetStart, cluster, size, mRem, mlPrevPij, mlPrevPinj, mCur, clusters, clusters2, mCurJ, bestChoice, acceptedClusters, acceptedClusters2, acceptedMapsJ, normMin, normMax);
			}

			clusters2.remove(cCurr2);
			mCur.remove(m);

			if (optimal) return true;


			for (Cluster cl : clusters2) {

				if (cl == cluster)
					continue;

				int left = Math.min(m.snd, cl.trapezoid.r);
				int right = Math.max(m.fst, cl.trapezoid.l);

				if (left > right) {

					int maxrange = Math.max(m.getLength() - normMax, cl.trapezoid.ranMin);
					int minrange = Math.min(m.getLength() - normMin, cl.trapezoid.ranMax);

					if (minrange < maxrange || left - right - 1 < maxrange)
						continue;


					Cluster clt = cl.clone();
					clt.add(m, normMin, normMax);

					ArrayList<Cluster> clusters2n = (ArrayList<Cluster>) clusters2.clone();
					if(!clusters2n.remove(cl))
						System.out.println("AAARGH!");
					clusters2n.add(clt);

					mCur.add(m);


					if (checkCompatibility(cluster, clusters2n, mCurJ, clusters)) {
						optimal |= findMax2Chromosomes(msetStart, cluster, size, mRem, mlPrevPij, mlPrevPinj, mCur, clusters, clusters2n, mCurJ, bestChoice, acceptedClusters, acceptedClusters2, acceptedMapsJ, normMin, normMax);
					}

					if(!mCur.remove(m))
						System.out.println("AAARGH2!");


				}

				if (optimal) return true;

			}


			// or discard it

			if (discarded < bestDiscarded)
				findMax2Chromosomes(msetStart, cluster, size, mRem, mlPrevPij, mlPrevPinj, mCur, clusters, clusters2, mCurJ, bestChoice, acceptedClusters, acceptedClusters2, acceptedMapsJ, normMin, normMax);

		}

		// The discard branches above do not fold their result into optimal, so only placements can
		// report a complete assignment.
		return optimal;

	}

}
