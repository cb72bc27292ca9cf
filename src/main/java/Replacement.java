/**
 * One regex and replacement pair for String.replaceAll, where $ and backslash are special in the
 * replacement.
 */
final class Replacement {
	String regex = null;
	String replacement = null;

	Replacement( String regEx, String replace ){
		regex = regEx;
		replacement = replace;
	}
}
