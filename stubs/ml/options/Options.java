/*
 * Stand-in for the ml.options command-line parser, which no registry serves. It holds only the
 * members that raldeVex.Main calls: options are written as "-key" or "-key=value", and every
 * other argument is a positional data argument.
 */
package ml.options;

import java.util.ArrayList;
import java.util.HashMap;

public class Options {

	public enum Multiplicity {
		ZERO_OR_ONE
	}

	public enum Separator {
		EQUALS
	}

	private final String[] args;
	private final int dataCount;
	private final OptionSet set = new OptionSet();

	public Options(String[] args, int dataCount) {
		this.args = args;
		this.dataCount = dataCount;
	}

	public OptionSet getSet() {
		return set;
	}

	/**
	 * Parses the arguments. False for an unknown option, a value missing where '=' belongs or
	 * given where none does, an option given twice, or another number of data arguments than
	 * dataCount.
	 */
	public boolean check() {
		for (String arg : args) {
			if (!arg.startsWith("-")) {
				set.data.add(arg);
				continue;
			}
			int eq = arg.indexOf('=');
			String key = eq < 0 ? arg.substring(1) : arg.substring(1, eq);
			if (!set.withValue.containsKey(key) || set.values.containsKey(key))
				return false;
			boolean hasValue = eq >= 0 && eq < arg.length() - 1;
			if (set.withValue.get(key) != hasValue || (!hasValue && eq >= 0))
				return false;
			set.values.put(key, hasValue ? arg.substring(eq + 1) : null);
		}
		return set.data.size() == dataCount;
	}

	public static class OptionSet {
		private final HashMap<String, Boolean> withValue = new HashMap<String, Boolean>();
		private final HashMap<String, String> values = new HashMap<String, String>();
		private final ArrayList<String> data = new ArrayList<String>();

		public void addOption(String key, Multiplicity multiplicity) {
			withValue.put(key, false);
		}

		public void addOption(String key, Separator separator, Multiplicity multiplicity) {
			withValue.put(key, true);
		}

		public boolean isSet(String key) {
			return values.containsKey(key);
		}

		public OptionData getOption(String key) {
			return new OptionData(values.get(key));
		}

		public ArrayList<String> getData() {
			return data;
		}
	}

	public static class OptionData {
		private final String value;

		private OptionData(String value) {
			this.value = value;
		}

		public String getResultValue(int index) {
			return value;
		}
	}
}
