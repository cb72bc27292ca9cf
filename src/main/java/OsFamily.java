/**
 * Three operating-system families, as lowercase enum constants.
 */
public enum OsFamily {
	windows,
	linux,
	mac;
}
