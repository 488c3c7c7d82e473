/*
 * Holds a stretch of one chromosome together with the deletion and insertion Mappings that fall in
 * it. A region is either read from a regions file through readRegions and parseRegion, where begin
 * 0 and end -1 mark missing bounds, or grown from nothing as addMapping widens begin and end to
 * cover each pair. compareTo orders regions by chromosome number then begin, and merge and
 * overlaps join neighbours, with maxInsertionsSize widening the overlap test.
 */
package clusters;

import raldeVex.Types.MappingType;

import conflicts.Mapping;
import conflicts.Mappings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class Region implements Comparable<Region> {

    String chromosome = null;
    /**
     * Extreme starting bounds let the first addMapping set both begin and end from that mapping;
     * parseRegion overwrites them instead.
     */
    int begin = Integer.MAX_VALUE;
    int end = Integer.MIN_VALUE;

    /**
     * Any type other than DELETION, including CONCORDANT, returns the insertion list.
     */
    public Mappings getMappings(MappingType type) {
        if (type == MappingType.DELETION)
            return delMappings;
        return insMappings;
    }
    
    public String getChromosomeString() {
        return chromosome;
    }
    public byte getChromosomeNumber() {
        return Mapping.convertChromosome(chromosome);
    }
    public int getBegin() {
        return begin;
    }
    public int getEnd() {
        return end;
    }
    /**
     * Rebuilds region text from parseRegion's markers: begin 0 gives just the chromosome, end -1
     * gives chr:begin, and otherwise chr:begin-end, e.g. chr2:100-900.
     */
    public String getBamRegion() {
        if (begin == 0)
            return chromosome;
        if (end == -1)
            return chromosome + ":" + begin;
        return chromosome + ":" + begin + "-" + end;
    }
    
    private Mappings insMappings = new Mappings();
    private Mappings delMappings = new Mappings();
    /**
     * Starts at 0; setMaxInsertionsSize and merge only ever raise it.
     */
    private float maxInsertionsSize;

    public Integer size() {
        return delMappings.size()+insMappings.size();
    }

    public Integer delSize() {
        return delMappings.size();
    }

    public Integer insSize() {
        return insMappings.size();
    }
    
    public boolean isEmpty() {
        // The null checks matter because the setters accept null lists.
        return (insMappings == null || insMappings.isEmpty())
                && (delMappings == null || delMappings.isEmpty());
    }

    @Override
    public int compareTo(Region other) {
        if (this.getChromosomeNumber() != other.getChromosomeNumber())
            return this.getChromosomeNumber()-other.getChromosomeNumber();
        return begin - other.begin;
    }

    public void addMapping(Mapping mapping) {
        switch (mapping.getType()) {
        case DELETION:
            delMappings.add(mapping);
            break;
        case INSERTION:
            insMappings.add(mapping);
        }
        // fst - readLen + 1 is the start of the left read, e.g. fst 199 and readLen 100 give 100;
        // snd + readLen - 1 is the end of the right read.
        begin = Math.min(begin, mapping.fst - mapping.readLen+1);
        // An open end (-1) stays open.
        if (end != -1)
            end = Math.max(end, mapping.snd + mapping.readLen-1);
        // The first mapping names the chromosome; a later mapping from another chromosome ends the
        // program.
        if (chromosome == null)
            chromosome = mapping.getChrString();
        else if (this.getChromosomeNumber() != mapping.getChrNumber()) {
            System.err.println("*** error in Region.java: mappings from different chromomes assebled into one region!?");
            System.err.println("Region: " + chromosome + " " + begin + " " + end);
            System.err.println("Mapping: " + mapping.getChrString() + " " + mapping.fst +
                    " " + mapping.snd + " " + mapping.id);
            System.exit(1);
        }
    }

    public void merge(Region region) {
        begin = Math.min(begin, region.begin);
        // The merged end stays open if either side is open; this region keeps its own chromosome.
        end = (end == -1 || region.end == -1) ? -1 : Math.max(end, region.end);
        insMappings.addAll(region.getMappings(MappingType.INSERTION));
        delMappings.addAll(region.getMappings(MappingType.DELETION));
        maxInsertionsSize = Math.max(maxInsertionsSize, region.maxInsertionsSize);
    }

    /**
     * Compares only this region's end, widened by maxInsertionsSize, with the other's begin, so
     * the result depends on argument order. For example, end 5000 with size 300 overlaps a region
     * beginning at 5200. An open end (-1) overlaps every region on the same chromosome.
     */
    public boolean overlaps(Region region) {
        return getChromosomeNumber() == region.getChromosomeNumber()
                && (getEnd() == -1 || getEnd() + getMaxInsertionsSize() > region.getBegin());
    }

    public static Region parseRegion(String line) {
        // Splits on tab, colon, space or hyphen, so chr1:1000-2000 and chr1 1000 2000 both give
        // three fields. Adjacent delimiters leave an empty field that fails parseInt, and fields
        // past the third are ignored.
        String[] fields = line.split("[\t: -]");
        Region region = new Region();
        region.chromosome = fields[0];
        try {
            // A missing begin becomes 0 and a missing end -1, the markers getBamRegion checks.
            if (fields.length >= 2)
                region.begin = Integer.parseInt(fields[1]);
            else
                region.begin = 0;
            if (fields.length >= 3)
                region.end = Integer.parseInt(fields[2]);
            else
                region.end = -1;
        } catch (NumberFormatException e) {
            return null;
        }
        return region;
    }

    public static ArrayList<Region> readRegions(String filename) {
        String currentLine = "";
        File file;
        BufferedReader reader;
        Region region;
        ArrayList<Region> regions = new ArrayList<Region>();

        try {
            file = new File(filename);
            reader = new BufferedReader(new FileReader(file));
            while ((currentLine = reader.readLine()) != null) {
                // Comment lines and empty lines are skipped; any other line that fails parsing
                // ends the program.
                if (currentLine.startsWith("#") || currentLine.equals(""))
                    continue;
                region = parseRegion(currentLine);
                if (region != null)
                    regions.add(region);
                else {
                    System.err.println("*** error: Regions file not formatted properly: " + currentLine);
                    System.exit(1);
                }
            }
            reader.close();
        } catch (IOException e) {
            System.err.println("*** error: Cannot read regions file: " + filename);
            e.printStackTrace();
            System.exit(1);
        }
        return regions;
    }

    public Mappings getInsMappings() {
        return insMappings;
    }

    public void setInsMappings(Mappings insMappings) {
        this.insMappings = insMappings;
    }

    public Mappings getDelMappings() {
        return delMappings;
    }

    public void setDelMappings(Mappings delMappings) {
        this.delMappings = delMappings;
    }

    public float getMaxInsertionsSize() {
        return maxInsertionsSize;
    }

    public void setMaxInsertionsSize(float maxInsertionsSize) {
        // Keeps the larger of the old and new values, so a smaller size never lowers it.
        this.maxInsertionsSize = Math.max(this.maxInsertionsSize, maxInsertionsSize);
    }

}
