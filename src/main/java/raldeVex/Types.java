package raldeVex;

public class Types {
	/**
	 * Each constant prints as its label string rather than its name; for example, DELETION prints
	 * AGGLO_DEL.
	 */
	public enum MappingType {
		INSERTION("AGGLO_INS"), DELETION("AGGLO_DEL"), CONCORDANT("AGGLO_CON"), DEFAULT("DEFAULT");
		
		private final String str;
		
		MappingType(String s) {
			str = s;
		}
		
		public String toString() {
			return str;
		}
	}
}
