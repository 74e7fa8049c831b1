package cg.cz.support;

public class LoggingHelper {

	/**
	 * Zkrátí token pro zápis do logu, aby v logu nebyl celý.
	 */
	public static String anonymizeUserToken(String token) {
		final String result;
		if (token == null) {
			result = null;
		} else if (token.length() <= 8) {
			result = "***";
		} else {
			result = String.format("%s...%s", token.substring(0, 4), token.substring(token.length() - 4));
		}
		return result;
	}

}
